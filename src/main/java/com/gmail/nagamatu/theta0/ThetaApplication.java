/*
 * Application-wide state and camera networking. It scans for a Wi-Fi network whose SSID starts
 * with a fixed prefix, joins the matching saved configuration through a reflected WifiManager
 * call, then probes the camera address; checkNetwork instead looks for the expected local address
 * on an up, non-loopback interface. It also keeps the object handles, their infos and media-store
 * URIs, and writes downloaded images and thumbnails to external storage. Status text goes to a
 * single MessageListenerStub, and only while a connection object exists.
 */
package com.gmail.nagamatu.theta0;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThetaApplication extends Application {
    /**
     * Camera address probed by isThetaReachable (system property camera.address); checkNetwork
     * separately looks for this device's address on the camera's network (camera.local.address).
     */
    private static final String THETA_IP = System.getProperty("camera.address", "192.168.1.1");
    private static final String LOCAL_IP = System.getProperty("camera.local.address", "192.168.1.5");

    /**
     * When set, its serial number prefixes saved file names in getObjectFile; when null, no prefix
     * is used.
     */
    PTPIP_DeviceInfo deviceInfo;
    /**
     * Evaluated once when the application object is built, so a later change to the log level is
     * not picked up.
     */
    boolean debugEnabled = Log.isLoggable("ThetaZero", Log.DEBUG);
    /**
     * Set by setPaused and reported by isRunning; this class reads it nowhere else.
     */
    private boolean running = true;
    private MessageListenerStub messageListener = null;

    /**
     * Copy-on-write lets callers iterate the list returned by getObjectHandles while another
     * thread adds or clears; each write copies the whole backing array.
     */
    private List<Integer> objectHandles = new CopyOnWriteArrayList<Integer>();
    /**
     * Keyed by object handle. Unlike objectHandles, this and objectUris are plain SparseArrays
     * with no synchronization of their own.
     */
    private SparseArray<PTPIP_ObjectInfo> objectInfos = new SparseArray<PTPIP_ObjectInfo>();
    /**
     * Starts closed; saveObject closes it again before each media insert and then waits for it to
     * be opened.
     */
    ConditionVariable transferGate = new ConditionVariable(false);
    private PtpipConnection connection;
    /**
     * Object handle to content URI string, filled by saveObject and cacheMediaUri and used by
     * removeObject to delete the media entry.
     */
    private SparseArray<String> objectUris = new SparseArray<String>();


    @Override
    public void onCreate() {
        super.onCreate();
        // The connection exists from onCreate on; sendMessage stays silent while it is null, which
        // finalize sets it to.
        connection = new PtpipConnection();

        com.google.a.a.a.ao.a(this).d().a(com.google.a.a.a.at.ERROR);
    }

    @Override
    public void finalize() throws Throwable {
        // Errors while closing are ignored, so the field is cleared even if the session or
        // connection was already closed.
        super.finalize();
        try {
            connection.closeSession();
            connection.closeConnection();
        } catch (Exception ex) {
        }
        connection = null;
    }

    /**
     * Sends the text with id 0; any exception from the listener is printed and swallowed, so the
     * connect and check methods that call this carry on.
     */
    void sendMessage(String msg) {
        if (connection != null) {
            if (messageListener != null) {
                try {
                    messageListener.onMessage(0, msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks WifiManager to join the saved network, waits up to five seconds for the action
     * listener, then returns whether the camera address answers. Any reflection or invocation
     * failure yields false.
     */
    private boolean connectConfigured(WifiConfiguration config) {

        if (debugEnabled) {
            Log.d("ThetaZero", "connectTheta: " + config.SSID);
        }
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        try {
            // WifiManager.connect(int, ActionListener) is hidden, so it is called via reflection
            Class<?> actionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");
            Method connect = WifiManager.class.getMethod("connect", int.class, actionListener);
            final ConditionVariable act = new ConditionVariable(false);
            try {
                Class[] proxyInterfaces = new Class[]{actionListener};
                ConnectActionHandler handler = new ConnectActionHandler(this, config, act);
                sendMessage(getResources().getString(R.string.try_to_connect_to) + config.SSID);
                // The proxy implements the hidden ActionListener interface and forwards its
                // callbacks to ConnectActionHandler, which holds the condition variable. It is made
                // in the interface's own class loader, which can see the interface.
                Object proxy = Proxy.newProxyInstance(actionListener.getClassLoader(), proxyInterfaces, handler);
                connect.invoke(wifi, config.networkId, proxy);
                // The wait ends early only if act is opened; after five seconds the reachability
                // check runs anyway, so a timeout alone is not treated as failure.
                act.block(5 * 1000);

                // isThetaReachable can wait up to five seconds more, so this method can block for
                // about ten seconds in total.
                if (isThetaReachable()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Connects with the first saved configuration whose SSID, with quotes removed, equals the scan
     * result's SSID. If none matches, it reports that manual setup is needed and returns false.
     */
    private boolean connectToTheta(ScanResult sr) {
        if (debugEnabled) {
            Log.d("ThetaZero", "connectTheta: " + sr.SSID);
        }

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurationList = wifi.getConfiguredNetworks();
        for (WifiConfiguration config : configurationList) {
            if (config == null) {
                continue;
            }
            if (debugEnabled) {
                Log.d("ThetaZero", "connectTheta: " + config.SSID + ": " + config.BSSID + " " + config.networkId);
            }
            // All double quotes are stripped before comparing: a saved SSID of "CAM1" with its
            // quotes becomes CAM1 and matches a scan result of CAM1.
            if (config.SSID != null && config.SSID.replace("\"", "").equals(sr.SSID)) {
                return connectConfigured(config);
            }
        }

        if (debugEnabled) {
            Log.e("ThetaZero", "connectTheta: " + sr.SSID + " is not registered in configuration");
        }
        sendMessage(getResources().getString(R.string.fail_to_connect) +
                getResources().getString(R.string.manual_setting_required) + sr.SSID);

        return false;
    }

    public String getObjectUri(int objectHandle) {
        return this.objectUris.get(objectHandle);
    }

    /**
     * Builds the local path for an object: null when no info is cached for the handle, otherwise
     * dir plus an optional "T" and serial prefix plus the object's filename. A null subDir means
     * the public Pictures directory; otherwise it is an app-specific external subdirectory, e.g.
     * serial 12 and filename A.JPG under "thumb" give thumb/T12A.JPG.
     */
    private File getObjectFile(int objectHandle, String subDir) {
        PTPIP_ObjectInfo info = getObjectInfo(objectHandle);
        if (info == null) {
            return null;
        }

        String serialNumber = "";
        if (deviceInfo != null) {
            serialNumber = "T" + deviceInfo.serialNumber;
        }

        File dir = getExternalFilesDir(subDir);
        if (subDir == null) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        File file = new File(dir, serialNumber + info.filename);
        // The name comes from the object info, so the canonical result must stay inside dir; a
        // name such as "../x.jpg" resolves outside it and yields null.
        if (!isWithinDirectory(dir, file)) {
            Log.e("ThetaZero", "getObjectFile: invalid filename: " + info.filename);
            return null;
        }
        return file;
    }

    /**
     * Appending a separator stops a sibling such as /pics2/a.jpg from matching base /pics. A null
     * dir falls back to the current directory, and an IOException during canonicalization yields
     * false.
     */
    private static boolean isWithinDirectory(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    private File getImageFile(int objectHandle) {

        return getObjectFile(objectHandle, null);
    }

    private File getThumbFile(int objectHandle) {
        return getObjectFile(objectHandle, "thumb");
    }

    public PtpipConnection getConnection() {
        return connection;
    }

    /**
     * Writes the data to the image path, replacing any existing file, then inserts it into the
     * media store and caches the resulting URI. It returns the URI string, or null when any step
     * throws or no URI is produced; exceptions are printed, not rethrown.
     */
    public String saveObject(int objectHandle, byte[] data) {
        try {
            File file = this.getImageFile(objectHandle);

            // With no info cached for the handle, file is null and this line throws, which the
            // catch below turns into a null result.
            Log.d("ThetaZero", "setObject: " + file.getAbsolutePath());

            if (file.isFile()) {
                Log.d("ThetaZero", "setObject: file exists: " + file.length());
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
            // Closing first means the block below waits for an open that happens after this point;
            // a gate left open by an earlier insert would otherwise let block return at once.
            transferGate.close();
            ImageInserter inserter = new ImageInserter(this, this, file.getAbsolutePath(), "image/jpeg");
            // block() has no timeout, so the caller stays here until the gate is opened.
            transferGate.block();
            Uri res = inserter.getUri();
            if (res != null) {
                Log.d("ThetaZero", "setObject: " + res);
                objectUris.put(objectHandle, res.toString());
                return res.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Duplicates are not checked; a handle added twice appears twice.
     */
    public void addObjectHandle(int objectHandle) {
        Log.d("ThetaZero", "addObjectHandle: " + String.format("0x%08x", objectHandle));
        objectHandles.add(objectHandle);
    }

    public void putObjectInfo(int objectHandle, PTPIP_ObjectInfo info) {
        objectInfos.put(objectHandle, info);
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops all messages.
     */
    public void setMessageListener(MessageListenerStub listener) {
        messageListener = listener;
    }

    public void setPaused(boolean paused) {
        running = !paused;
    }

    /**
     * The list is rebuilt one add at a time, so a reader between clear and the last add can see a
     * partial list.
     */
    public void setObjectHandles(int[] array) {
        Log.d("ThetaZero", "setObjectHandles: " + array.length);
        objectHandles.clear();
        for (int i = 0; i < array.length; i++) {
            objectHandles.add(array[i]);
        }
        Log.d("ThetaZero", "setObjectHandles: finished: " + objectHandles.size());
    }

    /**
     * Writes thumbnail bytes under the "thumb" subdirectory, replacing any existing file, and
     * returns the absolute path; unlike saveObject, nothing is inserted into the media store. Any
     * failure gives null.
     */
    public String saveThumb(int objectHandle, byte[] data) {
        String result = null;

        try {
            File file = this.getThumbFile(objectHandle);

            Log.d("ThetaZero", "setObjectThumb: " + file.getAbsolutePath());

            if (file.isFile()) {
                Log.d("ThetaZero", "setObjectThumb: file exists: " + file.length());
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);

            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
            result = file.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public List<Integer> getObjectHandles() {
        return objectHandles;
    }

    public void removeObject(int objectHandle) {
        // The cast to Integer makes List.remove drop the element equal to the handle, not the one
        // at that index: handle 3 removes the value 3, not the fourth entry.
        objectHandles.remove((Integer) objectHandle);
        objectInfos.remove(objectHandle);
        String uriStr = objectUris.get(objectHandle);
        if (uriStr != null) {
            objectUris.remove(objectHandle);
            // Deletes the media-store row only when a URI was cached for this handle by saveObject
            // or cacheMediaUri.
            this.getContentResolver().delete(Uri.parse(uriStr), null, null);
        }
    }

    public PTPIP_ObjectInfo getObjectInfo(int objectHandle) {
        return objectInfos.get(objectHandle);
    }


    /**
     * Resolves the configured camera address and tests reachability with a five-second timeout;
     * any exception counts as unreachable.
     */
    public boolean isThetaReachable() {

        if (debugEnabled) {

            Log.d("ThetaZero", "isThetaReachable");
        }
        try {
            InetAddress addr = InetAddress.getByName(THETA_IP);
            if (addr.isReachable(5 * 1000)) {
                if (debugEnabled) {
                    Log.d("ThetaZero", "Theta is reachable");
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (debugEnabled) {
            Log.d("ThetaZero", "Theta is NOT reachable");
        }
        return false;
    }

    /**
     * Finds an existing media-store row whose data path equals this object's image file and caches
     * its content URI, so removeObject can delete it later.
     */
    public void cacheMediaUri(int objectHandle) {
        File file = getImageFile(objectHandle);
        if (file != null) {
            Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Images.Media._ID
            }, MediaStore.Images.Media.DATA + " LIKE ?", new String[]{file.getAbsolutePath()}, null);

            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);

                    // The URI is the external images URI plus "/" and the row id, e.g. id 42
                    // appends "/42". append is SparseArray's fast path for keys larger than all
                    // existing ones and behaves like put otherwise.
                    objectUris.append(objectHandle, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Scans up, non-loopback interfaces for an address equal to LOCAL_IP. On a match it reports it
     * and returns true only if the camera address is also reachable; otherwise it keeps scanning.
     * An exception ends the scan silently, and every false result also sends the no-connection
     * message.
     */
    public boolean checkNetwork() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface inter = interfaces.nextElement();

                if (!inter.isUp() || inter.isLoopback()) {
                    continue;
                }

                if (debugEnabled) {
                    Log.d("ThetaZero", "checkNetwork: NetworkName: " + inter.getDisplayName() + " " + inter.getName());
                }

                Enumeration<InetAddress> addressList = inter.getInetAddresses();
                while (addressList.hasMoreElements()) {
                    InetAddress address = addressList.nextElement();

                    if (debugEnabled) {
                        Log.d("ThetaZero", "checkNetwork: " + inter.getDisplayName() + ": " + address.getHostAddress());
                    }
                    if (address.equals(InetAddress.getByName(LOCAL_IP))) {
                        Log.d("ThetaZero", "Found Theta");
                        sendMessage(getResources().getString(R.string.found_at) + LOCAL_IP);
                        if (isThetaReachable() == false) {
                            Log.d("ThetaZero", "Theta is not reachable");
                        } else {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception ex) {
        }
        if (debugEnabled) {
            Log.d("ThetaZero", "No connection with Theta");
        }
        sendMessage(getResources().getString(R.string.no_connection_with_theta));
        return false;
    }

    /**
     * Enables Wi-Fi if needed, starts a scan and tries the first result whose SSID starts with the
     * fixed prefix, returning what connectToTheta returns. getScanResults gives the results held
     * so far, which may come from before this scan. When nothing matches, it reports that, starts
     * another scan and sleeps one second before returning false.
     */
    public boolean connectTheta() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (wifi.isWifiEnabled() == false) {
            if (wifi.setWifiEnabled(true) == false) {
                Log.e("ThetaZero", "Fail to enable wifi");
                sendMessage(getResources().getString(R.string.fail_to_enable_wifi));
                return false;
            }

        }

        if (wifi.startScan()) {
            List<ScanResult> results = wifi.getScanResults();

            for (ScanResult sr : results) {
                if (debugEnabled) {
                    Log.d("ThetaZero", "connectTheta: SSID: " + sr.SSID);
                }
                if (sr.SSID != null) {
                    if (sr.SSID.startsWith("THETA")) {
                        Log.d("ThetaZero", "connectTheta: Found Theta: " + sr.SSID);
                        sendMessage(getResources().getString(R.string.found_theta) + sr.SSID);
                        // Only the first matching network is tried; later matches in the list are
                        // not attempted even if this connection fails.
                        return connectToTheta(sr);

                    }
                }
            }

            try {
                sendMessage(getResources().getString(R.string.theta_device_is_not_found));

                wifi.startScan();
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
        } else {
            Log.e("ThetaZero", "Fail to start wifi scan");
        }
        return false;
    }

    /**
     * Returns the thumbnail path only when info is cached for the handle and the file already
     * exists; otherwise null.
     */
    public String getThumbPath(int objecthandle) {
        File file = getThumbFile(objecthandle);
        if (file == null) {

        } else if (file.isFile()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    public boolean isRunning() {
        return running;
    }
}
