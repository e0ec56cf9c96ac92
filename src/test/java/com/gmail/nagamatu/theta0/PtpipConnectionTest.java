/*
 * Tests PtpipConnection's packet reading over a loopback socket pair: before each test the client
 * end is set into the private commandSocket field, and the test writes raw little-endian packets
 * from the peer end. Each packet is a 4-byte length and a 4-byte type followed by 4-byte payload
 * ints, and most tests queue the peer's packets before making the call that reads them.
 */
package com.gmail.nagamatu.theta0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** PtpipConnection's packet rules against a peer that this test writes. */
@RunWith(LocalCameraRunner.class)
public class PtpipConnectionTest {
    PtpipConnection connection = new PtpipConnection();
    Socket socket;
    Socket peer;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port; the server socket closes after its one accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            socket = new Socket("127.0.0.1", server.getLocalPort());
            peer = server.accept();
        }
        Field commandSocket = PtpipConnection.class.getDeclaredField("commandSocket");
        commandSocket.setAccessible(true);
        commandSocket.set(connection, socket);
    }

    @After
    public void close() throws IOException {
        socket.close();
        peer.close();
    }

    /** Sends a packet whose length field says length, with the given payload ints. */
    void sendWithLength(int length, int type, int... payload) throws IOException {
        // 8 header bytes plus 4 per payload int, little-endian.
        ByteBuffer packet = ByteBuffer.allocate(8 + 4 * payload.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(length).putInt(type);
        for (int value : payload) {
            packet.putInt(value);
        }
        peer.getOutputStream().write(packet.array());
    }

    void send(int type, int... payload) throws IOException {
        // The length field counts the whole packet, header included.
        sendWithLength(8 + 4 * payload.length, type, payload);
    }

    /** The response packet: code OK (0x2001) and the transaction id 0 in its six bytes. */
    static final byte[] OK = {14, 0, 0, 0, 7, 0, 0, 0, 1, 0x20, 0, 0, 0, 0};

    void sendOk() throws IOException {
        peer.getOutputStream().write(OK);
    }

    @Test
    public void packetLengthMustBeFrom8To1500() throws Exception {
        // Lengths 7 and 1501 lie just outside 8 to 1500, and each read throws IOException.
        sendWithLength(7, 7);
        assertThrows(IOException.class, () -> connection.readPacket(socket));
        sendWithLength(1501, 7);
        assertThrows(IOException.class, () -> connection.readPacket(socket));
    }

    @Test
    public void packetMayArriveInPieces() throws Exception {
        // The first 10 of the 14 bytes go now and the last 4 after 200 ms; readPacket must wait
        // for the rest and still report type 7.
        peer.getOutputStream().write(OK, 0, 10);
        new Thread(() -> {
            try {
                Thread.sleep(200);
                peer.getOutputStream().write(OK, 10, 4);
            } catch (Exception e) {
                // the test fails on its own
            }
        }).start();
        assertEquals(7, connection.readPacket(socket).type);
    }

    @Test
    public void dataPhaseMustKeepToItsLengthAndTransaction() throws Exception {
        // The app gives up at the bad chunk, before the response, so the peer sends none.
        send(9, 0, 4, 0);
        // Transaction 0 announces 4 bytes but the data packet carries 8, so the read gives null.
        send(12, 0, 1, 2);
        assertNull(connection.getObjectHandles());

        send(9, 1, 8, 0);
        // Transaction 1's data packet names transaction 99, so the read gives null.
        send(12, 99, 1, 2);
        assertNull(connection.getObjectHandles());

        // Transaction 2 and a length of 8 match, so with the OK response the read yields the
        // single handle 2.
        send(9, 2, 8, 0);
        send(12, 2, 1, 2);
        sendOk();
        assertArrayEquals(new int[] {2}, connection.getObjectHandles());
    }

    @Test
    public void handleCountMustFitTheData() throws Exception {
        // A count of 5 with only two handles after it does not fit the 12 bytes, so the read gives
        // null even with an OK response.
        send(9, 0, 12, 0);
        send(12, 0, 5, 1, 2);
        sendOk();
        assertNull(connection.getObjectHandles());

        // A count of 2 fits; the result lists the handles as 2, 1, the reverse of the order sent.
        send(9, 1, 12, 0);
        send(12, 1, 2, 1, 2);
        sendOk();
        assertArrayEquals(new int[] {2, 1}, connection.getObjectHandles());
    }
}
