/*
 * Frames and unframes FLAP packets on one TcpSocket and runs the threads that keep the connection
 * alive. connect() opens the socket and sets the connected flag that both background threads poll.
 * startReading then spawns one thread that loops readFlap() into the listener and one that sends
 * pings, and both end once connected turns false. All writes go through the synchronized write(),
 * and sequence numbers come from the same monitor, so frames from the ping thread and from callers
 * never interleave on the wire.
 */
package com.x19.xlive.messenger.services.icq;

import com.x19.xlive.Log;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.services.TcpSocket;

import java.io.ByteArrayOutputStream;

/**
 * A FLAP connection to the ICQ server over TcpSocket: the main (BOS) socket or the avatar socket.
 * Frames are read by one thread and handed to the listener; a PingPacket goes out every
 * PING_INTERVAL ms while the connection is open. Failures are XExceptions carrying the type.
 */
public class Connection {
	public static enum TypeConnection {
		ICQ_MAIN,
		ICQ_AVATAR
	}

	public interface FlapListener {
		void onFlap(int channel, byte[] data);
		void onError(XException e);
	}

	public static final int PING_INTERVAL = 60000;

	private TcpSocket socket = new TcpSocket();
	private TypeConnection type;
	private int sequence = 0;
	private volatile boolean connected = false;

	public Connection(TypeConnection type) {
		this.type = type;
	}

	public TypeConnection getType() {
		return type;
	}

	public void connect(String host, int port) throws XException {
		try {
			socket.connect(host, port);
		} catch (XException e) {
			throw new XException("Connection:connect " + host + ":" + port, e.getErrCode(), type);
		}
		// The flag is set only after the socket has opened, so a failed connect leaves the
		// connection closed.
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Blocks until a whole frame has arrived; returns {channel, data}.
	 */
	public Object[] readFlap() throws XException {
		try {
			byte[] head = new byte[6];
			socket.readFully(head);
			if (head[0] != 0x2A)
				throw new XException("Connection:readFlap", "Bad FLAP start", type);
			// The header is six bytes: the start marker, the channel, a sequence word, and the
			// data-length word at offset 4. A header ending in 00 0A therefore reads ten more
			// bytes of data.
			byte[] data = new byte[Util.getWord(head, 4)];
			socket.readFully(data);
			return new Object[]{ Integer.valueOf(head[1]), data };
		} catch (XException e) {
			// An error with code 0 is passed on unchanged; socket errors are rewrapped with this
			// connection's type.
			if (e.getErrCode() == 0)
				throw e;
			throw new XException("Connection:readFlap", e.getErrCode(), type);
		}
	}

	/**
	 * Starts the reading and ping threads; they end when the socket closes.
	 */
	public void startReading(final FlapListener listener) {
		new Thread() {
			public void run() {
				while (connected) {
					try {
						Object[] flap = readFlap();
						listener.onFlap((Integer)flap[0], (byte[])flap[1]);
					} catch (XException e) {
						// Only the first failure while still connected is reported. disconnect()
						// clears the flag before closing the socket, so the read error that the
						// close causes ends this thread silently.
						if (connected) {
							connected = false;
							socket.close();
							listener.onError(e);
						}
						return;
					} catch (RuntimeException e) {
						// An exception from the listener is logged, and reading continues with the
						// next frame.
						Log.e("ICQ " + type + ": " + e);
					}
				}
			}
		}.start();

		new Thread() {
			public void run() {
				long next = System.currentTimeMillis() + PING_INTERVAL;
				while (connected) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					if (connected && System.currentTimeMillis() >= next) {
						// Advancing next by a fixed step instead of from the current time keeps
						// pings on a 60-second grid, even though the check runs only every 500 ms.
						next += PING_INTERVAL;
						try {
							write(new PingPacket(nextSequence()).toByteArray());
						} catch (XException e) {
							Log.e("ICQ ping: " + e.getMessage());
						}
					}
				}
			}
		}.start();
	}

	private synchronized int nextSequence() {
		// Sequence numbers count 1..0x7FFF and wrap to 0 after 0x7FFF.
		sequence = (sequence + 1) & 0x7FFF;
		return sequence;
	}

	private synchronized void write(byte[] frame) throws XException {
		try {
			socket.write(frame);
			socket.flush();
		} catch (XException e) {
			throw new XException("Connection:write", e.getErrCode(), type);
		}
	}

	public synchronized void sendFlap(int channel, byte[] data) throws XException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Builds the same six-byte header that readFlap expects, followed by the data.
		Util.writeByte(out, 0x2A);
		Util.writeByte(out, channel);
		Util.writeWord(out, nextSequence(), true);
		Util.writeWord(out, data.length, true);
		Util.writeByteArray(out, data);
		write(out.toByteArray());
	}

	public synchronized void sendSnac(int family, int subtype, long requestId, byte[] data) throws XException {
		write(new SnacPacket(nextSequence(), family, subtype, requestId, new byte[0], data).toByteArray());
	}

	/**
	 * Sends the closing frame (channel 4) when still open, then closes the socket.
	 */
	public void disconnect() {
		if (connected) {
			// Clearing the flag before sending lets the closing frame go out while the threads
			// wind down, and it suppresses the read error from the closed socket.
			connected = false;
			try {
				sendFlap(0x04, new byte[0]);
			} catch (XException e) {
				Log.d("ICQ close: " + e.getMessage());
			}
		}
		socket.close();
	}
}
