package com.gallerex.whoisd.sptp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class PDU implements Serializable {
	private static final Category logger = Category.getInstance(PDU.class);
	public static final int MAX_PDU_SIZE = Integer.MAX_VALUE;
	int command = -1;
	private List segments;
	private byte data[] = new byte[0];

	/**
	 * Create empty PDU
	 */
	public PDU() {
		segments = new ArrayList();
	}

	/**
	 * Create PDU from data bytes
	 */
	public PDU(byte data[]) {
		setData(data);
	}

	/**
	 * Create PDU from command
	 *
	 * @param command
	 */
	public PDU(int command) {
		this();
		this.command = command;
	}

	/**
	 * Returns segment by number (numbers starts from 1)
	 *
	 * @param number
	 * @return
	 */
	public byte[] getSegment(int number) {
		return (byte[]) getSegments().get(number - 1);
	}

	/**
	 * Returns first byte from segment by number (numbers starts from 1)
	 *
	 * @param segment
	 * @return
	 */
	public byte getSegmentByte(int segment) {
		return getSegmentByte(segment, 0);
	}

	/**
	 * Returns byte from segment by number (numbers starts from 1)
	 *
	 * @param segment
	 * @return
	 */
	public byte getSegmentByte(int segment, int b) {
		byte data[] = (byte[]) getSegments().get(segment - 1);
		return data.length > b ? data[b] : -1;
	}

	/**
	 * Sets segment data by segment number
	 *
	 * @param pos
	 * @param segment
	 */
	public void setSegment(int pos, byte segment[]) {
		getSegments().set(pos - 1, segment);
		if (data.length > 0) {
			data = new byte[0];
		}
	}

	/**
	 * Add segment to PDU
	 */
	public void addSegment(byte segment[]) {
		getSegments().add(segment);
		if (data.length > 0) {
			data = new byte[0];
		}
	}

	/**
	 * Add segment to PDU as byte
	 */
	public void addSegment(byte value) {
		getSegments().add(new byte[]{value});
		if (data.length > 0) {
			data = new byte[0];
		}
	}

	/**
	 * Get count of PDU segments
	 */
	public int getSegmentsCount() {
		return getSegments().size();
	}

	/**
	 * Set PDU body data (parse it)
	 *
	 * @param data
	 */
	public void setData(byte data[]) {
		if (data == null) data = new byte[0];
		this.data = data;
		if (data.length < 2) return;
		command = ((data[0] & 0xff) << 8) | ((data[1]) & 0xff);
	}

	/**
	 * Parse segments from source data
	 *
	 * @throws ProcessException
	 */
	private synchronized void parseSegments() throws ProcessException {
		if (data.length < 2) {
			segments = new ArrayList();
			return;
		}
		segments = new ArrayList(15);
		for (int p = 2; p + 1 < data.length;) {
			int length = ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
			p += 2;
			if (p + length > data.length) {
				throw new ProcessException("Segment #" + (segments.size() + 2) + " length is out of PDU body");
			}
			byte segment[] = new byte[length];
			System.arraycopy(data, p, segment, 0, length);
			segments.add(segment);
			p += length;
		}
	}

	/**
	 * Get all PDU segments
	 */
	private List getSegments() {
		if (segments == null) {
			try {
				parseSegments();
			} catch (ProcessException e) {
				logger.error("Error while parsing PDU segments: " + e, e);
			}
		}
		return segments;
	}

	/**
	 * Gets PDU body
	 *
	 * @return
	 */
	public synchronized byte[] getData() {
		if (data.length == 0) {
			int length = 2; // command
			List segments = getSegments();
			for (int i = 0; i < segments.size(); i++) {
				byte segment[] = (byte[]) segments.get(i);
				length += segment.length + 2;
			}
			byte result[] = new byte[length];
			int p = 0;
			result[p++] = (byte) ((command & 0xff00) >> 8);
			result[p++] = (byte) ((command & 0xff));
			for (int i = 0; i < segments.size(); i++) {
				byte segment[] = (byte[]) segments.get(i);
				result[p++] = (byte) ((segment.length & 0xff00) >> 8);
				result[p++] = (byte) ((segment.length & 0xff));
				System.arraycopy(segment, 0, result, p, segment.length);
				p += segment.length;
			}
			data = result;
		}
		return data;
	}

	/**
	 * Returns PDU command ID
	 *
	 * @return
	 */
	public int getCommand() {
		return command;
	}

	/**
	 * Sets PDU command ID
	 */
	public void setCommand(int command) {
		this.command = command;
		// A body built before holds the old command: the segments are parsed, and it is built again.
		if (data.length > 0) {
			getSegments();
			data = new byte[0];
		}
	}

	/**
	 * Gets length of one PDU has bytes in all segments
	 *
	 * @return
	 */
	public int getLength() {
		int length = 0;
		List segments = getSegments();
		for (int i = 0; i < segments.size(); i++) {
			byte bytes[] = (byte[]) segments.get(i);
			length += bytes.length;
		}
		return length;
	}

	public String toString() {
		List segments = getSegments();
		StringBuffer result = new StringBuffer("Command: 0x" + Integer.toHexString(getCommand()) + ", Segments: \n");
		for (int i = 0; i < segments.size(); i++) {
			byte bytes[] = (byte[]) segments.get(i);
			result.append("\t" + (i + 1) + ": " + (bytes != null ? bytesDebugString(bytes) : "null"));
			if (i != segments.size() - 1) result.append("\n");
		}
		return result.toString();
	}

	public static String bytesDebugString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			String s = Integer.toHexString(b);
			sb.append("0x");
			if (s.length() < 3) sb.append(" ");
			sb.append(s);
			sb.append(" ");
		}
		return sb.toString();
	}
}
