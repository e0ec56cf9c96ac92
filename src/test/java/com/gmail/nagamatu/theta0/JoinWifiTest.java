/*
 * Runs ThetaApplication.connectTheta against Robolectric's Wi-Fi shadow with faked scan results
 * and saved networks, and reads the last message the app reports through a MessageListenerStub. A
 * scan showing the camera's SSID joins only when that network is saved; otherwise it asks for
 * manual setup, and a scan without it reports no camera.
 */
package com.gmail.nagamatu.theta0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ThetaApplication.connectTheta against Robolectric's Wi-Fi, with the camera at this machine. */
@RunWith(LocalCameraRunner.class)
public class JoinWifiTest {
    static final String SSID = "THETAXS00105377.OSC";
    ThetaApplication app;
    ShadowWifiManager wifi;
    /**
     * Every message the app reports, in order; the tests read only the last.
     */
    final List<String> messages = new ArrayList<String>();

    @Before
    public void setUp() {
        app = (ThetaApplication) RuntimeEnvironment.getApplication();
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        app.setMessageListener(new MessageListenerStub() {
            @Override
            public void onMessage(int id, String message) {
                messages.add(message);
            }
        });
    }

    void scanFinds(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // Each call replaces the scan results with a single network of the given SSID.
        wifi.setScanResults(Collections.singletonList(result));
    }

    @Test
    public void savedCameraNetworkIsJoined() {
        scanFinds(SSID);
        WifiConfiguration config = new WifiConfiguration();
        // Saved networks hold the SSID in double quotes, and the success message quotes it the
        // same way.
        config.SSID = "\"" + SSID + "\"";
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);

        assertTrue(app.connectTheta());
        assertEquals("Connecting with \"" + SSID + "\"", messages.get(messages.size() - 1));
    }

    @Test
    public void unsavedNetworkAsksForManualSetup() {
        scanFinds(SSID);

        assertFalse(app.connectTheta());
        assertEquals("Failed to connect. Set up the network by hand in the Wi-Fi settings: " + SSID,
                messages.get(messages.size() - 1));
    }

    @Test
    public void noCameraFoundSaysSo() {
        // Only a network other than the camera's is in range.
        scanFinds("HomeNetwork");

        assertFalse(app.connectTheta());
        assertEquals("No camera found", messages.get(messages.size() - 1));
    }
}
