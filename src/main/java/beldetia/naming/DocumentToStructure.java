package beldetia.naming;

import beldetia.formats.MolImporter;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides static methods to convert free text into chemical structures,
 * for example to convert:<br>
 * "<code>The substrate is L-phenylalanine.</code>"<br>
 * into the chemical structure of L-Phenylalanine.
 * <p>Using the returned MolImporter, other data may be obtained:<br>
 * <code>m.getCharge()</code> can be used to get the charge.<br>
 * <code>m.getRecords()</code> can be used to obtain the properties of the compound, such as the index at which the structure was found.<br>
 * <code>beldetia.struc.PropertyContainer.AKA</code> (a.k.a. "also known as")
 * contains the original name if the structure was found in a look-up table.<br>
 * <code>beldetia.naming.PropertyKeys.RESIDUE_FORMULA</code>
 * may contain a long formula for long molecules or biopolymers.
 * <h2>Some implementation details</h2>
 * This class has an HTML parser, and the parser can often handle most typos in
 * the HTML. If the input does <i>not</i> look like HTML, it is not parsed
 * first, but is simply treated as plain text. This means that all HTML-specific
 * processing, such as interpreting number entities like "&amp;#945;" as "&#945;", 
 * can not be applied to such text.
 * @see #process(String)
 * @see #process(String, String)
 * @see beldetia.download.DownloadOptions
 */
public class DocumentToStructure {

    /** Plain text source. The text to read; value is the String itself. */
    final public static String SOURCE_TEXT = "text";

    //----------------------------------------------------------------------
    // Metadata for documents
    //----------------------------------------------------------------------
    /** 
     * Document related metadata string. 
     * (<code>"document"</code>) 
     * The document is automatically determined to be HTML, PDF, 
     * or plain text based on the first few characters of it.<br/>
     * Examples:<br/>
     * <ul>
     *   <li><code>document=html,http://www.example.example/</code></li>
     *   <li><code>document=pdf,c:\documents\zz.pdf</code></li>
     * </ul>
     * @see #SOURCE_TEXT
     */
    final public static String DOCUMENT = "document";
    
    /**
     * Document related metadata string. 
     * (<code>"page"</code>) 
     * At present, <code>DocumentToStructure</code> only reports the page
     * number for PDF.
     */
    final public static String PAGE = "page";
    
    /**
     * Document related metadata string. 
     * (<code>"character"</code>) 
     */
    final public static String CHARACTER = "character";
    
    /**
     * Document related metadata string. 
     * (<code>"byte"</code>) 
     * At present, the byte position in the source file is only supported 
     * for PDF.
     */
    final public static String BYTE = "byte";

    /**
     * Document related metadata string. 
     * (<code>"author"</code>) 
     * Authors may be named, using commas to separate them.<br/>
     * For example:<br/>
     * A string such as  
     *    <code>author=Alice Example, Bob Example</code><br/>
     * or a list such as:<br/>
     *    <code>{author=Alice Example, author=Bob Example}</code>
     */
    final public static String DOC_AUTHOR = "author";
    
    /**
     * Document related metadata string. 
     * (<code>"last author"</code>) 
     * For example: A string such as:<br/>
     *    <code>last author=Bob Example</code><br/>
     */
    final public static String DOC_LAST_AUTHOR = "last author";
    
    /**
     * Document related metadata string. 
     * (<code>"title"</code>) 
     * Examples:<br/>
     * <ul>
     *   <li><code>title=Big article</code></li>
     */
    final public static String DOC_TITLE = "title";
    
    /**
     * Document related metadata string. 
     * (<code>"creation date"</code>) 
     * Example:<br/>
     * <ul>
     *   <li><code>creation date=2007</code></li>
     */
    final public static String DOC_CREATION_DATE = "creation date";
    
    /**
     * Container for document related metadata.
     * @see #DOCUMENT
     */
    final public static String DOCUMENT_METADATA = "Metadata for the containing document";
    
    /**
     * Document related metadata string. 
     * (<code>"confidence"</code>) 
     */
    final public static String CONFIDENCE = "confidence";
    
    /**
     * Document related metadata string. 
     * (<code>"context"</code>) 
     */
    final public static String CONTEXT = "context";
    
    /**
     * Document related metadata string. 
     * (<code>"context index"</code>) 
     */
    final public static String CONTEXT_INDEX = "context index";
    
    /** For {@link Molecule#setProperty(String, String)} */
    final public static String TYPE = "type";
    final public static String TYPE_SYSTEMATIC = "systematic";
    final public static String TYPE_COMMON = "common";
    final public static String TYPE_GENERIC = "generic";
    final public static String TYPE_SMILES = "smiles";
    final public static String TYPE_INCHI = "InChI";
    final public static String TYPE_CAS = "CAS#";
    final public static String TYPE_ION = "ion";
    final public static String TYPE_PEPTIDE = "peptide";

    /** The source is ChemDraw binary */
    final public static String TYPE_CDX = "cdx";
    final public static String TYPE_MRV = "mrv";
    final public static String TYPE_SYMYX = "symyx";
    final public static String TYPE_OSR = "OSR";

    /**
     * Processes a text and converts it to a structure.
     * @see #process(String, String)
     * @return the {@link beldetia.formats.MolImporter MolImporter} representing the document
     */
    public static MolImporter process(String text) {
        return process(text, null);
    }

    /**
     * Processes a text and converts it to a structure.
     * @param text the text to process.
     * @param options the extractor options to use when processing the text. See {@link DownloadOptions}
     * @return the {@link beldetia.formats.MolImporter MolImporter} representing the document
     */
    public static MolImporter process(String text, String options) {
        // Text that does not start like HTML or XML gets content-type=text/plain put in front of
        // any caller options, so the HTML parser is skipped for it.
        InputStream in = new ByteArrayInputStream(text.getBytes(IO.UTF8));
        String format = "d2s";
        if (!looksLikeMarkup(text)) {
            if (options == null)
                options = "content-type=text/plain";
            else
                options = "content-type=text/plain," + options;
        }
        // The format string becomes "d2s", or "d2s:" followed by the options.
        if (options != null)
            format += ":" + options;
        try {
            // A ByteArrayInputStream does not fail to read, so any IOException here is rethrown
            // unchecked.
            return new MolImporter(in, format, IO.UTF8.name());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The check is case-sensitive and uses the first characters only. Leading whitespace, or a tag
     * such as "<body>", counts as plain text.
     */
    private static boolean looksLikeMarkup(String text) {
        if (!text.startsWith("<"))
            return false;
        if (text.startsWith("<?") || text.startsWith("<!"))
            return true;
        if (text.startsWith("<html") || text.startsWith("<HTML"))
            return true;
        return false;
    }
}
