/*
 * Stand-in for the Wi-Fi camera, a device that can't be had here: a plain PTP/IP responder on
 * 127.0.0.1:15740, written from what PtpipConnection sends and reads. Its state (pictures,
 * battery, shutter volume, exposure, sleep timeout) lives in memory. It is compiled for the tests.
 */
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each accepted connection gets its own daemon thread. An Init Command Request (type 1) is
 * answered with an ack carrying a rising connection number, and every later operation request then
 * gets, in order, an optional data phase split into packets of at most 1500 bytes and a response.
 * An Init Event Request (type 3) makes that socket the one event channel that capture() writes to.
 * Operations run under the instance lock, so handles and the three picture maps change together.
 * Unlike a real PTP responder, it answers every operation whether or not a session is open.
 */
public class CameraStandIn {
    public static final int PORT = 15740;
    public static final String SERIAL_NUMBER = "00105377";

    static final int OK = 0x2001;
    static final int OPERATION_NOT_SUPPORTED = 0x2005;
    static final int INVALID_OBJECT_HANDLE = 0x2009;
    static final int DEVICE_PROP_NOT_SUPPORTED = 0x200A;
    static final int MAX_PACKET = 1500;

    public volatile int battery = 80;
    public volatile int volume = 50;
    public volatile int exposure = 0;
    public volatile int timeout = 600;
    public volatile boolean sessionOpened = false;
    /** The pictures, JPEG bytes by handle, in the order they were taken. */
    public final Map<Integer, byte[]> pictures = new LinkedHashMap<Integer, byte[]>();
    public final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
    public final Map<Integer, String> dates = new LinkedHashMap<Integer, String>();
    private int nextHandle = 1;
    private int connectionNumber = 0;
    private ServerSocket server;
    private final List<Socket> sockets = new ArrayList<Socket>();
    private OutputStream events;

