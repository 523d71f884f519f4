/*
 * Runs one MRIM session on three daemon threads that share the socket, the packet queue and the
 * volatile running flag. connect must succeed before sendPacket output is written, because the
 * writer starts only there. running is the one stop signal: disconnect clears it, wakes the queue
 * and ping waits, then closes the socket, so every loop ends. onError and disconnect share the
 * instance lock, so an error report and a requested stop do not interleave.
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.Log;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.services.TcpSocket;
import com.x19.xlive.messenger.settings.Settings;

/**
 * The socket to the MRIM server at Settings.MRIM_SERVER:MRIM_PORT. A reader thread hands each
 * packet to the PacketAnalyser, a writer thread sends the queued packets, and a ping goes out
 * every PING_INTERVAL ms. A broken connection is reported to the listener's onConnectionError;
 * a disconnect asked for is not.
 */
public class Connection {
	public static int PING_INTERVAL = 30000;
	/**
	 * This caps a header's body length at 1,048,576 bytes, checked before the body array is
	 * allocated.
	 */
	private static final int MAX_DATA_LENGTH = 1 << 20;

	private MrimConnection client;
	private PacketAnalyser analyser;
	private TcpSocket socket;
	private final MMPQueue queue = new MMPQueue();
	private final Object pingLock = new Object();
	private volatile boolean running = false;

	public Connection(MrimConnection client, PacketAnalyser analyser) {
		this.client = client;
		this.analyser = analyser;
	}

	public void connect() throws XException {
		socket = new TcpSocket();
		socket.connect(Settings.MRIM_SERVER, Settings.MRIM_PORT);
		// running is set only after the socket connects, so a connect that throws starts no
		// threads.
		running = true;
		startThread(reader, "MRIM reader");
		startThread(writer, "MRIM writer");
		startThread(pinger, "MRIM ping");
	}

	public synchronized void disconnect() throws XException {
		if (!running) {
			return;
		}
		// running is cleared before the socket closes, so the read or write that then fails
		// reaches onError, finds running false and returns without a report.
		running = false;
		synchronized (queue) {
			queue.notifyAll();
		}
		synchronized (pingLock) {
			pingLock.notifyAll();
		}
		socket.close();
	}

	public void sendPacket(Packet packet) {
		synchronized (queue) {
			// Notifying under the queue lock wakes a writer that is waiting on an empty queue.
			queue.push(packet);
			queue.notifyAll();
		}
	}

	private void startThread(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Only an unexpected failure reaches the listener; the client is disconnected first.
	 */
	private synchronized void onError(String error) {
		if (!running) {
			return;
		}
		Log.e("MRIM: " + error);
		client.disconnect();
		if (client.getPacketListener() != null) {
			client.getPacketListener().onConnectionError(error);
		}
	}

	private Runnable reader = new Runnable() {
		public void run() {
			try {
				while (running) {
					byte[] header = new byte[Packet.HEADER_SIZE];
					socket.readFully(header);
					Packet packet = Packet.parseHeader(header);
					// A null header, a negative length or an oversized length ends the reader
					// rather than allocating an array of that size.
					if (packet == null || packet.getDataLength() < 0 || packet.getDataLength() > MAX_DATA_LENGTH) {
						onError("Bad MRIM packet");
						return;
					}
					byte[] body = new byte[packet.getDataLength()];
					socket.readFully(body);
					packet.setBody(body);
					// Packets are handled on this thread, one at a time and in arrival order.
					analyser.analyse(packet);
				}
			} catch (XException e) {
				onError(e.getMessage());
			}
		}
	};

	private Runnable writer = new Runnable() {
		public void run() {
			try {
				while (running) {
					Packet packet;
					synchronized (queue) {
						if (queue.isEmpty()) {
							// After it wakes, the loop checks running again, so the notifyAll from
							// disconnect ends the thread even when the queue is empty.
							queue.wait();
							continue;
						}
						packet = (Packet) queue.poll();
					}
					socket.write(packet.toByteArray());
					socket.flush();
				}
			} catch (XException e) {
				onError(e.getMessage());
			} catch (InterruptedException e) {
				Log.d(e.toString());
			}
		}
	};

	private Runnable pinger = new Runnable() {
		public void run() {
			try {
				// PING_INTERVAL is read on every tick, as HELLO_ACK sets it after the start.
				long last = System.currentTimeMillis();
				while (running) {
					synchronized (pingLock) {
						// The one-second timeout bounds how late a changed interval is seen.
						// disconnect also notifies pingLock, so a stop is seen at once.
						pingLock.wait(1000);
					}
					// With the default PING_INTERVAL of 30000, about thirty one-second waits pass
					// between pings.
					if (running && System.currentTimeMillis() - last >= PING_INTERVAL) {
						client.sendPingPacket();
						last = System.currentTimeMillis();
					}
				}
			} catch (InterruptedException e) {
				Log.d(e.toString());
			}
		}
	};
}
