// Stand-in for the chemistry toolkit's beldetia.util.IO: byte and text file helpers.
package beldetia.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class IO {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private IO() {}

    /** Reads the stream to its end; the stream is not closed. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void writeBytes(byte[] data, File f) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** Reader that decodes by the byte order mark (UTF-8, UTF-16LE, UTF-16BE; none: UTF-8) and skips it. */
    public static Reader readerDetectingBOM(InputStream in) {
        return new BomReader(in);
    }

    public static BufferedWriter bufferedFileWriter(File f, Charset cs) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), cs));
    }

    /** Sniffs the BOM on first use, so that creating the reader does no I/O. */
    private static final class BomReader extends Reader {
        private final InputStream raw;
        private Reader delegate;

        BomReader(InputStream raw) {
            this.raw = raw;
        }

        private Reader delegate() throws IOException {
            if (delegate == null) {
                PushbackInputStream in = new PushbackInputStream(raw, 3);
                byte[] b = new byte[3];
                int n = 0;
                for (int r; n < 3 && (r = in.read(b, n, 3 - n)) != -1;) {
                    n += r;
                }
                Charset cs = UTF8;
                int skip = 0;
                if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
                    skip = 3;
                } else if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
                    cs = StandardCharsets.UTF_16BE;
                    skip = 2;
                } else if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
                    cs = StandardCharsets.UTF_16LE;
                    skip = 2;
                }
                if (n > skip) {
                    in.unread(b, skip, n - skip);
                }
                delegate = new InputStreamReader(in, cs);
            }
            return delegate;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            return delegate().read(cbuf, off, len);
        }

        @Override
        public void close() throws IOException {
            if (delegate != null) {
                delegate.close();
            } else {
                raw.close();
            }
        }
    }
}
