/*
 * Finds chemical names and structure strings in plain text and converts them to molecules. Text is
 * broken at whitespace and, unless strictStructureFormats is set, at ';', '/' and the middle dot.
 * The words queue up in words, with their offsets (or -1) in values. Once the queue reaches
 * windowLength, process tries ever-longer runs of words from its front and records the longest run
 * that converts as a Hit; otherwise it tries to split the first word at commas, hyphens or
 * brackets before dropping it as a non-hit. Conversion runs through importName, which handles
 * plurals, InChI, a SMILES heuristic, OCR correction and the N2S parser, whose exceptions report
 * how far parsing got so process knows when to stop extending a run. Results collect in hits, and
 * callers must end with processAll to flush the queue, as extract does.
 */
package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.recognizer.SMILESRecognizer;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.OcrCorrector;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Extractor finds chemical names and structures in a simplish way
 * basically, it runs the name through an importer one word at the time
 */
public class Extractor {

    /**
     * Stores the settings as given; options is kept by reference, so the accept* setters below
     * also change the caller's D2S.Options object. wantNonHits decides whether unconverted words
     * are added to hits, and correctOCRerrors turns on the OCR correction passes in
     * importRawNameNoTimeout.
     */
    public Extractor(int timeout, boolean wantNonHits, boolean correctOCRerrors, D2S.Options options) {
        this.timeout = timeout;
        this.wantNonHits = wantNonHits;
        this.correctOCRerrors = correctOCRerrors;
        this.options = options;
    }

    /**
     * Static, so it counts the N2S name imports made by every Extractor instance together.
     */
    static int calls = 0;
    int timeout;
    public D2S.Options options;
    boolean wantNonHits;
    /**
     * True while putWord queues a separator and the pieces after it; a Token takes the flag's
     * value at the moment process creates it, not when its word was queued.
     */
    boolean nonSeparatedToken = false;
    boolean correctOCRerrors;

    /**
     * Counts lines over every extract call on this instance; only used for the debug progress
     * message.
     */
    int lineNumber = 0;
    /**
     * Hits and, when wantNonHits is set, non-hit Tokens, appended in the order process settles
     * them; nothing here clears it.
     */
    public ArrayList<Token> hits = new ArrayList<>();

    /**
     * Overwritten from the N2S parser state after every name import, so windowLength can change
     * from one process call to the next.
     */
    private boolean optimizePrefixes = true;

    /**
     * Queue size at which putWordSplit runs a process step. Without prefix optimization, process
     * does not stop at the first failed candidate, and the window of 3 bounds how many longer
     * candidates it then tries.
     */
    private int windowLength() {
        return optimizePrefixes ? 15 : 3;
    }
    /**
     * Queue of words waiting to be matched; values holds the matching entry at the same index, so
     * every add or remove must touch both lists together.
     */
    private LinkedList<String> words = new LinkedList<>();
    /**
     * The value given to putWord for each word: a character offset, or -1 when offsets are
     * unknown. process casts entries to Number when joining words and the rewrite methods cast the
     * first one to Integer, so values reaching those paths must be numeric.
     */
    private LinkedList<Object> values = new LinkedList<>();

    /**
     * Includes the no-break space U+00A0, which StringTokenizer's default delimiter set lacks.
     */
    private static final String delims = " \t\n\r\f\u00A0";

    /**
     * The queue is not flushed at line ends, so a name can run across a line break; only the final
     * processAll drains what is left.
     */
    public void extract(Reader r) throws IOException {
        BufferedReader in = new BufferedReader(r);
        String line;
        while ((line = in.readLine()) != null) {
            lineNumber++;
            if (lineNumber % 100 == 0)
                dbg(lineNumber + " lines processed");
            putChunk(line);
        }
        processAll();
    }

    /**
     * Every word gets the value -1, so process joins queued words with single spaces instead of
     * padding them to offsets.
     */
    public void putChunk(String chunk) {
        StringTokenizer st = new StringTokenizer(chunk, delims);
        while (st.hasMoreElements()) {
            String word = st.nextToken();
            putWord(word, -1);
        }
    }

    public static boolean isWhitespace(char c) {
        return delims.indexOf(c) != -1;
    }

    /**
     * The tokenizer also returns delimiters, so each whitespace character adds one to position and
     * each word adds its length, giving every word its start offset; for example "  NaCl water"
     * from 0 queues NaCl at 2 and water at 7.
     */
    void putChunk(String chunk, int position) {
        StringTokenizer st = new StringTokenizer(chunk, delims, true);
        while (st.hasMoreElements()) {
            String word = st.nextToken();
            if (word.length() == 1 && isWhitespace(word.charAt(0))) {
                position++;
                continue;
            }
            putWord(word, position);
            position += word.length();
        }
    }

    private static Pattern wordSplitter = Pattern.compile("[;/\u00B7]");

