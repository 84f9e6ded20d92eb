package beldetia.naming.document;

import java.io.File;
import java.io.IOException;

/**
 * An optical character recognition engine.
 */
public interface OCR {
    /**
     * @return true if the engine can be run
     */
    boolean isAvailable();

    /**
     * @param image the image file to read
     * @return the text recognised in the image
     */
    String process(File image) throws IOException, InterruptedException;
}
