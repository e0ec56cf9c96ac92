package com.gmail.nagamatu.theta0;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Robolectric with the camera address settings pointed at this machine before the app's classes
 * read them: the camera at 127.0.0.1, this device at its own first non-loopback IPv4 address.
 */
public class LocalCameraRunner extends RobolectricTestRunner {
    static {
        // Set in the static initializer so the properties exist before any test loaded by this
        // runner reads them.
        System.setProperty("camera.address", "127.0.0.1");
        System.setProperty("camera.local.address", localAddress());
    }

    public LocalCameraRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static String localAddress() {
        try {
            // Takes the first address in enumeration order on an interface that is up and not
            // loopback. IPv6 addresses are skipped.
            for (NetworkInterface inter : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (inter.isUp() && !inter.isLoopback()) {
                    for (InetAddress address : Collections.list(inter.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces stops the runner from loading, instead of
            // leaving the address unset.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("this machine has no non-loopback IPv4 address");
    }
}