    public void putWord(String word, Object value) {
        // Words holding '&' (HTML entities end in ';') or starting with "InChI=" skip splitting,
        // so their ';' and '/' stay inside the word.
        if (word.indexOf('&') != -1 || word.startsWith("InChI=")) {
            putWordSplit(word, value);
            return;
        }
        boolean endsWithSemicolon = false;
        if (word.endsWith(";")) {
            endsWithSemicolon = true;
            // String.split drops trailing empty strings, so the added '.' keeps a last piece and
            // the loop still reaches the ';' separator before it; that '.' piece is never queued.
            // Example: "abc;" becomes "abc;." and splits into "abc" and ".".
            word = word + ".";
        }
        String[] words;
        if (options.strictStructureFormats) {
            // Not split, except for the trailing ';', which is still emitted as the separator.
            words = endsWithSemicolon ? new String[]{word.substring(0, word.length() - 2), "."} : new String[]{word};
        } else
            words = wordSplitter.split(word);
        int posSeparator = -1;
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                // Flushing first settles everything queued so far, so no name spans a ';', '/' or
                // middle dot.
                processAll();
                nonSeparatedToken = true;
                // Moves an offset past the previous piece to the separator, then one further to
                // the next piece: "a/b" at 10 queues "a" at 10, "/" at 11 and "b" at 12.
                if (value instanceof Integer)
                    value = ((Integer) value) + words[i - 1].length();
                // posSeparator is the separator's index within the whole word.
                putWordSplit(word.charAt(posSeparator) + "", value);
                if (value instanceof Integer)
                    value = ((Integer) value) + 1;
            }
            if (i == words.length - 1 && endsWithSemicolon)
                break;
            putWordSplit(words[i], value);
            // Starting from -1, adding each piece length plus one for its separator lands on the
            // separator that follows piece i.
            posSeparator += words[i].length() + 1;
        }
        nonSeparatedToken = false;
    }

    void putWordSplit(String word, Object value) {
        word = trimControlChars(word);
        // Empty pieces, such as the one split yields before a leading separator, are dropped here
        // along with their value.
        if (word.length() == 0) return;

        // A lone ';' is flushed before and after being queued, so it is processed on its own and
        // never joins a neighbouring word.
        if (";".equals(word))
            processAll();
        words.addLast(word);
        values.addLast(value);
        if (words.size() >= windowLength())
            process();
        if (";".equals(word))
            processAll();
    }

    /**
     * Scans from the end and cuts only trailing control characters; a word made only of them
     * becomes "".
     */
    private String trimControlChars(String word) {
        int i = word.length();
        while (--i >= 0)
            if (Character.getType(word.charAt(i)) != Character.CONTROL)
                return word.substring(0, i + 1);
        return "";
    }


    public void processAll() {
        process(0);
    }

    /**
     * Runs process steps until at most window words remain; processAll passes 0 to drain the
     * queue.
     */
    void process(int window) {
        while (words.size() > window)
            process();
    }

    void addNonHit(String word) {
        // Unconverted words are only recorded when wantNonHits was set at construction.
        if (!wantNonHits) return;
        hits.add(new Token(word, nonSeparatedToken));
    }

    private boolean ignoreNext = false;

    void addHit(String word, String name, Molecule m, Object value) {
        if (dbg) dbg("Hit: " + word + " @@ " + name + " -> " + Util.getDictionarySmiles(m));
        hits.add(new Hit(word, nonSeparatedToken, name, m, value));
    }

    /** Util for process method */
    String bestPrefixParsed = "";
    /**
     * During one process call, bestPrefixParsed is the longest text the parser got through for any
     * candidate, and lastPrefixParsed is the longest for the latest import only; prefixParsed
     * raises the latter and process resets it to null before each import.
     */
    String lastPrefixParsed = "";

    /**
     * Settles the first queued word. Candidates are built by joining words 0..i, each is imported,
     * and the longest one that converts becomes a Hit that consumes words 0..bestI. If none
     * converts, the first word is offered to the separator and bracket rewrites and is otherwise
     * dropped as a non-hit. Every call removes at least one word, though rewriteColon may first
     * have split one word into three.
     */
    void process() {
        if (skipPathological()) return;

        String bestWord = null;
        int bestI = -1;
        Molecule bestM = null;
        String word = null;
        StringBuilder sourceText = null;
        boolean noSpace = false;
        bestPrefixParsed = "";

        for (int i = 0; i < words.size(); i++) {
            // Set after a dropped "cyclic": this call stops at once, so the following word cannot
            // start a name and goes straight to the rewrites or the non-hit path.
            if (ignoreNext) {
                ignoreNext = false;
                break;
            }
            String lastWord = words.get(i);
            // "all" ends the candidate; a best hit found before it is still kept.
            if ("all".equals(lastWord))
                break;
            if (lastWord.startsWith("reductase")) {
                // enzyme names are not chemicals, so drop the whole candidate
                bestWord = null;
                break;
            }
            // The decoded form is what gets imported, while sourceText keeps the raw words so a
            // hit's text matches the input.
            String decodedLastWord = Standardize.decodeHTML(lastWord);
            if (word == null) {
                sourceText = new StringBuilder(lastWord);
                word = decodedLastWord;
            } else {
                int startPos = ((Number) values.get(0)).intValue();
                int curPos = ((Number) values.get(i)).intValue();
                // Without offsets, words are joined by one space, or by none right after a
                // trailing '-' was cut.
                if (startPos == -1) {
                    if (!noSpace)
                        sourceText.append(' ');
                } else {
                    // Pads sourceText to the word's offset from the first word, keeping the
                    // original spacing: "sodium" at 5 and "chloride" at 13 give "sodium  chloride"
                    // with two spaces, while word gets one.
                    int desiredLength = curPos - startPos;
                    while (sourceText.length() < desiredLength)
                        sourceText.append(' ');
                }
                sourceText.append(lastWord);
                word += (noSpace? "":" ") + decodedLastWord;
            }
            noSpace = false;

            String trimmed = trimWord(word);
            if (trimmed.startsWith("- ")) // otherwise we get a false hit, e.g. Potassium dichromate and litmus
                break;

            // Cleared so that prefixParsed records only what this import reaches.
            lastPrefixParsed = null;
            Molecule m = importName(trimmed);
            if (dbg)
                debugResult(trimmed, m);

            // A common-language word discards the whole candidate, including any best already
            // found for a shorter run.
            if (m == commonWord) {
                bestWord = null; // abort
                break;
            }

            // Parser progress steers the search. If this import got exactly as far as the best one
            // so far, the added word brought nothing and the loop stops. If it got further, the
            // new length is recorded, and a failed import keeps extending instead of reaching the
            // null handling below.
            if (lastPrefixParsed != null) {
                if (!lastPrefixParsed.isEmpty() && lastPrefixParsed.equals(bestPrefixParsed))
                    break;
                if (lastPrefixParsed.length() > bestPrefixParsed.length()) {
                    bestPrefixParsed = lastPrefixParsed;
                    if (failed(m))
                        continue;
                }
            }

            if (m == null) {
                // When the first word holds an inner colon, it is split into three words and the
                // whole search restarts from index 0; after the split the first word has no colon,
                // so this happens only once for it.
                if (rewriteColon()) {
                    word = null;
                    sourceText = null;
                    i = -1;
                } else if (word.endsWith("-")) {
                    word = word.substring(0, word.length() - 1);
                    noSpace = true;
                } else if (optimizePrefixes && !lastWord.equals("l"))
                    break;
            } else if (m == splitName) {
                word = word.substring(0, word.length() - 1);
                noSpace = true;
            } else {
                // Kept as best, but the loop goes on, so a longer converting run replaces it.
                bestWord = sourceText.toString();
                bestI = i;
                bestM = m;
                // A converting candidate ending in ';' ends the search, and the ';' is kept out of
                // the hit text.
                if (trimmed.endsWith(";")) { // abort
                    if (bestWord.endsWith(";")) {
                        bestWord = bestWord.substring(0, bestWord.length() - 1);
                    }
                    break;
                }
            }
        }
        if (bestWord == null) {
            // A successful rewrite has already consumed the first word and recorded its parts.
            if (rewriteSeparators())
                return;
            String previousWord = words.removeFirst();
            // Remembers "cyclic" so that the next call does not let the following word begin a
            // name.
            ignoreNext = previousWord.equals("cyclic");

            addNonHit(previousWord);
            values.removeFirst();
            if (bestPrefixParsed != "" && logger.isLoggable(Level.FINEST))
                logger.finest("Recognized name not converted: " + bestPrefixParsed);
        } else {
            int bestStart = 0;
            // A leading number, as in "2 aspirin", is tried away; if the text without it still
            // converts, that version is used and the hit's value comes from the second queued
            // word, where the name starts.
            String fixed = removeSuspiciousNumber(bestWord);
            if (fixed != null) {
                Molecule m = importName(trimWord(fixed));
                if (m != null) {
                    bestM = m;
                    bestWord = fixed;
                    bestStart = 1;
                }
            }

            addHit(bestWord, trimWord(bestWord), bestM, values.get(bestStart));
            // Removes every word the hit covered, 0 through bestI, keeping values aligned.
            for (int i = 0; i <= bestI; i++) {
                words.removeFirst();
                values.removeFirst();
            }
        }
    }

    /**
     * Returns the text after a leading run of digits, an optional single letter and one space, or
     * null: "12a benzene" gives "benzene", while "aspirin" gives null.
     */
    private String removeSuspiciousNumber(String bestWord) {
        int end = 0;
        while (isDigit(bestWord.charAt(end))) {
            end++;
            if (end == bestWord.length())
                return null;
        }
        if (end == 0)
            return null;
        if (Character.isLetter(bestWord.charAt(end)))
            end++;
        if (bestWord.charAt(end) != ' ')
            return null;
        return bestWord.substring(end + 1);
    }

    private boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private boolean skipPathological() {
        return skipListOfNumbers();
    }

    /**
     * More than three leading all-digit words are dropped without being reported as non-hits, so
     * "1 2 3 4 aspirin" leaves only "aspirin"; three or fewer are left for normal processing.
     */
    private boolean skipListOfNumbers() {
        int index = 0;
        while (index < words.size() && isNumber(words.get(index)))
            index++;
        if (index <= 3)
            return false;
        for (int i = 0; i < index; i++) {
            words.removeFirst();
            values.removeFirst();
        }
        return true;
    }

    /**
     * "" counts as a number, though putWordSplit never queues an empty word.
     */
    private boolean isNumber(String s) {
        int i = s.length();
        while (--i >= 0) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /** Splits the first word at a colon so that its parts can be tried separately. */
    private boolean rewriteColon() {
        String word = words.get(0);
        int colon = word.indexOf(':');
        // Needs the colon to be neither first nor last, so both parts are non-empty; "NaCl:water"
        // at offset 10 becomes "NaCl" at 10, ":" at 14 and "water" at 15.
        if (colon <= 0 || colon == word.length() - 1)
            return false;
        String first = word.substring(0, colon);
        String second = word.substring(colon + 1);
        words.set(0, first);
        words.add(1, ":");
        words.add(2, second);
        int pos = ((Integer) values.get(0));
        values.add(1, pos + first.length());
        values.add(2, pos + first.length() + 1);
        return true;
    }

    private static final Pattern separators = Pattern.compile("[-,]");
    /**
     * Sentinel results compared only by reference: splitName asks process to join the next word
     * without a space, and commonWord aborts a candidate. wouldConvert and rewriteSeparator treat
     * both as no conversion.
     */
    private static final Molecule splitName;
    private static final Molecule commonWord;
    static {
        Molecule uniqueMolecule = new Molecule();
        uniqueMolecule.add(new MolAtom(0));
        uniqueMolecule.add(new MolAtom(0));
        uniqueMolecule.add(new MolAtom(0));
        splitName = uniqueMolecule.cloneMolecule();
        commonWord = uniqueMolecule.cloneMolecule();
    }

    private boolean rewriteSeparators() {
        // Tried in order, and the first success wins. The ASCII comma and the hyphen accept only
        // non-systematic names or lowercase words, the ideographic comma U+3001 allows any
        // importable part, and brackets come last.
        return rewriteSeparator(',') || rewriteSeparator('\u3001', true) || rewriteSeparator('-') || rewriteBrackets();
    }

    /**
     * Only a word ending in ')' with a '(' somewhere qualifies. The text between the first '(' and
     * the final ')' must convert as a non-systematic name; on success the word is consumed, with
     * no non-hit recorded for the text outside.
     */
    private boolean rewriteBrackets() {
        String word = words.get(0);
        int len = word.length();
        if (word.charAt(len - 1) != ')')
            return false;
        int start = word.indexOf('(');
        if (start == -1)
            return false;
        String subWord = word.substring(start + 1, len - 1);
        Molecule m = convertNonSystematicName(subWord);
        if (m == null)
            return false;
        int pos = ((Integer) values.get(0));
        pos += start + 1;
        // The hit's value is the offset just past the '('.
        addHit(subWord, subWord, m, pos);
        words.removeFirst();
        values.removeFirst();
        return true;
    }

    private boolean rewriteSeparator(char separator) {
        return rewriteSeparator(separator, false);
    }

    /**
     * Splits the first queued word at the separator and records each converting part as a Hit at
     * its own offset. Parts before the first hit and failing parts after it become non-hits, and
     * the word is consumed only when some part converted.
     */
    private boolean rewriteSeparator(char separator, boolean allowSystematic) {
        String word = words.get(0);
        if (word.indexOf(separator) == -1)
            return false;
        String[] parts = TextUtils.split(word, separator);

        boolean hasHit = false;
        int pos = ((Integer) values.get(0));

        // want: aspirin,water => a hit
        if (!allowSystematic) {
            // Without allowSystematic, every part must be a non-systematic name or all lowercase
            // ASCII letters; otherwise the word is left alone for process.
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (isNonSystematicName(part))
                    continue;
                if (lowercaseWord(part))
                    continue;
                return false;
            }
        }
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Offsets use the untrimmed part lengths plus one for each separator: "aspirin,water"
            // at 0 puts "water" at 8.
            if (i > 0)
                pos += parts[i - 1].length() + 1;
            part = trimWord(part);
            Molecule m = allowSystematic ? importName(part) : convertNonSystematicName(part);
            if (m == null || m == commonWord || m == splitName) {
                if (hasHit)
                    addNonHit(part);
            } else {
                if (!hasHit) {
                    for (int j = 0; j < i; j++) {
                        addNonHit(parts[j]);
                    }
                    hasHit = true;
                }
                m.setName(part);
                addHit(part, part, m, pos);
            }
        }
        if (hasHit) {
            words.remove(0);
            values.remove(0);
            return true;
        }
        // No part converted, so nothing was recorded and process falls back to dropping the word.
        return false;
    }

    private boolean isNonSystematicName(String name) {
        return convertNonSystematicName(name) != null;
    }

    /**
     * Empty or common-language names give null. systematic is switched off on the clone, not on
     * the shared n2sOptions, and parse errors also give null.
     */
    private Molecule convertNonSystematicName(String name) {
        if (name.length() == 0)
            return null;
        if (isCommonLanguageWord(name, false))
            return null;
        Options options = this.options.n2sOptions.clone();
        options.systematic = Boolean.FALSE;
        try {
            return N2S.importName(name, options, "");
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Also true for "", which rewriteSeparator then accepts in its check.
     */
    private boolean lowercaseWord(String word) {
        int i = word.length();
        while (--i >= 0) {
            char c = word.charAt(i);
            if (c < 'a' || c > 'z')
                return false;
        }
        return true;
    }

    /**
     * Debug line with the result (SMILES, or a marker for null and splitName) and the current
     * prefix values.
     */
    void debugResult(String name, Molecule m) {
        String res;
        if (m == null)
            res = "[NULL]";
        else if (m == splitName)
            res = "[SPLIT]";
        else
            res = Util.getDictionarySmiles(m);
        res = res + " Best prefix parsed: '" + bestPrefixParsed + "'\tLast Prefix parsed: '" + lastPrefixParsed + "'";
        dbg(name + " -> " + res);
    }

    public boolean wouldConvert(String name) {
        Molecule m = importName(name);
        return m != null && m != splitName && m != commonWord;
    }

    /**
     * If the name fails and ends in 's', one 's' is removed and the import retried, unless the
     * name is a common word, ends in "leads" or "oxides", or the shortened name still ends in 's'.
     * So "aspirins" is retried as "aspirin", while "glass" is not retried.
     */
    Molecule importName(String name) {
        Molecule res = importRawName(name);
        if (acceptPlurals && res == null && name.length() > 0 && name.charAt(name.length() - 1) == 's'
                && !isCommonLanguageWord(name, false)
                && !doNotRemoveS(name)) {
            name = name.substring(0, name.length() - 1); // allow plurals
            if (!name.endsWith("s")) // a double s is not a plural ending
                res = importRawName(name);
        }
        return res;
    }

    private boolean doNotRemoveS(String name) {
        //palladium leads -> palladium lead
        if (name.endsWith("leads"))
            return true;
        if (name.endsWith("oxides"))
            return true;
        return  false;
    }

    /**
     * These setters write into the options object shared with the caller and take effect on the
     * next import.
     */
    public void acceptElements(boolean on) {
        options.n2sOptions.convertElements = Options.OnOffDefault.create(on);
    }

    public void acceptIons(boolean on) {
        options.n2sOptions.convertIons = on;
    }

    public void acceptGenericNames(boolean on) {
        options.enableVernacular = on;
    }

    private boolean acceptPlurals = true;

    public void acceptPlurals(boolean on) {
        acceptPlurals = on;
    }

    /**
     * Tries InChI when enabled, then a SMILES string if recognizeSmiles accepts it, each tagged
     * with a "type" property; a format error returns null without trying name parsing. Otherwise
     * the name goes to the parser, with OCR correction before the first try and two further
     * correction stages only while the result is still null, each stage working on the previous
     * stage's corrected text.
     */
    final Molecule importRawNameNoTimeout(String name) {
        try {
            if (options.enableInChI && name.startsWith("InChI=")) {
                Molecule res = MolImporter.importMol(name, "inchi");
                if (res != null) {
                    res.setName(name);
                    res.properties().setString("type", "InChI");
                }
                return res;
            } else if (recognizeSmiles(name)) {
                Molecule res = MolImporter.importMol(name, "smiles");
                if (res != null) {
                    res.setName(name);
                    res.properties().setString("type", "smiles");
                }
                return res;
            }
        } catch (MolFormatException e) {
            return null;
        }

        if (this.correctOCRerrors) {
            String correctedName = OcrCorrector.correctOCRerrors(name);
            if (!name.equals(correctedName))
                dbg("\tCorrected name pass 1: " + correctedName);
            name = correctedName;
        }

        Molecule res = importRawNameNoTimeoutNoCorrect(name);

        if (failed(res) && this.correctOCRerrors) {
            String correctedName = OcrCorrector.correctOCRerrorsStage2(name);
            if (!name.equals(correctedName)) {
                dbg("\tCorrected name pass 2: " + correctedName);
                name = correctedName;
                res = improve(res, importRawNameNoTimeoutNoCorrect(name));
            }
        }

        if (failed(res) && this.correctOCRerrors) {
            String correctedName = OcrCorrector.correctOCRerrorsStage3(name);
            if (!name.equals(correctedName)) {
                dbg("\tCorrected name pass 3: " + correctedName);
                name = correctedName;
                res = improve(res, importRawNameNoTimeoutNoCorrect(name));
            }
        }

        return res;
    }

    /**
     * Heuristic test for SMILES. In strict mode it defers to SMILESRecognizer; otherwise it
     * rejects strings under 5 characters and any character outside allowedOutBrackets that is not
     * inside square brackets. Example: "CC(=O)O" has 7 characters, all 7 typical ones, 4 letters,
     * no ring digit and no aromatic atom, so it is accepted.
     */
    private boolean recognizeSmiles(String name) {
        if (!options.enableSmiles)
            return false;
        if (options.strictStructureFormats) {
            return SMILESRecognizer.canBeSMILES(name);
        }
        int len = name.length();
        if (len < 5)
            return false;
        boolean aromatic = false;
        boolean ring = false;
        boolean waitingForSymbol = false;
        boolean insideSquareBrackets = false;
        int usualSmilesChars = 0;
        int letters = 0;
        int carbon = 0;
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            // Keeps c below 128 so that it can index allowedOutBrackets.
            if (c >= 0x80)
                return false;
            if (!insideSquareBrackets)
                if (!allowedOutBrackets[c])
                    return false;
            char upper = Character.toUpperCase(c);
            if (upper == 'C' || upper == 'N' || upper == 'O' || upper == 'H')
                usualSmilesChars++;
            if (upper == 'C')
                carbon++;
            // 'H' is rejected outside brackets; inside, as in "[NH4+]", it is allowed.
            if (c == 'H' && !insideSquareBrackets)
                return false;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
                letters++;
            if (c >= 'a' && c <= 'z') {
                // Outside brackets, a lowercase letter must be an aromatic atom among c, n, o, p
                // and s; inside brackets, any lowercase letter passes.
                if (insideSquareBrackets || "cnops".indexOf(c) != -1) {
                    aromatic = true;
                    waitingForSymbol = false;
                } else
                    return false;
            } else if (c >= 'A' && c <= 'Z') {
                // An uppercase letter inside brackets must come right after '[' or be 'H'. A
                // following lowercase letter is consumed as part of the symbol inside brackets,
                // but outside brackets only for Cl and Br.
                if (!insideSquareBrackets || waitingForSymbol || c == 'H') {
                    waitingForSymbol = false;
                    if (i + 1 < len) {
                        char next = name.charAt(i + 1);
                        if ('a' <= next && next <= 'z') {
                            if (insideSquareBrackets)
                                i++;
                            else if (c == 'C' && next == 'l' || c == 'B' && next == 'r')
                                i++;
                        }
                    }
                } else
                    return false;
            } else if (c >= '0' && c <= '9') {
                // Digits cannot start the string; outside brackets they are ring closures and set
                // ring.
                if (i == 0)
                    return false;
                if (!insideSquareBrackets)
                    ring = true;
            } else {
                // Rejects strings starting with '(' or ending with ')', and any '(' in a string
                // shorter than 6.
                if (c == '(' && i == 0 || c == ')' && i + 1 == len)
                    return false;
                if (c == '(' && len < 6)
                    return false;
                switch (c) {
                    case '#':
                    case '%':
                    case '-':
                    case '.':
                        break;
                    case '*':
                        waitingForSymbol = false;
                        break;
                    case '(':
                    case '[':
                        if (c == '[')
                            insideSquareBrackets = true;
                        usualSmilesChars++;
                        // '(' and '[' must be followed by an atom before the next ')' or ']', so
                        // "()" and "[]" are rejected.
                        waitingForSymbol = true;
                        break;
                    case ']':
                        insideSquareBrackets = false;
                        //no break
                    case ')':
                        if (waitingForSymbol)
                            return false;
                        //no break
                    case '=':
                        usualSmilesChars++;
                        break;
                    // Outside brackets, any other character is rejected; inside, only '@' and '+'
                    // are accepted and counted.
                    default:
                        if (!insideSquareBrackets)
                            return false;
                        switch (c) {
                            case '-':
                            case '@':
                            case '+':
                                usualSmilesChars++;
                                break;
                            default:
                                return false;
                        }
                }
            }
        }
        // At least half the characters must be typical SMILES ones: 3 of 6 passes, 2 of 5 fails.
        if (usualSmilesChars * 2 < len)
            return false;
        // For an all-letter string of length 8, this needs at least 3 carbons, as (8 + 1) / 3 is
        // 3.
        if (letters == len && carbon < (len + 1) / 3)
            return false; // plain words with few carbons are names, not SMILES
        if (letters < 2)
            return false;
        // A ring digit accepts the string; without one, aromatic lowercase atoms reject it.
        if (ring)
            return true;
        return !aromatic;
    }

    /**
     * Only null counts as a failure; the sentinels do not.
     */
    private boolean failed(Molecule m) {
        return m == null;
    }

    /**
     * Returns current unless it is null, in which case the earlier result is kept.
     */
    private Molecule improve(Molecule previous, Molecule current) {
        if (!failed(current))
            return current;
        if (current == null)
            return previous;
        return current; // current is not null, so no reason for previous
    }

    /**
     * Common-language words short-circuit to commonWord before the parser is called. Every other
     * outcome feeds prefixParsed, so process can see how far the parser got.
     */
    private Molecule importRawNameNoTimeoutNoCorrect(String name) {
        if (isCommonLanguageWord(name, false))
            return commonWord;
        try {
            calls++;
            Molecule res;
            try {
                res = N2S.importName(name, options.n2sOptions, "");
                // An ambiguous result is hidden when the first or last word is a single character,
                // or when the name starts with one character followed by "- ".
                if (res != null && res.properties().get("Ambiguous") != null && (
                            name.charAt(1) == ' '
                            || name.charAt(name.length() - 2) == ' '
                            || name.charAt(1) == '-' && name.charAt(2) == ' ')) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Hiding bogus hit: " + name);
                    res = null;
                    // For a single-character last word, the whole name is still recorded as
                    // parsed, so process counts it as progress and keeps extending.
                    if (name.charAt(name.length() - 2) == ' ') // the ambiguous hit might occur later, but we need to forget this one
                        prefixParsed(name);
                }
                // A success also records the whole name, so a longer candidate that parses no
                // further stops the search.
                if (!failed(res))
                    prefixParsed(name);
            } finally {
                // In finally, so the window length follows the parser state even when the import
                // throws.
                optimizePrefixes = N2S.getState().optimizingPrefixes;
            }
            return res;
        } catch (NamePrefixException e) {
            prefixParsed(e.getParsed());
            return null;
        } catch (NameFormatException.FilteredCase e) {
            prefixParsed(name);
            return null;
        } catch (UnknownTokenException e) {
            //errors have priority over non-errors and longest errors over short errors
            prefixParsed(e.getPrefix());
            // The unknown token sits right before a final '-', so splitName tells process to cut
            // the dash and join the next word.
            if (name.endsWith(e.getUnknownToken() + "-"))
                return splitName;
            return null;
        } catch (beldetia.naming.n2s.UnknownTokenException e) {
            //errors have priority over non-errors and longest errors over short errors
            prefixParsed(e.getPrefix());
            if (name.endsWith(e.getUnknownToken() + "-"))
                return splitName;
            return null;
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Ignores null and a few short words such as "a", "the" and "in"; otherwise keeps the longest
     * prefix seen since lastPrefixParsed was last reset.
     */
    private void prefixParsed(String prefix) {
        if (prefix == null)
            return;
        if (prefix.equals("a") || prefix.equals("an") || prefix.equals("in")
                || prefix.equals("o") || prefix.equals("one") || prefix.equals("the"))
            return;
        if (lastPrefixParsed == null || prefix.length() > lastPrefixParsed.length()) {
            lastPrefixParsed = prefix;
            dbg("\tPrefixParsed=" + prefix);
        }
    }

    /**
     * Wraps importRawName with wall-clock timing printed to standard error, adding to the static
     * totalTime shared by all instances.
     */
    Molecule importRawNameTimed(String name) {
        long start = System.currentTimeMillis();
        Molecule res = importRawName(name);
        long end = System.currentTimeMillis();
        long time = end - start;
        totalTime += time;
        System.err.println(time + "ms\t importing: " + name + "\t total: " + totalTime + "ms");
        return res;
    }

    static long totalTime = 0;
    static boolean cold = true;

    private Molecule importRawName(String name) {
        if (timeout == 0 ) {
            return importRawNameNoTimeout(name);
        }
        return importRawNameNoTimeout(name);
    }

    /**
     * Strips trailing punctuation and whitespace, then one enclosing pair (recursively) or one
     * unmatched bracket at either end, then a trailing ';' unless the word holds '&'. Example:
     * "(aspirin)." loses the '.', then the parentheses, giving "aspirin"; "water)" gives "water".
     */
    public static String trimWord(String word) {
        while (word.length() > 0) {
            char c = word.charAt(word.length() - 1);
            if (c == ',' || c == '.' || c == '?' || c == '!' || c == ':' || c == '\n') {
                word = word.substring(0, word.length() - 1);
                continue;
            }
            if (c <= ' ') {
                word = word.substring(0, word.length() - 1);
                continue;
            }
            break;
        }
        // strip enclosing pairs and unbalanced brackets
        if (word.length() > 2) {
            char start = word.charAt(0);
            char end = word.charAt(word.length() - 1);
            if (pair(start, end) )
                return trimWord(word.substring(1, word.length() - 1).trim());
            else if (end == ')'  && word.indexOf('(') == -1)
                word = word.substring(0, word.length() - 1).trim();
            else if (end == ']' && word.indexOf('[') == -1)
                word = word.substring(0, word.length() - 1).trim();
            else if (end == '}' && word.indexOf('{') == -1)
                word = word.substring(0, word.length() - 1).trim();
            else if (start == '(' && word.indexOf(')') == -1)
                word = word.substring(1).trim();
            else if (start == '[' && word.indexOf(']') == -1)
                word = word.substring(1).trim();
            else if (start == '{' && word.indexOf('}') == -1)
                word = word.substring(1).trim();
        }
        // A trailing ';' is kept when the word holds '&', as it may end an HTML entity.
        if (word.endsWith(";") && word.indexOf('&') == -1)
            word = word.substring(0, word.length() - 1);
        return word.trim();
    }

    /** @return true, if start and end is the same pair **/
    static boolean pair(char start, char end) {
        // Square brackets and braces are never paired here; trimWord only removes them when
        // unbalanced.
        if (start == '(' && end == ')')
            return true;
        if (start == end && start == '\'')
            return true;
        if (start == end && start == '"')
            return true;
        if (start == '\u201c' && end == '\u201d')
            return true;
        return false;
    }

    /**
     * A queued word that was not converted, as stored in hits; nonSeparatedToken is the
     * extractor's flag at the time the token was created.
     */
    public static class Token {
        public final String text;
        public final boolean nonSeparatedToken;

        Token(String text, boolean nonSeparatedToken) {
            this.text = text;
            this.nonSeparatedToken = nonSeparatedToken;
        }
    }

    /**
     * A converted run: text is the source text as found, name the trimmed form given to the
     * importer, and value the offset or caller value of the word where the name starts.
     */
    public static class Hit extends Token {
        public final String name;
        public final Molecule molecule;
        public final Object value;

        Hit(String text, boolean nonSeparatedToken, String name, Molecule m, Object value) {
            super(text, nonSeparatedToken);
            this.name = name;
            this.molecule = m;
            this.value = value;
        }
        @Override
        public String toString() {
            return text + ": " + molecule.toFormat("cxsmiles:u");
        }
    }

    /**
     * When true, dbg prints to standard output and process reports each candidate's result.
     */
    public boolean dbg = false;

    private static final boolean[] allowedInBrackets = new boolean[128];
    /**
     * ASCII characters recognizeSmiles allows outside square brackets; any character left unset,
     * such as 'H', rejects the string there.
     */
    private static final boolean[] allowedOutBrackets = new boolean[128];
    static {
        allowedOutBrackets['B'] = true;
        allowedOutBrackets['C'] = true;
        allowedOutBrackets['N'] = true;
        allowedOutBrackets['O'] = true;
        allowedOutBrackets['P'] = true;
        allowedOutBrackets['S'] = true;
        allowedOutBrackets['F'] = true;
        allowedOutBrackets['l'] = true;
        allowedOutBrackets['r'] = true;
        allowedOutBrackets['I'] = true;
        allowedOutBrackets['c'] = true;
        allowedOutBrackets['n'] = true;
        allowedOutBrackets['o'] = true;
        allowedOutBrackets['p'] = true;
        allowedOutBrackets['s'] = true;
        allowedOutBrackets['-'] = true;
        allowedOutBrackets['='] = true;
        allowedOutBrackets['#'] = true;
        for (int i = 0; i < 10; i++)
            allowedOutBrackets['0' + i] = true;
        allowedOutBrackets['%'] = true;
        allowedOutBrackets['('] = true;
        allowedOutBrackets[')'] = true;
        allowedOutBrackets['/'] = true;
        allowedOutBrackets['\\'] = true;
        allowedOutBrackets['*'] = true;
        allowedOutBrackets['['] = true;
    }

    private static final Logger logger = LoggingUtil.getLogger(Extractor.class);


    void dbg(String message) {
        if (dbg)
            System.out.println("DBG: " + message);
    }

    /**
     * Runs a sample joined by no-break spaces, which delims treats as word breaks, with debug
     * output on.
     */
    public static void main(String[] args) throws IOException {
        String name = "Paracetamol\u00A0Solubilised\u00A0Paediatric\u00A0drops";
        Extractor x = new Extractor(0, false, true, new D2S.Options());
        x.dbg = true;
        x.extract(new StringReader(name));
    }

    /**
     * Standardizes the name unless told it already is, then asks the blacklist, using the
     * vernacular and acronym settings from options.
     */
    public boolean isCommonLanguageWord(String name, boolean alreadyStandardized) {
        if (!alreadyStandardized) {
            name = Standardize.get(name);
        }
        return Blacklist.isCommonLanguageWord(name, options.enableVernacular, options.enableAcronyms);
    }
}
