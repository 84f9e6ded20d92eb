// Stand-in for the chemistry toolkit's beldetia.marvin.io.PositionedInputStream: file input that knows its position.
package beldetia.marvin.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class PositionedInputStream extends InputStream {

    /** Number of bytes consumed by the reader so far. */
    public abstract long getFilePointer();

    public abstract long length() throws IOException;
}
