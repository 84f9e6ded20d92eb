package beldetia.naming;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Base64;
import beldetia.naming.document.Extractor;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point that annotates or deannotates a tagged text file, writing the result next to the
 * input, and builds a visual HTML companion.
 */
public class SGMLAnnotator {
    private static final boolean check = false;
    private static final boolean generateHTML = true;
    static boolean HTMLize = false;

    public static void main(String[] args) throws IOException {
        new SGMLAnnotator().run(args);
    }

    boolean deannotate = false;
    String filename;
    BufferedWriter html;

    public void run(String[] args) throws IOException {
        filename = args[0];

        // The filename must contain a dot, otherwise lastIndexOf returns -1 and substring throws;
        // "doc.sgml" gives basename "doc" and extension "sgml".
        String basename = filename.substring(0, filename.lastIndexOf('.'));
        String extension = filename.substring(filename.lastIndexOf('.') + 1);

        if (generateHTML) {
            // HTML input is copied through as-is, while any other text is wrapped in a minimal
            // UTF-8 HTML page whose closing tags are appended at the end of run.
            if (extension.endsWith("html")) {
                html = IO.bufferedFileWriter(new File(basename + "_beldetia." + extension), IO.UTF8);
            } else {
                HTMLize = true;
                html = IO.bufferedFileWriter(new File(basename + "_beldetia.html"), IO.UTF8);
                html.append("<html><head><META http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
                html.append("<title>").append(filename).append("</title></head><body>");
            }
        }

        // The second argument must be exactly "-d" to switch to deannotation; anything else
        // annotates.
        deannotate = args.length > 1 && args[1].equals("-d");

        try {
            String wholeText;
            try (BufferedReader input = reader(filename)) {
                wholeText = readAll(input);
            }
            // analyze runs on the whole text before either pass, so subclasses can gather the state
            // that ignore consults later.
            analyze(wholeText);

            String annotatedText;
            if (deannotate) {
                annotatedText = deannotate(wholeText);
            } else {
                annotatedText = annotate(wholeText);
            }

            // The annotated copy is written in the charset the input was read with.
            BufferedWriter out = IO.bufferedFileWriter(new File(basename + "_annot." + extension), charset());
            out.append(annotatedText);
            out.close();
        } finally {
            if (html != null) {
                if (HTMLize) {
                    html.append("\n</body>\n</html>\n");
                }
                html.close();
            }
        }
    }

    /**
     * Subclasses of SGMLAnnotator implement {@link #analyze}
     * method to determine the strategy of deannotation/annotation.<p>
     * All state information requred by the strategy should be stored in the SGMLAnalyzer instance.
     * The subclass may override {@link #ignore} method to cherry-pick the hits found in
     * {@code analyze} method to ignore in both deannotation and (re)annotation tasks.
     * @param sourceText The entire source text
     */
    protected void analyze(String sourceText) {
        // do nothing - implementors should override this method
    }

    /**
     * Removes every getTagName element but keeps its inner text, then requires each freed name to
     * parse as a structure, so false positives surface as a RuntimeException carrying the name.
     */
    public String deannotate(String wholeText) {
        StringBuilder res = new StringBuilder(10000);
        String openTag = "<" + getTagName();
        String closeTag = "</" + getTagName() + ">";
        int pos = 0;
        int hit;
        while ((hit = wholeText.indexOf(openTag, pos)) != -1) {
            res.append(wholeText.substring(pos, hit));
            pos = hit + openTag.length();
            // Skips attributes up to the '>' that ends the opening tag; an unterminated tag runs
            // past the end and throws.
            while (wholeText.charAt(pos) != '>') {
                pos++;
            }
            pos++;
            // Assumes every opening tag has a matching close tag; if it is absent, end is -1 and
            // substring throws.
            int end = wholeText.indexOf(closeTag, pos);
            String name = wholeText.substring(pos, end);
            res.append(name);

            // test if name can be read as editable molecule
            name = removeTags(Standardize.decodeHTML(name));
            name = name.replace("\n", "");
            try {
                MolImporter.importMol(name, "name:ocr");
            } catch (MolFormatException ignored) {
                // recognizing extra word endings is desired.
                // we should only report recognizer mistakes.
                name = Extractor.trimWord(name);
                // A single trailing "s" is dropped, so a plural such as "benzenes" is retried as
                // "benzene".
                if (name.endsWith("s")) {
                    name = name.substring(0, name.length() - 1);
                }
                try {
                    MolImporter.importMol(name, "name:ocr");
                } catch (MolFormatException e) {
                    // pass false positives out to report recognizer mistakes.
                    throw new RuntimeException(name, e);
                }
            }

            pos = end + closeTag.length();
        }
        res.append(wholeText.substring(pos));
        return res.toString();
    }

    /**
     * Replaces each markup tag with one space so the words on either side stay apart; "a<b>c"
     * becomes "a c".
     */
    private String removeTags(String text) {
        StringBuilder res = new StringBuilder();
        String openTag = "<";
        int pos = 0;
        int hit;
        while ((hit = text.indexOf(openTag, pos)) != -1) {
            res.append(text.substring(pos, hit));
            pos = hit + openTag.length();
            while (text.charAt(pos) != '>') {
                pos++;
            }
            pos++;
            res.append(' ');
        }
        res.append(text.substring(pos));
        return res.toString();
    }

    public String annotate(String wholeText) {
        Reader input = new StringReader(wholeText);
        DocumentExtractor extractor = new DocumentExtractor(input);
        configure(extractor);
        try {
            extractor.processHTML();
            List<DocumentExtractor.Hit> hits = extractor.getHits();
            return annotate(wholeText, hits);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subclasses implementing an annotation scheme can customize the {@code DocumentExtractor}
     * settings befor running it
     *
     * @param extractor the extractor to configure
     */
    public void configure(DocumentExtractor extractor) {
        // do nothing
    }

    /**
     * Subclasses implementing an annotation scheme may ignore false positive hits to achieve a fixpoint of
     * consecutive deannotate/annotate cycles.
     * @param hit the hit to check
     * @return {@code true} if the hit should not be annotated
     */
    public boolean ignore(DocumentExtractor.Hit hit) {
        return false;
    }

    /**
     * Hits must arrive in ascending position order without overlap, because done only moves
     * forward and each hit cuts the text from done.
     */
    private String annotate(String sourceText, List<DocumentExtractor.Hit> hits) throws IOException {
        StringBuilder out = new StringBuilder(10000);
        int done = 0;
        for (DocumentExtractor.Hit hit : hits) {
            if (ignore(hit)) {
                continue;
            }
            // Hit positions are 1-based, so one is subtracted to get a string index.
            int pos = hit.position - 1;
            String name = sourceText.substring(pos, pos + hit.text.length());
            // A leading "&hyphen;" entity stays outside the annotation, so the tag starts after
            // it.
            if (name.startsWith("&hyphen;")) {
                int skip = "&hyphen;".length();
                pos += skip;
                name = name.substring(skip);
            }
            // When the name closes an italic tag opened just before it, the opening tag is pulled
            // inside the annotation to keep the markup balanced.
            if (sourceText.substring(done, pos).endsWith("<I>")) {
                int close = name.indexOf("</I>");
                if (close != -1) {
                    int open = name.indexOf("<I>");
                    if (open == -1 || open > close) {
                        pos -= "<I>".length();
                        name = "<I>" + name;
                    }
                }
            }
            if (sourceText.substring(done, pos).endsWith("<i>")) {
                int close = name.indexOf("</i>");
                if (close != -1) {
                    int open = name.indexOf("<i>");
                    if (open == -1 || open > close) {
                        pos -= "<i>".length();
                        name = "<i>" + name;
                    }
                }
            }
            // Hits that would still close a tag they did not open are left unannotated, since
            // wrapping them would produce crossed markup.
            if (closeUnopenedTag(name)) {
                continue;
            }
            outputPlain(out, sourceText.substring(done, pos));
            String annotated = annotate(hit, name);
            out.append(annotated);
            if (html != null) {
                html.append(annotateHTML(hit, name));
            }

            addHit(hit);

            // done moves past the annotated text, including any pulled-in "<I>" prefix.
            done = pos + name.length();
        }
        outputPlain(out, sourceText.substring(done));

        return out.toString();
    }

    /**
     * Reports whether a closing tag in name does not match the most recent opening tag; only the
     * last opened tag is tracked, not a full stack.
     */
    private boolean closeUnopenedTag(String name) {
        String lastTag = null;
        int pos = 0;
        for (;;) {
            pos = name.indexOf('<', pos);
            if (pos == -1) {
                return false;
            }
            // A '<' as the last character would make charAt throw.
            boolean closing = name.charAt(pos + 1) == '/';
            if (closing) {
                pos++;
            }
            int end = pos;
            char c;
            do {
                end++;
                c = name.charAt(end);
            } while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
            String tag = name.substring(pos + 1, end);
            pos = end;
            if (closing) {

                if (!tag.equals(lastTag)) {
                    return true;
                }
            } else {
                lastTag = tag;
            }
        }
    }

    private void outputPlain(StringBuilder out, String text) throws IOException {
        out.append(text);
        if (html != null) {
            html.append(text);
        }
    }

    static final String lineSeparator = System.getProperty("line.separator");

    static final DecimalFormat massFormat = new DecimalFormat("#.###");

    private String standardize(String name) {
        name = Standardize.get(name);
        name = Standardize.normalize(name);
        return name;
    }

    /**
     * Subclasses that want to output custom properties, should override this method.
     * @param m Molecule to add the properties to
     */
    void addProperties(Molecule m) {
    }

    /**
     * Called for each hit that gets annotated.
     * @param hit the annotated hit
     */
    protected void addHit(DocumentExtractor.Hit hit) {
        // do nothing
    }

    /**
     * Subclasses that need to reidentify localized phrases across texts may override this method.
     *
     * It should return a &quote;normalized&quote; representation of the molecule, that when compared as string,
     * allows identification of equist structures.
     *
     * @param m the molecule
     * @return The normalized key to compare for eqiality, or {@code null} if the molecule shouldn't be reidentified
     */
    String getKey(Molecule m) {
        return null;
    }

    /**
     * Builds the opening tag with optional attributes from getAttributes, then the original text
     * and the close tag.
     */
    private String annotate(DocumentExtractor.Hit hit, String originalText) {
        String res = "<" + getTagName();
        String attr = getAttributes(hit);
        if (attr != null) {
            res += " " + attr;
        }
        res += ">" + originalText + "</" + getTagName() + ">";
        return res;
    }

    /**
     * Renders the hit as an inline table with a PNG depiction above the decoded text; if the image
     * fails, a comment is written in its place so the output continues.
     */
    private String annotateHTML(DocumentExtractor.Hit hit, String originalText) {
        StringBuilder res = new StringBuilder();

        res.append("<table style='display:inline-table'><tr><td>");

        try {
            byte[] imageData = MolExporter.exportToBinFormat(hit.structure, "png");
            String base64 = Base64.encodeToString(imageData);
            res.append("<img src='data:image/png;base64,").append(base64).append("' />");
        } catch (IOException e) {
            log.log(Level.WARNING, "Failure when generating image for " + hit.structure.getName(), e);
            res.append("<!-- Failure when generating image for " + hit.structure.getName() + ": " + e + "-->");
        }

        res.append("</td></tr><tr><td align='center'>");

        res.append(Standardize.decodeHTML(originalText));

        res.append("</td></tr></table>");

        return res.toString();
    }

    protected String getTagName() {
        return "chemical-structure";
    }

    /**
     * @return Custom attribute string to include into
     *  the tag<br>
     * Example:\
     * <code><i>&lt;chemical-structure <b>ID_TAG</b>&gt;</i>sodium<br>...<i>&lt;/chemical-structure&gt;</i></code>
     */
    protected String getAttributes(DocumentExtractor.Hit hit) {
        return null;
    }

    private static Charset charset() {
        Charset charset = Charset.defaultCharset();
        // A pure ASCII default would corrupt non-ASCII input, so UTF-8 is used instead.
        if (charset.name().equals("US-ASCII")) {
            charset = Charset.forName("UTF-8"); // override it
        }
        return charset;
    }

    private static BufferedReader reader(String filename) throws FileNotFoundException {
        return new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(filename),
                        charset()
                ));
    }

    /**
     * Every line, including the last, ends with '\n' whatever the original line endings were.
     */
    private static String readAll(BufferedReader input) throws IOException {
        StringBuilder res = new StringBuilder(10000);
        String line;
        while ((line = input.readLine()) != null) {
            res.append(line).append('\n');
        }
        return res.toString();
    }

    private static final Logger log = LoggingUtil.getLogger(SGMLAnnotator.class);
}
