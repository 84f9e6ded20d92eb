/*
 * Lets Tika run OSRA on PNG, JPEG and TIFF images and emits any result as a single "sdf" element
 * of type "OSR". The input stream is not read. Instead the file path comes from the resource name
 * metadata, so the parser only works when that names a file on disk. It returns without output
 * when OSRA is switched off, unavailable or returns nothing, or when no name is set.
 */
package beldetia.naming.document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parser that runs OSRA on image files.
 */
public class OSRParser extends AbstractParser {

	private static final Set<MediaType> SUPPORTED_TYPES = new HashSet<MediaType>(Arrays.asList(
			MediaType.image("png"),
			MediaType.image("jpeg"),
			MediaType.image("tiff")));
	
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}

	public void parse(InputStream in, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {
		XHTMLContentHandler xmlHandler = new XHTMLContentHandler(handler, metadata);
		
		// The ParseContext must carry D2S.Options, which are dereferenced on the next line.
		D2S.Options options = context.get(D2S.Options.class);
		if (options.enableOSRA == D2S.Options.OnOffDefault.Off) {
			return;
		}
		if (!OSRA.isAvailable(options.enableOSRA == D2S.Options.OnOffDefault.On)) {
			return;
		}
		
		String path = metadata.get(Metadata.RESOURCE_NAME_KEY);
		if (path == null) {
			return;
		}
		// A trailing brace part is cut off, so "/tmp/img.png{3}" becomes "/tmp/img.png".
		if (path.endsWith("}")) { // strip the trailing {...} part of the name
			path = path.substring(0, path.lastIndexOf('{'));
		}
		
		File imageFile = new File(path);
		
		String sdf;
		try {
			sdf = OSRA.process(imageFile, options);
		} catch (InterruptedException e) {
			// Interruption stops the whole D2S run rather than this image only.
			throw new D2S.StopD2SException(e);
		}
		if (sdf == null) {
			return;
		}
		try {
			xmlHandler.startElement("sdf", "type", "OSR");
			xmlHandler.characters(sdf);
			xmlHandler.endElement("sdf");
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

}
