package beldetia.naming.n2s.lex;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.data.BridgeStr;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.EtherStr;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Number;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.HeteroAtomStr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lexes the words of a name: matches the text against the vocabulary of nomenclature fragments,
 * longest match first, and emits the tokens the parser works on (structures, endings, numbers,
 * elements, hydro prefixes, connectors...).
 * <p>
 * The vocabulary is the plain resource {@code /beldetia/naming/n2s/vocabulary.txt}: one entry a
 * line, {@code surface<TAB>kind<TAB>value[<TAB>name]}, the name defaulting to the surface;
 * {@code #} starts a comment line. Its head comment lists the kinds.
 */
public class NewStructureLexer {
    private static final String VOCABULARY = "/beldetia/naming/n2s/vocabulary.txt";
    /** The value of a word that ends the bracket it is in. */
    static final String BREAK = "!BREAK_";
    /** The entries, longest surface first. */
    private static final List<Entry> entries = load();

    private NewStructureLexer() {
    }

    /** One vocabulary entry: the text it matches and how to make its token. */
    private static final class Entry {
        final String surface;
        final String kind;
        final String value;
        final String name;

        Entry(String surface, String kind, String value, String name) {
            this.surface = surface;
            this.kind = kind;
            this.value = value;
            this.name = name;
        }

        Token token() {
            switch (kind) {
                case "S":
                case "AMINO":
                case "NUCLEO":
                case "SUGAR":
                    return StructureToken.create(name, value, kind);
                case "CHAIN":
                    // The value of a CHAIN entry is an atom count, e.g. "3" gives "CCC
                    // |$1,loc1;2;3,loc2$|".
                    return StructureToken.create(name, chain(Integer.parseInt(value)), kind);
                case "E":
                    return new EndingToken(name, value);
                case "N":
                    String[] number = value.split(" ");
                    // The value holds two space-separated fields: the number and the name of a
                    // Number.Type constant.
                    return new Number(name, Integer.parseInt(number[0]), Number.Type.valueOf(number[1]));
                case "EL":
                    return ElementStr.create(name, value);
                case "H":
                    Hydro h = new Hydro(null);
                    h.setName(name);
                    return h;
                case "BRIDGE":
                    return new BridgeStr(name, value);
                case "ETHER":
                    return new EtherStr(name, Integer.parseInt(value));
                case "HETERO":
                    return new HeteroAtomStr(name, Integer.parseInt(value));
                case "WORD":
                    return new Word(name, value);
                case "CONN":
                    // Only the first character of the name becomes the separator.
                    return new Separator(name.charAt(0));
                default:
                    throw new IllegalStateException("Unknown vocabulary kind " + kind + " of " + surface);
            }
        }

        /**
         * A connector joins two parts of a fused name, so it only follows a structure; a word
         * that ends a bracket is a whole word; a bridge "ano" comes before a parent.
         */
        boolean fits(String text, int start, List<Entry> before) {
            if (kind.equals("CONN")) {
                // Only the entry directly before counts, i.e. the last fragment of the current
                // split path.
                return !before.isEmpty() && before.get(before.size() - 1).isStructure();
            }
            if (surface.equals("ano")) {
                // the bridge prefix ending of "methano": only right before a parent, never in "hexanoic"
                for (Entry e : entries) {
                    // Tries every structure surface at the position right after "ano".
                    if (e.isStructure() && text.startsWith(e.surface, start + surface.length())) {
                        return true;
                    }
                }
                return false;
            }
            if (value.startsWith(BREAK)) {
                int end = start + surface.length();
                // A break word must start the text and end at a non-letter or at the end of the
                // text.
                return start == 0 && (end == text.length() || !Character.isLetter(text.charAt(end)));
            }
            return true;
        }

        boolean isStructure() {
            return kind.equals("S") || kind.equals("CHAIN");
        }
    }

    /**
     * A word that the rules take by its name or value and never as a structure or an ending:
     * cyclo, spiro, sec, tert, ester, and the words of prose that end a bracket (value
     * {@code !BREAK_...}).
     */
    static final class Word extends Token {
        Word(String name, String value) {
            super(name);
            setValue(value);
        }
    }

    /**
     * @return the CXSMILES of an unbranched carbon chain of {@code n} atoms, numbered from 1, its
     * ends labelled loc1 and loc2
     */
    static String chain(int n) {
        // A single atom carries only the label 1: both chain ends are the same atom, so loc1 and
        // loc2 are left off.
        if (n == 1) {
            return "C |$1$|";
        }
        StringBuilder smiles = new StringBuilder();
        StringBuilder labels = new StringBuilder(" |$1,loc1");
        for (int i = 1; i <= n; i++) {
            smiles.append('C');
            if (i > 1) {
                labels.append(';').append(i);
            }
        }
        // For n = 2 this gives "CC |$1,loc1;2,loc2$|".
        return smiles.append(labels).append(",loc2$|").toString();
    }

    private static List<Entry> load() {
        List<Entry> res = new ArrayList<>();
        try (InputStream in = NewStructureLexer.class.getResourceAsStream(VOCABULARY)) {
            if (in == null) {
                throw new IllegalStateException("Vocabulary not found: " + VOCABULARY);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                // A missing value becomes "" and a missing name becomes the surface.
                res.add(new Entry(f[0], f[1], f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : f[0]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Stable sort: among surfaces of the same length the file order stays.
        res.sort((a, b) -> b.surface.length() - a.surface.length());
        return res;
    }

    /**
     * Lexes the fragments at the start of {@code text} and appends their tokens to {@code out}.
     * The word is split into vocabulary fragments, the longest first, backtracking when the rest
     * of the word cannot be split; if no split reaches the end of the word, the fragments of the
     * longest lexable beginning are taken.
     *
     * @return the number of characters lexed, 0 if no fragment matches
     * @throws NamePrefixException if the text ends inside a fragment
     */
    public static int addStructures(Reader text, ArrayList<Token> out) throws NamePrefixException {
        String s = readAll(text);
        // Matching ignores case; Locale.ROOT keeps it independent of the default locale.
        Split split = new Split(s.toLowerCase(Locale.ROOT));
        split.split(0, new ArrayList<>());
        int end = split.end;
        // The NamePrefixException is thrown only when all the letters left form a proper beginning
        // of some surface; any other unlexable rest just ends the lexed part.
        if (end < s.length() && Character.isLetter(s.charAt(end)) && isFragmentStart(split.text.substring(end))) {
            throw new NamePrefixException(s.substring(0, end));
        }
        // Tokens are made only for the final split, so fragments dropped while backtracking never
        // create one.
        for (Entry e : split.best) {
            out.add(e.token());
        }
        return end;
    }

    /** The search for the split of a word into fragments. */
    private static final class Split {
        final String text;
        /** The fragments of the whole word, or else of its longest lexable beginning. */
        final List<Entry> best = new ArrayList<>();
        int end = 0;
        /** Positions from which the word cannot be split, after a structure (1) or not (0). */
        private final boolean[][] failed;

        Split(String text) {
            this.text = text;
            failed = new boolean[text.length() + 1][2];
        }

        /**
         * Splits the rest of the word from {@code start}, after the fragments {@code path}.
         *
         * @return true if the split reaches the end of the word
         */
        boolean split(int start, List<Entry> path) {
            // A non-letter ends the word just as the end of the text does.
            boolean whole = start == text.length() || !Character.isLetter(text.charAt(start));
            // The farthest position reached is kept as the fallback; a complete split replaces it
            // even at the same distance.
            if (start > end || whole && !path.isEmpty()) {
                best.clear();
                best.addAll(path);
                end = start;
            }
            if (whole) {
                // A word that starts at a non-letter has an empty path and counts as failed, so 0
                // characters are lexed.
                return !path.isEmpty();
            }
            // The memo key holds whether a structure comes last because fits for a connector
            // depends on that; it stays sound only while fits looks at nothing else of the path.
            int afterStructure = !path.isEmpty() && path.get(path.size() - 1).isStructure() ? 1 : 0;
            if (failed[start][afterStructure]) {
                return false;
            }
            for (Entry e : entries) {
                if (text.startsWith(e.surface, start) && e.fits(text, start, path)) {
                    path.add(e);
                    if (split(start + e.surface.length(), path)) {
                        return true;
                    }
                    path.remove(path.size() - 1);
                }
            }
            // Every entry has failed from here in this state, so later visits return at once.
            failed[start][afterStructure] = true;
            return false;
        }
    }

    /**
     * @return true if some fragment starts with the whole of {@code rest}
     */
    private static boolean isFragmentStart(String rest) {
        for (Entry e : entries) {
            // Strictly longer, because a surface equal to the rest would already have matched in
            // the split.
            if (e.surface.length() > rest.length() && e.surface.startsWith(rest)) {
                return true;
            }
        }
        return false;
    }

    private static String readAll(Reader r) {
        StringBuilder res = new StringBuilder();
        char[] buffer = new char[256];
        try {
            int n;
            // Reader.read returns -1 at the end; with a non-empty buffer it never returns 0.
            while ((n = r.read(buffer)) > 0) {
                res.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return res.toString();
    }
}
