package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.d2s.D2SRecordReader;
import beldetia.struc.Molecule;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.ToXMLContentHandler;
import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/** The rules the document jobs rest on. */
class DocumentRulesTest {

    /** Each word with its start offset and line, "|" for a sentence break. */
    private static String words(WordReader in) throws Exception {
        List<String> res = new ArrayList<>();
        for (String w; (w = in.readWord()) != null;) {
            res.add(w == WordReader.newSentenceMarker ? "|" : w + "@" + in.getWordStart() + ":" + in.getLine());
        }
        return String.join(" ", res);
    }

    @Test
    void wordPositionsCountRawCharacters() throws Exception {
        assertEquals("one@2:1 two@8:2 three@14:3", words(new WordReader(new StringReader(" one\u00A0\r\ntwo\t\f\nthree"))));
        // A tag is one space for the words but all its characters for the positions.
        assertEquals("a@1:1 bc@7:1 d@16:2", words(new HTMLWordReader(new StringReader("a<b x>bc</b\n>  d"))));
    }

    @Test
    void sentenceBreaks() throws Exception {
        assertEquals("a@1:1 | b@5:1 | c@12:1 | d@17:1 | e@29:1",
                words(new HTMLWordReader(new StringReader("a<P>b <br> c</p>d<p class=x>e"))));
        // End tags, tags with attributes and empty tags break as well; inline tags do not.
        assertEquals("a@1:1 | b@7:1 | c@18:2 d@24:2 | e@32:2",
                words(new HTMLWordReader(new StringReader("a<br/>b<DIV\nid=y>c<b x>d</div >e"))));
        // Plain text: a blank line ends a paragraph, the characters pass unchanged.
        ToXMLContentHandler xml = new ToXMLContentHandler();
        new D2STextParser().parse(DocumentJobsTest.utf8("a b\n \nc\n"), xml, new Metadata(), new ParseContext());
        assertTrue(xml.toString().contains("<p>a b\n \n</p>\n<p>c\n</p>"), xml.toString());
    }

    /** The extractor's tokens, hits marked with "*". */
    private static String tokens(Extractor x) {
        List<String> res = new ArrayList<>();
        for (Extractor.Token t : x.hits) {
            res.add(t.text + (t instanceof Extractor.Hit ? "*" : ""));
        }
        return String.join(" ", res);
    }

    @Test
    void extractorSeparators() throws Exception {
        // Strict structure formats split no word, but a trailing ';' still goes off as the separator:
        // the word is taken, then the ';' goes to name conversion, which stops at the licence check.
        for (boolean strict : new boolean[] {false, true}) {
            D2S.Options options = new D2S.Options();
            options.strictStructureFormats = strict;
            Extractor x = new Extractor(0, true, false, options);
            assertThrows(LicenseException.class, () -> x.putWord("CCOCC;", 1));
            assertEquals("CCOCC*", tokens(x));
        }
        // A part split off at an ideographic comma that is a common word is no hit.
        Extractor x = new Extractor(0, true, false, new D2S.Options());
        x.putWordSplit("the\u3001CCOCC", 1);
        Method rewrite = Extractor.class.getDeclaredMethod("rewriteSeparators");
        rewrite.setAccessible(true);
        assertEquals(true, rewrite.invoke(x));
        assertEquals("the CCOCC*", tokens(x));
        assertFalse(x.wouldConvert("the"));
    }

    @Test
    void heldBackTextIsPushedOnce() throws Exception {
        List<String> hits = new ArrayList<>();
        Metadata metadata = new Metadata();
        metadata.set("Content-Type", "text/plain");
        TikaParser parser = new TikaParser(null, metadata, new TikaParser.EventHandler() {
            public void foundHit(Molecule hit) { hits.add(hit.getProperty("text") + "@" + hit.properties().getObject("character")); }
            public void endOfDocument() {}
            public void abort(Throwable t) {}
        }, new D2S.Options());
        String first = "We found CCOCC", second = " all CCNCC";
        parser.characters(first.toCharArray(), 0, first.length());
        // The trailing CCOCC waits for the next chunk; the paragraph start pushes it.
        parser.startElement("", "p", "p", new AttributesImpl());
        parser.characters(second.toCharArray(), 0, second.length());
        parser.endDocument();
        assertEquals(List.of("CCOCC@10", "CCNCC@20"), hits);
    }

    @Test
    void optionParsing() {
        D2S.Options o = D2SRecordReader.parseOptions(" smiles=false,inchi,osra=off,ocr=on,confidence=0.5,"
                + "startPage=2,endPage=3,timeout=7,content-type=text/plain,inside=body,cas,filterOSR=false");
        assertFalse(o.enableSmiles);
        assertTrue(o.enableInChI);
        assertEquals(D2S.Options.OnOffDefault.Off, o.enableOSRA);
        assertEquals(D2S.Options.OnOffDefault.On, o.enableOCR);
        assertEquals(0.5, o.confidence);
        assertEquals(2, o.startPage);
        assertEquals(3, o.endPage);
        assertEquals(7, o.timeout);
        assertEquals("text/plain", o.contentType);
        assertEquals("body", o.getInsideTag());
        assertTrue(o.n2sOptions.casNumbers);
        assertFalse(o.filterOSR);
        assertEquals(0.3, D2SRecordReader.parseOptions(null).confidence);
        for (String bad : new String[] {"colour", "smiles=yes", "osra=maybe", "confidence", "timeout=x"}) {
            assertThrows(IllegalArgumentException.class, () -> D2SRecordReader.parseOptions(bad), bad);
        }
    }

    private static String record(String atom, String confidence) {
        return "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.0000    0.0000    0.0000 " + atom + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\nM  END\n>  <Confidence_Estimate>\n" + confidence + "\n\n$$$$\n";
    }

    /** The SMILES of the molecules kept from an sdf element. */
    private static List<String> sdf(boolean filterOSR) throws Exception {
        D2S.Options options = new D2S.Options();
        options.filterOSR = filterOSR;
        List<String> res = new ArrayList<>();
        TikaParser parser = new TikaParser(null, new Metadata(), new TikaParser.EventHandler() {
            public void foundHit(Molecule hit) {
                assertEquals("OSR", hit.getProperty("type"));
                res.add(hit.toFormat("smiles") + " " + hit.getProperty("confidence"));
            }
            public void endOfDocument() {}
            public void abort(Throwable t) {}
        }, options);
        AttributesImpl type = new AttributesImpl();
        type.addAttribute("", "type", "type", "CDATA", "OSR");
        String sdf = record("O", "0.9") + record("O", "0.1") + record("R", "0.9") + record("N", "x");
        parser.startElement("", "sdf", "sdf", type);
        parser.characters(sdf.toCharArray(), 0, sdf.length());
        parser.endElement("", "sdf", "sdf");
        return res;
    }

    @Test
    void confidenceAndRAtomsFilterSdfResults() throws Exception {
        assertEquals(List.of("CO 0.9"), sdf(true));
        assertEquals(List.of("CO 0.9", "C* 0.9"), sdf(false));
    }
}
