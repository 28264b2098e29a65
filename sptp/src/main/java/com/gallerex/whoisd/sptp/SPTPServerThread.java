package com.gallerex.whoisd.sptp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Category;

public abstract class SPTPServerThread implements Runnable {
	private static final Category logger = Category.getInstance(SPTPServerThread.class);
	private static final int SEND_PING = 0;
	private InputStream is;
	private OutputStream os;
	protected boolean stop = false;
	private SPTPServer server;

	private Object writeMonitor = new Object();
	private Object readMonitor = new Object();

	/**
	 * Creates server thread using server & accepted socket
	 *
	 * @param server
	 * @param socket
	 * @throws IOException
	 */
	public SPTPServerThread(SPTPServer server, Socket socket) throws IOException {
		this.server = server;
		is = socket.getInputStream();
		os = socket.getOutputStream();
	}

	/**
	 * Start thread servicing
	 */
	public void startService() {
		logger.debug("startService()");
		stop = false;
		new Thread(this).start();
	}

	/**
	 * Close client and stop thread
	 */
	public void stopService() {
		stop = true;
		// A read stalled in the middle of a body holds readMonitor: closing the input first ends it.
		try {
			is.close();
		} catch (IOException e) {
			logger.error("Error while closing input stream: " + e, e);
		}
		synchronized (readMonitor) {
			synchronized (writeMonitor) {
				logger.debug("stopService()");
				stop = true;
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						logger.error("Error while closing input stream: " + e, e);
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						logger.error("Error while closing output stream: " + e, e);
					}
				}
				server.removeThread(this);
			}
		}
	}

	/**
	 * Read client requests & answers
	 */
	public void run() {
		try {
			while (!stop) {
				// Read PDU from stream
				PDU pdu = readPDU();
				if (logger.isDebugEnabled()) {
					logger.debug("PDU received: " + pdu);
				}

				if (pdu.command == SEND_PING) {
					// ping PDU, nothing to process
				} else {
					try {
						processPDU(pdu);
					} catch (ProcessException e) {
						logger.error("Error while processing PDU: " + e, e);
					}
				}
			}
		} catch (IOException e) {
			if (!stop) {
				logger.error("I/O Error: " + e, e);
			}
			stopService();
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
		return ((b1 & 0x7f) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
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
	 * Read PDU
	 */
	protected PDU readPDU() throws IOException {
		int length = readLength();
		if (length < 4 || length > PDU.MAX_PDU_SIZE) {
			throw new IOException("Bad PDU length: " + length);
		}
		byte body[];

		synchronized (readMonitor) {
			body = readBody(length - 4);
		}

		PDU pdu = new PDU(body);
		return pdu;
	}

	/**
	 * Writes PDU to client
	 */
	protected void writePDU(PDU pdu) throws IOException {
		byte body[] = pdu.getData();
		int length = body.length + 4;
		if (logger.isDebugEnabled()) logger.debug("Send PDU: " + pdu);
		synchronized (writeMonitor) {
            os.write((byte) ((length & 0xff000000) >> 24));
            os.write((byte) ((length & 0x00ff0000) >> 16));
            os.write((byte) ((length & 0x0000ff00) >> 8));
            os.write((byte) ((length & 0x000000ff)));
			os.write(body);
			os.flush();
		}
	}

	/**
	 * Callback function for processing PDU
	 *
	 * @param pdu
	 * @throws ProcessException
	 */
	protected abstract void processPDU(PDU pdu) throws ProcessException;
}
