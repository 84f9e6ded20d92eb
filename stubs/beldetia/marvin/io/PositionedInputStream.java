// Stand-in for the chemistry toolkit's beldetia.marvin.io.PositionedInputStream: file input that knows its position.
package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class PositionedInputStream extends InputStream {
    private final RandomAccessFile file;
    private final byte[] buf = new byte[8192];
    private int pos;
    private int limit;

    public PositionedInputStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    /** Number of bytes consumed by the reader so far. */
    public long getFilePointer() {
        try {
            return file.getFilePointer() - (limit - pos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public long length() throws IOException {
        return file.length();
    }

    private boolean fill() throws IOException {
        if (pos < limit) {
            return true;
        }
        int n = file.read(buf);
        pos = 0;
        limit = Math.max(n, 0);
        return n > 0;
    }

    @Override
    public int read() throws IOException {
        return fill() ? buf[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, limit - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long start = getFilePointer();
        long target = Math.min(start + n, file.length());
        file.seek(target);
        pos = limit = 0;
        return target - start;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, file.length() - getFilePointer());
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
