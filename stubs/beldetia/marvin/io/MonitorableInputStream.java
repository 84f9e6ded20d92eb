// Stand-in for the chemistry toolkit's beldetia.marvin.io.MonitorableInputStream: counts bytes read, for progress.
package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MonitorableInputStream extends FilterInputStream {
    private final long size;
    private long position;

    /** {@code totalSize}: the expected total number of bytes (reported by getSize). */
    public MonitorableInputStream(InputStream in, int totalSize) {
        super(in);
        this.size = totalSize;
    }

    /** Bytes read or skipped so far. */
    public long getPosition() {
        return position;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        if (c != -1) {
            position++;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = in.skip(n);
        position += Math.max(k, 0);
        return k;
    }
}