    /** Starts answering on 127.0.0.1:15740 with the given pictures on the camera. */
    public CameraStandIn(byte[]... jpegs) throws IOException {
        for (byte[] jpeg : jpegs) {
            addPicture(jpeg);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread acceptor = new Thread(this::accept, "camera-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops answering and drops the app's connections. */
    public synchronized void stop() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /** A JPEG of the given size in one colour. */
    public static byte[] jpeg(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int addPicture(byte[] jpeg) {
        int handle = nextHandle++;
        pictures.put(handle, jpeg);
        names.put(handle, String.format("R%07d.JPG", 10000 + handle));
        dates.put(handle, new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()));
        return handle;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    sockets.add(socket);
                }
                Thread handler = new Thread(() -> serve(socket), "camera-stand-in-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteBuffer init = readPacket(in);
            if (init.getInt(4) == 1) {
                if (!nameEndsBeforeVersion(init)) {
                    ByteBuffer fail = packet(5, 4);
                    fail.putInt(1);
                    write(out, fail);
                    return;
                }
                ByteBuffer ack = packet(2, 64);
                ack.putInt(++connectionNumber);
                ack.put(new byte[16]);
                ack.put("Camera".getBytes(StandardCharsets.UTF_16LE)).putShort((short) 0);
                ack.putInt(0x10000);
                write(out, ack);
                while (true) {
                    command(in, out, readPacket(in));
                }
            } else if (init.getInt(4) == 3) {
                write(out, packet(4, 0));
                synchronized (this) {
                    events = out;
                }
                while (in.read() >= 0) {
                    // the app sends nothing more on the event connection
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private static ByteBuffer readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[8];
        in.readFully(header);
        int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] whole = new byte[length];
        System.arraycopy(header, 0, whole, 0, 8);
        in.readFully(whole, 8, length - 8);
        ByteBuffer packet = ByteBuffer.wrap(whole).order(ByteOrder.LITTLE_ENDIAN);
        packet.position(8);
        return packet;
    }

    /**
     * Reads an Init Command Request as the camera does: the GUID, the name up to its two-byte
     * zero, then the four-byte version must end the packet.
     */
    private static boolean nameEndsBeforeVersion(ByteBuffer init) {
        init.position(8 + 16);
        while (init.remaining() >= 2 && init.getShort() != 0) {
            // a character of the name
        }
        return init.remaining() == 4;
    }

    /** A packet of the given type with room for its payload; write() fills in the length. */
    private static ByteBuffer packet(int type, int payload) {
        ByteBuffer packet = ByteBuffer.allocate(8 + payload).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(0).putInt(type);
        return packet;
    }

    private static void write(OutputStream out, ByteBuffer packet) throws IOException {
        packet.putInt(0, packet.position());
        out.write(packet.array(), 0, packet.position());
        out.flush();
    }

    private void command(DataInputStream in, OutputStream out, ByteBuffer request) throws IOException {
        if (request.getInt(4) != 6) {
            throw new IOException("not an operation request: " + request.getInt(4));
        }
        request.getInt();
        int code = request.getShort() & 0xFFFF;
        int tid = request.getInt();
        int[] params = new int[request.remaining() / 4];
        for (int i = 0; i < params.length; i++) {
            params[i] = request.getInt();
        }
        ByteBuffer dataIn = (code == 0x1016) ? readData(in) : null;
        ByteBuffer data = ByteBuffer.allocate(1024 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        int response = operate(code, tid, params, dataIn, data);
        if (response == OK && data.position() > 0) {
            ByteBuffer start = packet(9, 12);
            start.putInt(tid).putLong(data.position());
            write(out, start);
            int sent = 0;
            while (sent < data.position()) {
                int chunk = Math.min(MAX_PACKET - 12, data.position() - sent);
                ByteBuffer part = packet(sent + chunk < data.position() ? 10 : 12, 4 + chunk);
                part.putInt(tid).put(data.array(), sent, chunk);
                write(out, part);
                sent += chunk;
            }
        }
        ByteBuffer end = packet(7, 6);
        end.putShort((short) response).putInt(tid);
        write(out, end);
    }

    /** The data phase that the app sends after SetDevicePropValue. */
    private static ByteBuffer readData(DataInputStream in) throws IOException {
        ByteBuffer start = readPacket(in);
        start.getInt();
        int total = start.getInt();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (data.size() < total) {
            ByteBuffer part = readPacket(in);
            part.getInt();
            data.write(part.array(), part.position(), part.remaining());
        }
        return ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private synchronized int operate(int code, int tid, int[] params, ByteBuffer in, ByteBuffer out) {
        switch (code) {
            case 0x1001:
                deviceInfo(out);
                return OK;
            case 0x1002:
                // Unlike a real PTP responder, this ignores the session id and never answers
                // SessionAlreadyOpen for a second OpenSession.
                sessionOpened = true;
                return OK;
            case 0x1003:
                sessionOpened = false;
                return OK;
            case 0x1007:
                // GetObjectHandles ignores its storage and format parameters here and always lists
                // every handle, while a PTP responder filters by a format code when one is given.
                out.putInt(pictures.size());
                for (int handle : pictures.keySet()) {
                    out.putInt(handle);
                }
                return OK;
            case 0x1008:
                if (!pictures.containsKey(params[0])) {
                    return INVALID_OBJECT_HANDLE;
                }
                objectInfo(params[0], out);
                return OK;
            case 0x1009:
            case 0x100A:
                byte[] jpeg = pictures.get(params[0]);
                if (jpeg == null) {
                    return INVALID_OBJECT_HANDLE;
                }
                out.put(code == 0x1009 ? jpeg : thumbnail(jpeg));
                return OK;
            case 0x100B:
                // The all-objects handle 0xFFFFFFFF, which PTP's DeleteObject accepts, has no
                // meaning here and gives InvalidObjectHandle.
                names.remove(params[0]);
                dates.remove(params[0]);
                return pictures.remove(params[0]) != null ? OK : INVALID_OBJECT_HANDLE;
            case 0x100E:
                Thread capture = new Thread(() -> capture(tid), "camera-stand-in-capture");
                capture.start();
                return OK;
            case 0x1015:
                return getProperty(params[0], out);
            case 0x1016:
                return setProperty(params[0], in);
            default:
                return OPERATION_NOT_SUPPORTED;
        }
    }

    private int getProperty(int property, ByteBuffer out) {
        switch (property) {
            case 0x5001:
                out.put((byte) battery);
                return OK;
            case 0x5010:
                out.putShort((short) exposure);
                return OK;
            case 0x502C:
                out.putInt(volume);
                return OK;
            case 0xD803:
                out.putShort((short) timeout);
                return OK;
            default:
                return DEVICE_PROP_NOT_SUPPORTED;
        }
    }

    private int setProperty(int property, ByteBuffer in) {
        switch (property) {
            case 0x5001:
                battery = in.get() & 0xFF;
                return OK;
            case 0x5010:
                exposure = in.getShort();
                return OK;
            case 0x502C:
                volume = in.getInt();
                return OK;
            case 0xD803:
                timeout = in.getShort() & 0xFFFF;
                return OK;
            default:
                return DEVICE_PROP_NOT_SUPPORTED;
        }
    }

    /**
     * A moment after InitiateCapture: a new picture, then ObjectAdded with its handle and
     * CaptureComplete with no parameter, both carrying the InitiateCapture's transaction id.
     */
    private void capture(int tid) {
        try {
            Thread.sleep(200);
            int handle = addPicture(jpeg(320, 160, new Color(40, 90, 160)));
            event(0x4002, tid, handle);
            event(0x400D, tid);
        } catch (Exception e) {
            // the app has gone
        }
    }

    /** An event packet with only the parameters that its code has. */
    private synchronized void event(int code, int tid, int... params) throws IOException {
        ByteBuffer event = packet(8, 6 + 4 * params.length);
        event.putShort((short) code).putInt(tid);
        for (int param : params) {
            event.putInt(param);
        }
        write(events, event);
    }

    private static void string(ByteBuffer out, String text) {
        out.put((byte) (text.length() + 1));
        out.put(text.getBytes(StandardCharsets.UTF_16LE)).putShort((short) 0);
    }

    private static void shorts(ByteBuffer out, int... values) {
        out.putInt(values.length);
        for (int value : values) {
            out.putShort((short) value);
        }
    }

    private static void deviceInfo(ByteBuffer out) {
        out.putShort((short) 100).putInt(6).putShort((short) 100);
        string(out, "none");
        out.putShort((short) 0);
        shorts(out, 0x1001, 0x1002, 0x1003, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B, 0x100E, 0x1015, 0x1016);
        shorts(out, 0x4002, 0x400D);
        shorts(out, 0x5001, 0x5010, 0x502C, 0xD803);
        shorts(out, 0x3801);
        shorts(out, 0x3801);
        string(out, "Camera Maker");
        string(out, "Camera Stand-in");
        string(out, "01.00");
        string(out, SERIAL_NUMBER);
    }

    private void objectInfo(int handle, ByteBuffer out) {
        BufferedImage image = decode(pictures.get(handle));
        byte[] thumb = thumbnail(pictures.get(handle));
        out.putInt(0x00010001).putShort((short) 0x3801).putShort((short) 0);
        out.putInt(pictures.get(handle).length);
        out.putShort((short) 0x3801).putInt(thumb.length);
        out.putInt(image.getWidth() / 4).putInt(image.getHeight() / 4);
        out.putInt(image.getWidth()).putInt(image.getHeight()).putInt(24);
        out.putInt(0).putShort((short) 0).putInt(0).putInt(0);
        string(out, names.get(handle));
        string(out, dates.get(handle));
        string(out, dates.get(handle));
        out.put((byte) 0);
    }

    private static BufferedImage decode(byte[] jpeg) {
        try {
            return ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture at a quarter of its size. */
    static byte[] thumbnail(byte[] jpeg) {
        BufferedImage image = decode(jpeg);
        int width = Math.max(1, image.getWidth() / 4);
        int height = Math.max(1, image.getHeight() / 4);
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return encode(thumb);
    }
}
