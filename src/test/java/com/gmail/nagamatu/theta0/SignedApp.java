package com.gmail.nagamatu.theta0;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app behind its signature check: once the camera service is created, the test sets
 * PtpipConnection's signed flag and hands the service's own binder to Robolectric's bindService.
 */
class SignedApp {
    static PTPIP_Service service() throws Exception {
        PTPIP_Service service = Robolectric.buildService(PTPIP_Service.class).create().get();
        Field signed = PtpipConnection.class.getDeclaredField("signed");
        signed.setAccessible(true);
        signed.set(null, true);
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
