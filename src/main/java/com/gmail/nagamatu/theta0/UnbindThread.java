/*
 * One-shot thread that shuts down a stub handed over by ControlLoader.disconnect, first lowering
 * its timeout from the loader's 1800 to 300. The loader's own field is already cleared, so the
 * stub is held here. Any failure is only printed.
 */
package com.gmail.nagamatu.theta0;

import android.util.Log;

class UnbindThread extends Thread {
    final ControlLoader loader;
    private final PTPIPServiceStub ptpIp;

    UnbindThread(ControlLoader loader, PTPIPServiceStub stub) {
        this.loader = loader;
        ptpIp = stub;
    }

    @Override
    public void run() {
        try {
            ptpIp.setTimeout(300);
            ptpIp.shutdown();
            Log.d("ThetaZero", String.format("0x%08x", hashCode()) + " PtpIpLoader: unbind: " + String.format("0x%08x", loader.connection.hashCode()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
