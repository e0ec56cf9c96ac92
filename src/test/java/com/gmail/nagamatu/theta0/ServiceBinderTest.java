/*
 * Calls PTPIP_Service's binder only through raw Parcel transactions while a CameraStandIn runs.
 * Setup binds the service through SignedApp and sends code 1, whose reply must be 1. The tests
 * then read device info through code 12, and check that a listener registered with code 16 gets
 * events from code-3 calls until code 17 removes it.
 */
package com.gmail.nagamatu.theta0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** PTPIP_Service's binder as another caller uses it, with the camera stand-in. */
@RunWith(LocalCameraRunner.class)
public class ServiceBinderTest {
    static final String DESCRIPTOR = "com.gmail.nagamatu.theta0.IPTPIP_Service";
    CameraStandIn camera;
    IBinder binder;

    @Before
    public void connect() throws Exception {
        camera = new CameraStandIn();
        binder = SignedApp.service().binder;
        assertEquals(1, transact(1, null).readInt());
    }

    @After
    public void stop() throws Exception {
        camera.stop();
    }

    /** Sends a transaction with an optional binder argument and returns its reply. */
    Parcel transact(int code, IBinder argument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Every call starts with the interface token; a binder argument follows only when given.
        data.writeInterfaceToken(DESCRIPTOR);
        if (argument != null) {
            data.writeStrongBinder(argument);
        }
        binder.transact(code, data, reply, 0);
        // readException throws if the service wrote an exception into the reply, so a failed call
        // fails the test.
        reply.readException();
        return reply;
    }

    @Test
    public void deviceInfoComesThroughTheParcel() throws Exception {
        Parcel reply = transact(12, null);
        assertEquals(1, reply.readInt());
        // The reply holds 1 before the device info, which CREATOR then reads.
        PTPIP_DeviceInfo info = (PTPIP_DeviceInfo) PTPIP_DeviceInfo.CREATOR.createFromParcel(reply);
        assertEquals(CameraStandIn.SERIAL_NUMBER, info.serialNumber);
        assertEquals("Camera Stand-in", info.model);
    }

    @Test
    public void cameraEventsReachAListenerUntilItIsRemoved() throws Exception {
        // A CopyOnWriteArrayList lets the test read and clear the list while callbacks may still
        // append to it.
        List<Integer> events = new CopyOnWriteArrayList<Integer>();
        PTPIPEventListenerStub listener = new PTPIPEventListenerStub() {
            @Override
            public void onEvent(int type, int param) {
                // Keeps only the low 16 bits of each event type, so 0x400D matches whatever the
                // upper bits hold.
                events.add(type & 0xFFFF);
            }
        };
        transact(16, listener);
        transact(3, null);
        assertTrue(events.contains(0x400D));

        transact(17, listener);
        events.clear();
        transact(3, null);
        // After code 17 removes the listener, a further code-3 call adds no event, yet the camera
        // ends with two pictures.
        assertTrue(events.isEmpty());
        assertEquals(2, camera.pictures.size());
    }
}
