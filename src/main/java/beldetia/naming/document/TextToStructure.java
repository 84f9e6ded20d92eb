/*
 * Turns a string into molecules. It encodes the string as UTF-8, wraps it as a "d2s"
 * MolInputStream, and collects every record D2S yields. The options string is parsed by
 * D2SRecordReader.
 */
package beldetia.naming.document;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.d2s.D2SRecordReader;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts {@link beldetia.struc.Molecule Molecules} from plain
 * text. The text is processed using {@link D2S} as plain text.
 */
 
public class TextToStructure {
	public static List<Molecule> extract(String text, String options) throws TimeoutException {
		List<Molecule> res = new ArrayList<Molecule>();
		@SuppressWarnings("resource")
		InputStream in = new ByteArrayInputStream(text.getBytes(IO.UTF8));
		try {
			try {
				
				in = new MolInputStream(in, "d2s", "UTF-8");
				D2S.Options opts = D2SRecordReader.parseOptions(options);
				// Forcing text/plain overrides any content type set in the options string.
				opts.contentType = "text/plain";
				D2S d2s = new D2S(in, opts);
				while (d2s.hasNext()) {
					res.add(d2s.next());
				}
			} finally {
				// The inner finally closes the stream even when a TimeoutException escapes, and
				// that exception is rethrown unchanged.
				in.close();
			}
		} catch (TimeoutException e) {
			throw e;
		} catch (IOException e) {
			// The input is in memory, so any IOException is wrapped as unchecked.
			throw new RuntimeException("IOException should not happen, the input is a String", e);
		}
		return res;
	}
}
