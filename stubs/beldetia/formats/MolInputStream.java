// Stand-in for the chemistry toolkit's beldetia.formats.MolInputStream: an input stream with format, encoding and line reading.
package beldetia.formats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

public class MolInputStream extends InputStream {
    private final InputStream in;
    private final Charset encoding;
    private String path;

    /** @param encoding charset name, null or empty for none (lines are then decoded as UTF-8) */
    public MolInputStream(InputStream in, String fmt, String encoding) throws IOException {
        this.in = in;
        try {
            this.encoding = encoding == null || encoding.isEmpty() ? null : Charset.forName(encoding);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /** A stream of the file at the path, which {@link #getPath()} reports. */
    public MolInputStream(File file) throws IOException {
        this(new FileInputStream(file), null, null);
        path = file.getPath();
    }

    /** @return the next line without its line terminator, null at the end of the input */
    public String readLine() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') buf.write(c);
        if (c == -1 && buf.size() == 0) return null;
        byte[] b = buf.toByteArray();
        int n = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
        return new String(b, 0, n, encoding == null ? StandardCharsets.UTF_8 : encoding);
    }

    /** @return the encoding given to the constructor, null if none */
    public Charset getEncoding() {
        return encoding;
    }

    /** @return the path of the file read, null when not known */
    public String getPath() {
        return path != null ? path : in instanceof MolInputStream ? ((MolInputStream) in).getPath() : null;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
