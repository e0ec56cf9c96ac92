/*
 * A PTP/IP client for a camera. The client opens a command socket and an event socket and does
 * each socket's init handshake. Operations are sent as command packets, with an optional data
 * phase. Each one waits for its response while holding a lock shared by the whole class. A reader
 * thread turns packets from the event socket into listener calls and releases threads waiting in
 * waitForEvent. All multi-byte fields are little-endian, and every packet starts with an 8-byte
 * header holding the total length and the type.
 */
package com.gmail.nagamatu.theta0;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class PtpipConnection  {
	private static final String TAG = PtpipConnection.class.getSimpleName();

	/**
	 * Made once per class load, so every connection in the process sends the same initiator GUID
	 * in its init request.
	 */
	private final static String initiatorGuid = UUID.randomUUID().toString(); 
	/**
	 * The lock is static, so it orders commands across all instances. Because it is reentrant, a
	 * thread holding it through lockCommands can still call sendOperation.
	 */
	private static ReentrantLock commandLock = new ReentrantLock();
	/**
	 * Set by getInstance. While it is false, connect opens no sockets.
	 */
	private static boolean signed = false;

	private String deviceGuid;
	private String friendlyName;
	
	/**
	 * Checked once, when the object is built; a later change to the log level is not seen.
	 */
	private boolean loggable = Log.isLoggable(TAG, Log.DEBUG);
	private Thread readerThread;
	PtpipEventListener listener;
	
	private Socket commandSocket = null;
	Socket eventSocket = null;

	/**
	 * Stays -1 until the command init ack is read. It is then sent in every command and in the
	 * event init request.
	 */
	private int sessionId = -1;
	/**
	 * Goes up by one with each sendCommand call, so each operation has a distinct transaction id.
	 */
	private int transactionId = 0;
	

	// Concurrent, because callers add and remove waiters while the reader thread walks the map.
	Map waiters = new ConcurrentHashMap();
	
	// 署名を確認し、アプリケーションが保持する接続を返す
	static public PtpipConnection getInstance(Context context) {
		PtpipConnection conn = null;
		try {
			// Because signed is static, each call checks it again, and the result applies to every
			// instance.
			signed = hasValidSignature(context);
			ThetaApplication app = (ThetaApplication)context.getApplicationContext();
			conn = app.getConnection();
		} catch (Exception e) {
			Log.e(TAG, "Context's Application must be inherit from ThetaApplication");
		}
		
		return conn;
	}
	
	/**
	 * Must be paired with unlockCommands on the same thread. ReentrantLock throws
	 * IllegalMonitorStateException if a thread that does not hold it calls unlock.
	 */
	public static void lockCommands() {
		Log.d(TAG, "PTPIP#lock");
		commandLock.lock();
	}

	public static void unlockCommands() {
		Log.d(TAG, "PTPIP#unlock");
		commandLock.unlock();
	}
	
	public static boolean hasValidSignature(Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	    	// Passes only when one signature's hashCode equals the fixed value. Any exception
	    	// gives false as well.
	    	PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	    	int len = pi.signatures.length;
	    	for (int i=0; i<len; i++) {
	    		// 既知の署名のハッシュと一致するか
	    		if (pi.signatures[i].hashCode() == -245073827) {
	    			return true;
	    		}
	    	}
	    	return false;
	    }
	    catch (Exception e) {
	        return false;
	    }
	}
	
	/**
	 * イベントコネクション初期化
	 */
	private void sendInitEventRequest(int sessionId) throws IOException {
		// The payload is just the 4-byte session id. writePacket sends position() bytes, so the
		// header's length field is 12.
		ByteBuffer buf = ByteBuffer.allocate(4);		
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		buf.putInt(sessionId);
		writePacket(eventSocket, 0x3, buf);
	}
	
	/**
	 * A null listener keeps the one already set. The handshake order matters, because the command
	 * ack supplies the sessionId that the event init request carries.
	 */
	public void connect(PtpipEventListener listener) throws IOException {
		if (listener != null)
			this.listener = listener;
		
		// When the signature check failed, the method returns without error and leaves both
		// sockets null.
		if (signed) {
			commandSocket = connectSocket();
			sendInitCommandRequest();
			readInitCommandAck();
			eventSocket = connectSocket();
			sendInitEventRequest(sessionId);
			readInitEventAck();
			// The reader starts only after the event handshake, so its first read is a real event.
			readerThread = new EventReaderThread(this);
			readerThread.start();
		}
		return;
	}
	
	private Socket connectSocket() throws IOException {
		// The host can be overridden with the camera.address system property. Both sockets use
		// port 15740.
		Socket socket = new Socket(System.getProperty("camera.address", "192.168.1.1"), 15740);
		socket.setReuseAddress(true);
		return socket;
	}
	
	public void closeConnection() {
		Log.d(TAG, "PTPIP_Close_Connection");
		
		// Each socket is closed separately, so a failure on one still lets the other close. Both
		// fields end up null.
		if (commandSocket != null) {
			closeSocket(commandSocket);
			commandSocket = null;
		}
		if (eventSocket != null) {
			closeSocket(eventSocket);
			eventSocket = null;
		}
	}

	// Errors are swallowed, and a failed shutdown still closes the socket.
	private static void closeSocket(Socket socket) {
		try {
			socket.shutdownInput();
			socket.shutdownOutput();
		} catch (Exception e) {
			;
		}
		try {
			socket.close();
		} catch (Exception e) {
			;
		}
	}
	
	private void sendInitCommandRequest() throws IOException {
		// The 1500-byte buffer is only scratch space; writePacket sends only the bytes put before
		// it is called.
		ByteBuffer buf = ByteBuffer.allocate(1500);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		// Uuid => Guid 
		for (String token : initiatorGuid.split("-")) {
			// Each pair of hex digits becomes one byte, so the 32 digits of the UUID give 16
			// bytes. For example, "3f" gives 3*16+15 = 63.
			for (int i = 0; i < token.length(); i += 2) {
				buf.put((byte)(Character.digit(token.charAt(i), 16) * 16 + Character.digit(token.charAt(i + 1), 16)));
			}
		}
		// Friendly name in UTF-16LE, ended by a two-byte zero character.
		buf.put("ThetaZero".getBytes(Charset.forName("UTF-16LE")));
		buf.putShort((short)0);

		// Version
		buf.putInt(1);
		
		// Type 1 is the init command request; its ack must come back as type 2.
		writePacket(commandSocket, 0x1, buf);
	}
	

	
	private void readInitCommandAck() throws IOException {		
		Packet packet = this.readPacket(commandSocket);
		
		if (packet.type != 2) { 
			throw new IOException("PTPIP:InitCommand:Bad command type: " + packet.type);
		}

		// The ack starts with the session id, then the 16-byte device GUID, then the name, its
		// terminator and a 4-byte version.
		sessionId = packet.payload.getInt();

		byte[] bytes = new byte[16];		
		// デバイスGUID?
		packet.payload.get(bytes, 0, 16);
		this.deviceGuid = UUID.nameUUIDFromBytes(bytes).toString();
		
		// デバイス名取得 (WChar?)
		int flen = packet.payload.remaining() - 4 - 2;

		// The name length is the bytes left minus the 4-byte version and the 2-byte terminator.
		// For example, 30 bytes left gives 24 bytes, which is 12 UTF-16 characters. Reading the
		// backing array works because readPacket allocates the payload with offset 0.
		friendlyName = new String(
				packet.payload.array(), 
				packet.payload.position(), 
				flen, 
				Charset.forName("UTF-16LE"));

		// Decoding the string does not move the buffer, so the position jumps to the last 4 bytes,
		// where the version is.
		packet.payload.position(packet.payload.capacity() - 4);
		
		// バージョン取得 
		packet.payload.getInt();

		return;
	}

	private void readInitEventAck() throws IOException {		
		Packet packet = this.readPacket(eventSocket);
		
		if (packet.type != 0x4) { 
			throw new IOException("PTPIP:InitEvent:Bad command type: " + packet.type);
		}
		return;
	}
	
	/**
	 * Reads one operation's reply. An optional data phase comes first: a type 9 start packet with
	 * the tid and total length, then type 10 or type 12 chunks. The type 7 response always ends
	 * it.
	 */
	private Packet waitCommandResponse() throws IOException {
		Packet res;
		int tid;
		byte[] data = null;
		ByteBuffer pay2 = null;
		
		res = readPacket(commandSocket);
		if (res.type == 9) {
			tid = res.payload.getInt();
			int tolen = res.payload.getInt();				
			if (tolen < 0) {
				throw new IOException("PTPIP_Wait_Cmd_Response: bad data length: " + tolen);
			}
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			int offset = 0;
			// Each chunk must carry the start packet's tid and must not run past the total. For a
			// total of 300, chunks of 200 and 100 end the loop, while a second chunk of 150
			// throws.
			while (offset < tolen) {
				Packet res2 = readPacket(commandSocket);
				if ((res2.type != 10) && (res2.type != 12)) {
					throw new IOException("PTPIP_Wait_Cmd_Response: bad response command: " + res2.type);
				}
				if (res2.payload.getInt() != tid) {
					throw new IOException("PTPIP_Wait_Cmd_Response: bad transaction id");
				}
				int rem2 = res2.payload.remaining();
				if (rem2 > tolen - offset) {
					throw new IOException("PTPIP_Wait_Cmd_Response: data exceeds length: " + tolen);
				}
				byte[] chunk = new byte[rem2];
				res2.payload.get(chunk, 0, rem2);
				received.write(chunk, 0, rem2);
				offset += rem2;				
			}
			data = received.toByteArray();
			// After the data phase, the next packet must be the response.
			res = readPacket(commandSocket);
			pay2 = ByteBuffer.wrap(data);
			pay2.order(ByteOrder.LITTLE_ENDIAN);
		}		
		
		// cmd end
		if (res.type != 7) {
			throw new IOException("PTPIP_Wait_Cmd_Response: bad result non 7: " + res.type);
		}
		// The response holds a 16-bit code and the tid; the bytes after them are the response
		// parameters. They are returned as the payload of a type-1 Packet whose data is the data
		// phase, or null if there was none.
		int code = res.payload.getShort();
		tid = res.payload.getInt();
		
		if (loggable) {
			Log.d(TAG, 
							"PTPIP_Wait_Cmd_Response: " + String.format("0x%X", tid) + " " + 
							String.format("0x%04X", code) + " " + 
							((data == null) ? 0 : data.length) + " " + 
							res.payload.remaining());
		}
		
		// data, ACK's payload
		return new Packet(1, res.payload, pay2);
	}

	/**
	 * The lock is held across both the send and the wait, so no other thread's request can slip
	 * between them. Any exception gives null, which every caller here treats as failure.
	 */
	public Packet sendOperation(int code, ByteBuffer data, int[] params) {
		commandLock.lock();
		try {
			sendCommand(code, data, params);
			return waitCommandResponse();
		} catch (Exception e) {
			return null;
		} finally {
			commandLock.unlock();
		}
	}

	/**
	 * パケットを読み取る
	 */
	public Packet readPacket(Socket socket) throws IOException {
		
		InputStream is = socket.getInputStream();
		
		ByteBuffer readBuffer = ByteBuffer.allocate(8);
		readBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// TCP may deliver a packet in several pieces, so each part is read until it is complete;
		// only a stream that ends early gives a short count, and the packet is rejected.
		int rc = readFully(is, readBuffer.array());
		if (rc != readBuffer.capacity()) {
			throw new IOException("PTPIP: response header: " + rc);
		}
		
		// The length includes the 8-byte header and must be between 8 and 1500. A length of 20
		// gives a 12-byte payload.
		int len = readBuffer.getInt();
		if ((len > 1500) || (len < 8)) {
			throw new IOException("PTPIP: response packet length value: " + len);
		}
		
		int code = readBuffer.getInt();
		
		ByteBuffer payloadBuffer = ByteBuffer.allocate(len - readBuffer.capacity());
		payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		rc = readFully(is, payloadBuffer.array());
		if (rc != payloadBuffer.capacity()) {
			throw new IOException("PTPIP: short read of response payload: " + rc + ": " + payloadBuffer.capacity());
		}

		return new Packet(code, payloadBuffer);
	}

	/**
	 * Calls read until the buffer is full. It returns a smaller count only when the stream ends.
	 */
	private static int readFully(InputStream is, byte[] buffer) throws IOException {
		int count = 0;
		while (count < buffer.length) {
			int rc = is.read(buffer, count, buffer.length - count);
			if (rc < 0) {
				break;
			}
			count += rc;
		}
		return count;
	}
	
	/**
	 * The data buffer is read from index 0 up to its position, without flip. Callers write into a
	 * fresh heap buffer and pass it as it is.
	 */
	public void writePacket(Socket socket, int code, ByteBuffer data) throws IOException {
		OutputStream os = socket.getOutputStream();
		
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// A 4-byte payload gives a length field of 8 + 4 = 12.
		int dlen = data == null ? 0 : data.position();
		buffer.putInt(buffer.capacity() + dlen);
		buffer.putInt(code);

		os.write(buffer.array());
		if (data != null) {
			os.write(data.array(), 0, data.position());
		}
		os.flush();
	}

	public boolean deleteObject(int handle) {
		Packet packet = sendOperation(0x100B, null, new int[]{handle});
		return (packet != null);
	}

	/**
	 * The condition is keyed in waiters by the awaited code, which must use readEvent's combined
	 * type, tid << 16 | event code. The method returns true only if the reader opens it within
	 * timeout milliseconds, and the entry is removed either way.
	 */
	public boolean waitForEvent(int code, int timeout) {
		ConditionVariable cond = new ConditionVariable(false);
		waiters.put(cond, code);
		boolean b = cond.block(timeout);
		waiters.remove(cond);
		return b;
	}

	public PTPIP_ObjectInfo getObjectInfo(int handle) {
		Packet packet = sendOperation(0x1008, null, new int[]{handle});
		// data is the received data phase, or null if the camera sent none.
		return (packet != null) ? new PTPIP_ObjectInfo(handle, packet.data) : null;
	}

	public void sendCommand(int code, ByteBuffer data, int[] params) throws IOException {
		// The request is the session id, a 16-bit operation code, the tid, and then one int per
		// parameter. Only the bytes put are sent, so two parameters give an 18-byte payload.
		int len = 12 + ((params == null) ? 0 : params.length * 4);
		ByteBuffer b = ByteBuffer.allocate(len);
		b.order(ByteOrder.LITTLE_ENDIAN);
		
		// This is a post-increment. initiateCapture depends on transactionId - 1 being the tid of
		// the last command.
		int tid = transactionId++;
		
		b.putInt(sessionId);
		b.putShort((short)code);
		b.putInt(tid);
		
		if (params != null) {
			for (int param : params) {
				b.putInt(param);
			}
		}

		writePacket(commandSocket, 6, b);
		if (data != null) {
			// The data is sent from index 0 up to its limit. For a freshly allocated buffer, the
			// limit is its capacity.
			data.position(0);
			if (data.hasRemaining()) {
				ByteBuffer b2 = ByteBuffer.allocate(12);
				b2.order(ByteOrder.LITTLE_ENDIAN);
				b2.putInt(tid);
				b2.putInt(data.remaining());
				b2.putInt(0);
				// Type 9 announces the data phase with the tid and the total byte count before any
				// chunk is sent.
				writePacket(commandSocket, 9, b2);
				
				byte[] bytes = new byte[200];
				while (data.hasRemaining()) {
					// The data goes out in chunks of at most 200 bytes, each starting with the
					// tid. 450 bytes go as 200 and 200 with type 10, then 50 with type 12.
					int rlen = Math.min(200, data.remaining());
					ByteBuffer b3 = ByteBuffer.allocate(4 + rlen);
					b3.order(ByteOrder.LITTLE_ENDIAN);
					b3.putInt(tid);
										
					data.get(bytes, 0, rlen);
					b3.put(bytes, 0, rlen);

					writePacket(commandSocket, data.hasRemaining() ? 10 : 12, b3);
				}
			}
		}
	}
	
	public Socket getCommandSocket() {
		return commandSocket;
	}

	public byte[] getObject(int handle) {
		Packet packet = sendOperation(0x1009, null, new int[]{handle});
		// This is the backing array of the data phase, so it holds every received byte.
		return ((packet == null) || (packet.data == null)) ? null : packet.data.array();
	}

	public PTPIP_DeviceInfo getDeviceInfo() {
		Packet packet = sendOperation(0x1001, null, new int[2]);
		return (packet != null) ? new PTPIP_DeviceInfo(packet.data) : null;
	}

	private Packet readEvent(Socket socket) throws IOException {
		Packet packet2 = readPacket(socket);
		if (packet2.type != 8) {
			throw new IOException("PTPIP:Wait_Event: Bad event: " + packet2.type);
		}
		
		// An event holds a 16-bit code, the tid, and then parameters.
		short code = packet2.payload.getShort();
		
		int tid = packet2.payload.getInt();
		// An event carries up to three parameters, and capture complete carries none; a missing
		// one reads as 0.
		int param = packet2.payload.remaining() >= 4 ? packet2.payload.getInt() : 0;
		
		ByteBuffer data = ByteBuffer.allocate(8);
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(param);
		data.putInt(tid);
		// The type combines the tid and the code. For example, tid 5 and code 0x400D give
		// 0x0005400D. data holds the first parameter and then the tid.
		return new Packet((tid << 16) | code, packet2.payload, data);
	}

	public byte[] getThumbnail(int handle) {
		Packet packet = sendOperation(0x100A, null, new int[]{handle});
		return ((packet == null) || (packet.data == null)) ? null : packet.data.array();
	}

	public void openSession() {
		// Sends the session id taken from the init ack as the parameter, so connect must come
		// first.
		sendOperation(0x1002, null, new int[]{sessionId});
	}

	public boolean setTimeout(int timeout) {
		ByteBuffer data = ByteBuffer.allocate(2);
		data.order(ByteOrder.LITTLE_ENDIAN);
		// Only the low 16 bits are sent. For example, 70000 becomes 4464.
		data.putShort((short)(timeout & 0xFFFF));
		// The value travels in the data phase, and the operation's only parameter is 0xD803.
		Packet packet = sendOperation(0x1016, data, new int[]{0xD803});
		return (packet != null);
	}

	public void closeSession() {
		sendOperation(0x1003, null, null);
	}

	public boolean setShutterVolume(int volume) {
		ByteBuffer data = ByteBuffer.allocate(4);
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(volume);
		Packet packet = sendOperation(0x1016, data, new int[]{0x502C});
		return (packet != null);
	}

	public boolean initiateCapture() {
		Packet packet = sendOperation(0x100E, null, new int[2]);

		// This reads the tid that sendCommand just used, because sendCommand incremented
		// transactionId after taking it.
		int tid = transactionId - 1;
		if (packet == null) {
			Log.e(TAG, "Failed to execute initiateCapture");
		} else {
			// With tid 7, the awaited type is 0x0007400D, which is what readEvent builds for code
			// 0x400D on that transaction.
			int eventCode = 0x400D | (tid << 16);
			if (!waitForEvent(eventCode, 10000)) {
				Log.e(TAG, "No event for capture complete: " + String.format("0x%08X", eventCode));
			} else {
				return true;
			}
		}
		return false;
	}

	public boolean setExposure(int exposure) {
		ByteBuffer data = ByteBuffer.allocate(2);
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short)exposure);
		Packet packet = sendOperation(0x1016, data, new int[]{0x5010});
		return (packet != null);
	}

	public int[] getObjectHandles() {
		int[] handles = null;
		Packet packet = sendOperation(0x1007, null, new int[]{-1, 0, -1});
		if ((packet != null) && (packet.data != null)) {
			// The first int is the count. It must fit in the ints that are left, or the result is
			// null.
			int len = packet.data.getInt();
			if ((len < 0) || (len > packet.data.remaining() / 4)) {
				return null;
			}
			handles = new int[len];
			for (int i = 0; i < len; ++i) {
				// Handles are stored in reverse order, so received [3, a, b, c] gives {c, b, a}.
				handles[len - i - 1] = packet.data.getInt();
			}
		}
		return handles;
	}

	public int getBatteryLevel() {
		int state = -1;
		Packet packet = sendOperation(0x1015, null, new int[]{0x5001});
		if ((packet != null) && (packet.data != null)) {
			// A single byte is read as a signed value.
			state = packet.data.get();
		}
		return state;
	}

	public int getTimeout() {
		int state = -1;
		Packet packet = sendOperation(0x1015, null, new int[]{0xD803});
		if ((packet != null) && (packet.data != null)) {
			state = packet.data.getShort();
		}
		return state;
	}

	public int getShutterVolume() {
		int state = -1;
		Packet packet = sendOperation(0x1015, null, new int[]{0x502C});
		if ((packet != null) && (packet.data != null)) {
			state = packet.data.getInt();
		}
		return state;
	}

	public int getExposure() {
		Packet packet = sendOperation(0x1015, null, new int[]{0x5010});
		// Gives -1 on failure; otherwise the value is read as a signed short.
		return ((packet == null) || (packet.data == null)) ? -1 : packet.data.getShort();
	}

	/**
	 * Reads events until a read fails. It passes each event to the listener and then opens every
	 * waiter whose code matches.
	 */
	class EventReaderThread extends Thread {
		final PtpipConnection conn;
		
		EventReaderThread(PtpipConnection conn) {
			this.conn = conn;
		}
		
		@Override
		public void run() {
			// The only way out is an exception, for example when closeConnection closes the event
			// socket.
			while (true) {
				try {
					Packet p = conn.readEvent(conn.eventSocket);
					
					if (conn.listener != null) {
						// The value passed is the event's first parameter, which readEvent keeps at
						// the start of data.
						conn.listener.onEvent(p.type, p.data.getInt(0));
					}
					
					// 待機中処理に通知。
					Iterator it = conn.waiters.entrySet().iterator();
			        while (it.hasNext()) {
			            Map.Entry element = (Map.Entry) it.next();
			            // Every waiter with the same code is released, so several threads can wait
			            // for one event.
			            int code = ((Integer)element.getValue()).intValue();
			            if (code == p.type) {
			            	((ConditionVariable)element.getKey()).open();
			            }
			        }
				} catch (Exception e) {
					break;
				}
			}
		}
	};
}
