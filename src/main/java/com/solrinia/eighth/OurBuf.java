/*
 * Re-encodes a byte array from one named charset to another by decoding it to characters and then
 * encoding them. It returns null if a charset name is unknown or the conversion throws.
 */
package com.solrinia.eighth;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class OurBuf {
	static final String TAG = "8th:OurBuf";
	
	public OurBuf() {
		Log.i(TAG, "Creating OurBuf");
	}

	public byte[] convert(byte[] data, String from, String to) {
		Log.i(TAG, "convert start");
		byte[] out = null;
		try {
			Charset fromCharset = Charset.forName(from);

			Charset toCharset = Charset.forName(to);

			// Charset.decode and Charset.encode replace malformed or unmappable input instead of
			// throwing, so bad bytes still give output.
			ByteBuffer encoded = toCharset.encode(fromCharset.decode(ByteBuffer.wrap(data)));
			// Only the encoded bytes, not the rest of the encoder's backing array.
			out = Arrays.copyOf(encoded.array(), encoded.limit());
		} catch (Exception e) {
			Log.i(TAG, "convert exception " + e.toString());
		}
		Log.i(TAG, "convert done");
		return out;
	}
}
