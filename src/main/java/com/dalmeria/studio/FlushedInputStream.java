/*
 * Wraps an InputStream so that skip keeps going until n bytes are skipped or the stream ends.
 */
package com.dalmeria.studio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip really skips the bytes asked for. A network stream may skip 0 bytes
 * before the end, which breaks BitmapFactory.decodeStream; here a byte is then read instead.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long step = in.skip(n - skipped);
			// Example: for n = 10, in.skip gives 4 and then 0, so one byte is read (5 skipped) and
			// the next skip of 5 ends the loop at 10; at end of stream read gives −1 and fewer
			// than n is returned.
			if (step == 0) {
				if (read() < 0) break;
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}
