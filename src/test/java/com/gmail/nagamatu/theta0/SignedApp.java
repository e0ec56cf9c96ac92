package com.gmail.nagamatu.theta0;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app behind its signature check: once the camera service is created, the test sets
 * PtpipConnection's signed flag and hands the service's own binder to Robolectric's bindService.
 */
class SignedApp {
    static PTPIP_Service service() throws Exception {
        PTPIP_Service service = Robolectric.buildService(PTPIP_Service.class).create().get();
        // set(null, ...) works only because signed is static. Renaming the field breaks this at
        // run time with NoSuchFieldException, not at compile time.
        Field signed = PtpipConnection.class.getDeclaredField("signed");
        signed.setAccessible(true);
        signed.set(null, true);
        // The app's bindService for PTPIP_Service then connects to this instance's binder instead
        // of creating another service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PTPIP_Service.class), service.binder);
        return service;
    }

    /** MainActivity up and its Control page connected to the camera. */
    static MainActivity connected() throws Exception {
        service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> control(activity).getView().findViewById(R.id.controller).isShown());
        return activity;
    }

    static ControlSectionFragment control(MainActivity activity) {
        return (ControlSectionFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    static BrowsePageFragment browse(MainActivity activity) {
        return (BrowsePageFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    /** An object info as the camera sends it, with the given format, file name and date. */
    static PTPIP_ObjectInfo objectInfo(int handle, int format, String filename, String date) {
        ByteBuffer data = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(1).putShort((short) format).position(52);
        // Each string is a length byte, counting its characters plus the terminating zero, then
        // UTF-16LE text and a two-byte zero. For example, "IMG.JPG" gives 8, 14 bytes of text and
        // 2 zero bytes: 17 bytes in all.
        for (String text : new String[] {filename, date, date}) {
            data.put((byte) (text.length() + 1)).put(text.getBytes(StandardCharsets.UTF_16LE)).putShort((short) 0);
        }
        data.put((byte) 0).flip();
        return new PTPIP_ObjectInfo(handle, data);
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds. The looper's clock
     * moves on with it, so timed waits on ConditionVariable end.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
