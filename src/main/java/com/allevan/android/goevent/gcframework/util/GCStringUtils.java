/*
 * Reads a stream to its end into memory and decodes it as UTF-8.
 */
package com.allevan.android.goevent.gcframework.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String helpers.
 */
public class GCStringUtils {

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String fromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Decoding happens only once all bytes are buffered, so a multi-byte character split
		// between two reads still decodes correctly.
		return out.toString("UTF-8");
	}
}
