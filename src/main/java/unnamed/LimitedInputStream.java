/*
 * Wraps a stream and stops it after a fixed number of bytes, by counting down remaining on each
 * read or skip and returning -1 once it hits zero.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
    public long remaining;
    public long markedRemaining = -1;

    public LimitedInputStream(InputStream in) {
        super(in);
        if (in == null) {
            // Throwing null raises a NullPointerException, so a null stream is rejected at once.
            throw null;
        }
        // The limit is 1024 * 1024 + 1 = 1048577 bytes.
        remaining = 1024 * 1024 + 1;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public synchronized void mark(int readLimit) {
        in.mark(readLimit);
        // The count is saved with the mark so reset can restore it; -1 means no mark has been set.
        markedRemaining = remaining;
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }

        int result = in.read();
        if (result != -1) {
            --remaining;
        }
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (!in.markSupported()) {
            throw new IOException("Mark not supported");
        }
        if (markedRemaining == -1) {
            throw new IOException("Mark not set");
        }

        in.reset();
        remaining = markedRemaining;
    }

    @Override
    public long skip(long n) throws IOException {
        n = Math.min(n, remaining);

        long result = in.skip(n);
        remaining -= result;
        return result;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (remaining == 0) {
            return -1;
        }

        // The request is cut to what is left: with 10 bytes remaining and byteCount 4096, at most
        // 10 bytes are asked for.
        int result = in.read(buffer, byteOffset, (int) Math.min(byteCount, remaining));
        if (result != -1) {
            remaining -= result;
        }
        return result;
    }
}
