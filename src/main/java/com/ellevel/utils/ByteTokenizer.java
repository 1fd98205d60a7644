package com.ellevel.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Splits a byte array on a multi-byte delimiter, the byte analogue of java.util.StringTokenizer.
 * A token is the bytes before the next delimiter. The bytes after the last delimiter are not a
 * token for hasMoreTokens / countTokens (they are the unfinished record that getRemidner returns),
 * but the Enumeration view (hasMoreElements / nextElement) and nexToken still hand them out as the
 * last field, so "a;b" gives "a" and then "b".
 */
public class ByteTokenizer implements Enumeration<Object> {

	private final byte[] data;
	private final byte[] delimiter;
	private int position = 0;

	public ByteTokenizer(byte[] data, byte[] delimiter) {
		this.data = data == null ? new byte[0] : data;
		this.delimiter = delimiter;
	}

	/**
	 * True when the delimiter occurs anywhere in data.
	 */
	public static boolean hasTokens(byte[] data, byte[] delimiter) {
		return data != null && indexOf(data, delimiter, 0, data.length) > -1;
	}

	private static int indexOf(byte[] data, byte[] delimiter, int from, int to) {
		outer:
		for (int i = from; i <= to - delimiter.length; i++) {
			for (int j = 0; j < delimiter.length; j++) {
				if (data[i + j] != delimiter[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * True when a whole token (one closed by the delimiter) is left.
	 */
	public boolean hasMoreTokens() {
		return indexOf(data, delimiter, position, data.length) > -1;
	}

	public boolean hasNextToken() {
		return hasMoreTokens();
	}

	/**
	 * Returns the next token; when no delimiter is left, the remaining bytes. Throws
	 * NoSuchElementException when nothing is left.
	 */
	public byte[] nexToken() {
		int end = indexOf(data, delimiter, position, data.length);
		int next = end + delimiter.length;
		if (end < 0) {
			if (position >= data.length) {
				throw new NoSuchElementException();
			}
			end = data.length;
			next = data.length;
		}
		byte[] token = new byte[end - position];
		System.arraycopy(data, position, token, 0, token.length);
		position = next;
		return token;
	}

	/**
	 * With rest true, returns all bytes left, delimiters included.
	 */
	public byte[] nextToken(boolean rest) {
		if (!rest) {
			return nexToken();
		}
		byte[] token = getRemidner();
		position = data.length;
		return token;
	}

	/**
	 * Number of whole tokens left, without moving on.
	 */
	public int countTokens() {
		int count = 0;
		int from = position;
		int end;
		while ((end = indexOf(data, delimiter, from, data.length)) > -1) {
			count++;
			from = end + delimiter.length;
		}
		return count;
	}

	@Override
	public boolean hasMoreElements() {
		return position < data.length;
	}

	@Override
	public Object nextElement() {
		return nexToken();
	}

	public int getCurrentPosition() {
		return position;
	}

	public int getMaxPosition() {
		return data.length;
	}

	/**
	 * The bytes after the last token read.
	 */
	public byte[] getRemidner() {
		byte[] rest = new byte[data.length - position];
		System.arraycopy(data, position, rest, 0, rest.length);
		return rest;
	}
}
