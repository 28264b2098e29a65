/*
 * Keeps one TCP connection to an SPTP server and exchanges PDUs framed by a 4-byte big-endian
 * length that counts the 4 header bytes plus the body. The connection is opened lazily: readPDU,
 * writePDU and sendRequest each call connect when isConnected is false, and an I/O failure while
 * reading or writing calls disconnect so the next call reconnects. connect and disconnect take
 * this object's lock, then writeMonitor, then readMonitor, so the streams are not swapped while a
 * read or write holds its monitor. After close sets shutdown, connect returns false and later
 * calls throw.
 */
package com.gallerex.whoisd.sptp;

import com.gallerex.whoisd.util.InitializationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Category;

public class SPTPClient {
	private static final Category logger = Category.getInstance(SPTPClient.class);

	private Socket socket = null;
	private InputStream is;
	private OutputStream os;
	private String serverHost;
	private int serverPort;
	private boolean connected = false;
	private boolean shutdown = false;

	private Object writeMonitor = new Object();
	private Object readMonitor = new Object();

	/**
	 * Only checks and parses the arguments; no socket is opened until the first connect. A port
	 * such as "80x" fails parseInt and is reported as an InitializationException.
	 */
	public SPTPClient(String serverHost, String serverPort) throws InitializationException {
		if (serverHost == null) {
			throw new InitializationException("Server host is null");
		}
		if (serverPort == null) {
			throw new InitializationException("Server port is null");
		}
		this.serverHost = serverHost;
		try {
			this.serverPort = Integer.parseInt(serverPort);
		} catch (NumberFormatException e) {
			throw new InitializationException("Bad server port value: " + serverPort);
		}
	}

	public synchronized boolean connect() {
		// Once close has run, reconnecting is refused, so callers get the "Couldn't connect"
		// IOException instead.
		if (isConnected()) return true; // already connected
		if (shutdown) return false; // shutdown client

		logger.debug("Connecting to server");

		// Both monitors are held so no reader or writer can use is or os while they are being
		// replaced.
		synchronized (writeMonitor) {
			synchronized (readMonitor) {
				try {
					socket = new Socket(serverHost, serverPort);
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
					is = socket.getInputStream();
					os = socket.getOutputStream();
				} catch (IOException e) {
					logger.error("I/O Error: " + e, e);
					connected = false;
					return false;
				}
			}
		}
		connected = true;
		logger.debug("Connected to " + serverHost + ':' + serverPort);
		return true;
	}

	protected synchronized void disconnect() {
		synchronized (writeMonitor) {
			synchronized (readMonitor) {
				logger.debug("Disconnecting from server");

				// Close streams & socket if it is opened
				connected = false;
				try {
					if (socket != null) {
						socket.close();
						logger.debug("Disconnected");
					}
				} catch (IOException e) {
					logger.warn("I/O Error at socket close: " + e, e);
				}
				connected = false;
				// Nulling socket makes isConnected false, which lets the next read or write call
				// connect again.
				socket = null;
				is = null;
				os = null;
			}
		}
	}

	public boolean isConnected() {
		return
		        (socket != null) &&
						!socket.isClosed() &&
						socket.isConnected() &&
						connected;
	}

	/**
	 * Send request to server and get response. It holds this client's lock, then readMonitor,
	 * in the order that connect and disconnect take them.
	 *
	 * @param request
	 * @return response PDU
	 */
	public synchronized PDU sendRequest(PDU request) throws IOException {
		if (!isConnected() && !connect()) {
			throw new IOException("Couldn't connect to server");
		}
		synchronized (readMonitor) {
			writePDU(request);
			return readPDU();
		}
	}

	/**
	 * Read PDU length
	 */
	private int readLength() throws IOException {
		int b1, b2, b3, b4;
		b1 = is.read();
		b2 = is.read();
		b3 = is.read();
		b4 = is.read();
		if (b1 == -1 || b2 == -1 || b3 == -1 || b4 == -1) throw new EOFException();
		// The top bit of the first byte is masked off so the result is never negative; bytes 00 00
		// 00 0A give 10, which means a 6-byte body.
		return ((b1 & 0x7f) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
	}

	/**
	 * Read PDU
	 */
	public PDU readPDU() throws IOException {
		if (!isConnected() && !connect()) {
			throw new IOException("Couldn't connect to server");
		}
		byte body[];
		try {
			synchronized (readMonitor) {
				int length = readLength();
				// The length counts its own 4 bytes, so anything below 4 would leave a negative
				// body size.
				if (length < 4 || length > PDU.MAX_PDU_SIZE) {
					throw new IOException("Bad PDU length: " + length);
				}
				body = readBody(length - 4);
			}
		} catch (IOException e) {
			disconnect();
			throw e;
		}
		PDU pdu = new PDU(body);
		if (logger.isDebugEnabled()) logger.debug("PDU received: " + pdu);
		return pdu;
	}

	/**
	 * Read PDU body
	 */
	private void readBody(int pos, int size, byte data[]) throws IOException {
		int read = 0;
		while (size > 0 && ((read = is.read(data, pos, size)) != -1)) {
			pos += read;
			size -= read;
		}
	}

	/**
	 * Read PDU body of given size, growing buffer as data arrives
	 */
	private byte[] readBody(int size) throws IOException {
		// Starts with at most 8192 bytes and doubles only as data arrives, capped at size, so a
		// large declared length is not allocated up front; for size 20000 the buffer goes 8192,
		// 16384, 20000. The long arithmetic keeps the doubling from overflowing int.
		byte data[] = new byte[Math.min(size, 8192)];
		int pos = 0;
		while (pos < size) {
			if (pos == data.length) {
				byte grown[] = new byte[(int) Math.min((long) size, (long) data.length * 2)];
				System.arraycopy(data, 0, grown, 0, pos);
				data = grown;
			}
			int read = is.read(data, pos, data.length - pos);
			if (read == -1) throw new EOFException();
			pos += read;
		}
		return data;
	}

	/**
	 * Writes PDU to server
	 */
	public void writePDU(PDU pdu) throws IOException {
		if (!isConnected() && !connect()) {
			throw new IOException("Couldn't connect to server");
		}
		logger.debug("Send PDU: " + pdu);
		byte body[] = pdu.getData();
		// The 4 header bytes are included, so a 6-byte body goes out with length 10, written high
		// byte first.
		int length = body.length + 4;
		try {
			// Header and body are written under one monitor so another writer's bytes cannot land
			// between them.
			synchronized (writeMonitor) {
				os.write((byte) ((length & 0xff000000) >> 24));
				os.write((byte) ((length & 0x00ff0000) >> 16));
				os.write((byte) ((length & 0x0000ff00) >> 8));
				os.write((byte) ((length & 0x000000ff)));
				os.write(body);
				os.flush();
			}
		} catch (IOException e) {
			disconnect();
			throw e;
		}
	}

	public void close() {
		shutdown = true;
		disconnect();
	}
}
