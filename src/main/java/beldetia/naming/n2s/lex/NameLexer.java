package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.FusedLocant;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.IonNumber;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Token;

import java.io.Reader;
import java.util.ArrayList;

public class NameLexer extends Lexer {
    private final String originalName;
    private final boolean dataMining; 

    public static ArrayList<Token> parse(String name, boolean dataMining) throws NameFormatException {
        return new NameLexer(name, dataMining).parseName();
    }

    NameLexer(String name, boolean dataMining) {
        super(new StringSource(preParse(name)));
        this.dataMining = dataMining;
        originalName = name;
    }

    @Override
    String alreadyLexed() {
        String res = super.alreadyLexed();
        // Maps the lexed prefix back onto the name as given, since lexing runs on the pre-parsed
        // text.
        return PreLexer.undo(originalName, res);
    }

    private final boolean casNames = N2S.getOptions().casNames;
    /** The current number. */
    int num; // -1 if no numeric value detected

    /** The number of primes after the current number. */
    int primes;

    /** The last processed locant, if found. */
    Locant locant;

    /**
     * Whether a carat follows the current number, i.e. if we are dealing with
     * a ringNumbering.
     */
    boolean ringNumbering;

    private static String preParse(String name) {
        return PreLexer.preParseName(name);
    }

    private ArrayList<Token> parseName() throws NameFormatException {
        ArrayList<Token> tokens = parseName((char) 0);
        // Positions are 1-based and assigned before PostLexer.fix, so they reflect the raw lexing
        // order.
        savePositions(tokens);
        tokens = PostLexer.fix(tokens, dataMining);
        if (!PostLexer.canBeValidName(tokens, dataMining)) {
            throw new NameImportException("Invalid name: " + source.getReadText());
        }
        return tokens;
    }

    /**
     * Numbers tokens 1, 2, 3 in list order.
     */
    private void savePositions(ArrayList<Token> tokens) {
        int position = 0;
        for (Token t : tokens) {
            position++;
            t.setPosition(position);
        }
    }

    private ArrayList<Token> parseName(char close) throws NameFormatException {
        ArrayList<Token> res = new ArrayList();

        while (source.hasMore()) {
            if (closeBracket(close)) {
                return res;
            }
            if (read(' ')) {
                skipSpaces();
                if (closeBracket(close)) {
                    return res;
                }
                res.add(new Separator(' '));
            }
            if (parseFusedLocants(res)) {
                continue;
            }
            if (read(',')) {
                // A comma outside a locant list is allowed only with CAS names enabled; after a
                // locant list it separates lists.
                if (casNames || (!res.isEmpty() && ((res.get(res.size() - 1) instanceof LocantList)))) {
                    res.add(Separator.comma);
                    continue;
                } else {
                    throw new RuntimeException("Comma found when cas names are disabled");
                }
            }

            
            if (ignoreIrrelevantCharacters(res)) {
                continue;
            } else if (parseLocants(res, close)) {
                continue;
            } else if (parseRatio(res)) {
                continue;
            } else if (parseRomanNumeral(res)) {
                continue;
            } else if (read('{')) {
                parseBracket(res, '{', '}');
                continue;
            } else if (read('(')) {
                // CAS edition markers are consumed whole; the spaces lexed before them are removed
                // as well, so no trailing separator is left.
                if (!read("8CI)") && !read("VAN8CI)") && !read("van 8CI)") 
                        && !read("9CI)") && !read("VAN9CI)") && !read("van 9CI)") 
                        && !read("8CI9CI)") && !read("8CI 9CI)") && !read("VAN8CI9CI)") 
                        && !read("7CI,8CI)") && !read("8CI,9CI)") && !read("7CI,9CI)") && !read("van,8CI,9CI)") ) {
                    parseBracket(res, '(', ')');
                    continue;
                } else {
                    // ignore CAS index markers such as (9CI) and the spaces before them
                    while (!res.isEmpty() && res.get(res.size() - 1).is(" ")) {
                        res.remove(res.size() - 1);
                    }
                    continue;
                }
            } else if (read('[')) {
                parseBracket(res, '[', ']');
                continue;
            } else if (read('-') || (dataMining && read('~'))) {
                // Inside brackets a "-," ends the bracket.
                if (close != 0 && read(',')) {
                    return res;
                }
                // Re-reads the dash or tilde just consumed, so a doubled one is swallowed into one
                // separator.
                read(prev());
                res.add(new Separator('-'));
                continue;
            } else if (read("rel-")) {
                N2S.getState().rel = true;
                continue;
            } else if (read("$l")) {
                // lambda without a preceding locant
                int valence = parseLambda();
                LocantList l = new LocantList();
                l.tryAddLocant(new NonStdValenceLocant(valence));
                res.add(l);
                continue;
            } else if (read("\u03BB") || read("lambda")) {
                // abbreviated lambda
                int valence = readCodedInt();
                LocantList l = new LocantList();
                l.tryAddLocant(new NonStdValenceLocant(valence));
                res.add(l);
                continue;
            } else if (Character.isLetter(peek())) {
                if (parseTextOrClose(res, close != 0)) {
                    return res;
                }
                // Inside brackets a break token produced by the structure lexer ends the bracket
                // early.
                if (close != 0 && res.get(res.size() - 1).getValue().startsWith(NewStructureLexer.BREAK)) {
                    // a break token ends the bracket
                    return res;
                }
                continue;
            } else if (read(tokenSeparator)) {
                res.add(new Separator(tokenSeparator));
            } else if (read('/')) {
                res.add(new Separator('/'));
            } else {
                String remainder = source.remainder();
                checkMissingLanguageLicense(remainder);
                throw new NameImportException("Unrecognized name format: '" + remainder + "'");
            }
        }
        // Running out of input inside an unclosed bracket is a prefix error unless CAS names are
        // enabled.
        if (close != 0 && !casNames) {
            throw new NamePrefixException(alreadyLexed());
        }
        return res;
    }
    
    private boolean parseRomanNumeral(ArrayList<Token> res) throws NamePrefixException {
        if (peek() != '(') {
            return false;
        }
        int value;
        if (read("(IV)")) {
            value = 4;
        } else if (read("(III)")) {
            value = 3;
        } else if (read("(II)")) {
            value = 2;
        } else if (read("(I)")) {
            value = 1;
        } else if (read("(IX)")) {
            value = 9;
        } else if (read("(VIII)")) {
            value = 8;
        } else if (read("(VII)")) {
            value = 7;
        } else if (read("(VI)")) {
            value = 6;
        } else if (read("(V)")) {
            value = 5;
        } else if (read("(0)")) {
            value = 0;
        } else {
            return false;
        }
        // Only "(0)" is accepted; any other Roman numeral ends the lexing with a prefix exception
        // carrying the text read so far.
        if (value != 0) {
            throw new NamePrefixException(alreadyLexed());
        }
        res.add(new RomanNumber(value));
        return true;
    }

    /** Reads the 'close' bracket. In data mining mode any closing bracket
     * is accepted inside brackets.
     */
    private boolean closeBracket(char close) {
        if (read(close)) {
            return true;
        }
        // In data mining mode any closing bracket ends a bracket, but never at top level where
        // close is zero.
        if (dataMining && (read(')') || read('}') || read(']')) && close != '\0') {
            return true;
        }
        return false;
    }
    /** Returns true if c is a close square bracket, which might be
     * a datamining problem
     */
    private boolean isCloseSquareBracket(char c) {
        if (c == ']') {
            return true;
        }
        if (!dataMining) {
            return false;
        }
        // In data mining mode ')' and the letters J, j and l are also taken as misread ']'.
        return c == ')' || // errare humanum est
                c == 'J' || c == 'j' || c == 'l'; // J, j and l are misreads of ]
    }

    private static final Separator addedSpace = new Separator(' ');
    /**
     * Skips optical rotation signs and d-/l- prefixes.
     *
     * (+), (-), (+ ), ( + ) ...
     */
    private boolean ignoreIrrelevantCharacters(ArrayList<Token> tokens) {
        // Optical rotation signs are dropped, together with one following space or, failing that,
        // one dash.
        if (read("(+)")
                || read("(-)")
                || read("(\u2212)") // i.e. Uni2212
                || read("(+ )") || read("( +)")
                || read("(- )") || read("( -)")
                || read("(+/-)")
                || read("(+-)")
                || read("(+ -)")
                || read("(.+-.)")
                || read("(.+ -.)")
                || read("(±)")) {
            // skip a following space or dash
            if (!read(' ') && read('-')) {
            }
            return true;
        }
        // After a space inserted between run-together words, d-, l- and dl- belong to the word and
        // are not skipped.
        if (!tokens.isEmpty() && tokens.get(tokens.size() - 1) == addedSpace) {
            return false;
        }
        if (read("d-") || read("l-") || read("dl-")) {
            return true;
        }

        return false;
    }

    /**
     * Parse what is inside a set of brackets. It is assumed that the opening
     * bracket has already been read.
     * @param res The parsed tokens are added to this.
     * @param close the char on which the bracket is closed, e.g. ')'
     */
    private void parseBracket(ArrayList<Token> res, char open, char close) throws NameFormatException {
        skipSpaces();
        ArrayList<Token> inside = parseName(close);
        if (avoidBrackets(inside, res, open, close)) {
            res.addAll(inside);
        } else {
            // A bracket can also end because input ran out; the token records whether it was
            // really closed, and empty brackets are rejected only when closed.
            boolean closed = prev() == close;
            if (inside.isEmpty() && closed) {
                throw new RuntimeException("Empty brackets");
            }
            res.add(new BracketToken(open, close, inside, closed));
        }
    }

    /**
     * Check whether we don't need brackets at this point.
     */
    private boolean avoidBrackets(ArrayList<Token> inside, ArrayList<Token> res, char open, char close) {
        // save [1,2-d] etc types of brackets
        if (inside.size() == 3 && inside.get(0) instanceof LocantList && inside.get(1) instanceof Separator && inside.get(2) instanceof LocantList) {
            return true;
        }
        if (allHydro(inside)) {
            return true;
        }
        if (inside.size() != 1) {
            return false;
        }
        Token t = inside.get(0);
        if (t.getType() == 5 || t.getType() == 2) {
            return true;
        }
        // A single bracketed locant list keeps its bracket characters on the list itself, except
        // for square brackets which hold ring numbers; a lone locant is converted to a stereo
        // number when possible.
        if (t.getType() == 12 && open != '[') {
            // bracketed locant: e.g. N-(2-fluorocyclohexa-2,6-dien-1-yl)guanidine
            // _but_ not bracketed ring-number, e.g. N-[(2S,3aR,4R,5R,7aR)-2-(4-bromophenoxy)-4-chloro-1,3,3a,4,5,7a-hexahydrobenzisofuran-5-yl]benzamide
            LocantList ll = (LocantList) t;
            if (ll.size() == 1) {
                // double check for stereo
                Locant l = ll.getLocant(0);
                StereoNumber sn = l.toStereoNumber();
                if (sn != null) {
                    ll.getLocantsList().set(0, sn);
                }
            }
            ll.setBrackets(open, close);
            return true;
        }
        if (t instanceof Hydro) {
            return true;
        }
        // keep the brackets after an ending or a separator
        return (res.size() == 0 || !((res.get(res.size() - 1) instanceof EndingToken) || (res.get(res.size() - 1) instanceof Separator)))
                && t.getType() == 0;
    }

    private boolean allHydro(ArrayList<Token> tokens) {
        if (tokens.isEmpty()) {
            return false;
        }
        for (Token inside : tokens) {
            if (!(inside instanceof Hydro)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses a special locant or else a locant list.
     */
    private boolean parseLocants(ArrayList<Token> res, char close) {
        Locant specialLocant = parseSpecialLocant();
        if (specialLocant == null) {
            return parseLocantList(res, close);
        }
        LocantList l = new LocantList();
        l.tryAddLocant(specialLocant);
        res.add(l);
        // Special locants consume their dash; it is put back so that it is lexed as a separator.
        if (prev() == '-') {
            source.move(-1); // put the dash back so that it is lexed as a separator
        }
        return true;
    }

    /**
     * Parses a list of locants and adds it to res.
     */
    boolean parseLocantList(ArrayList<Token> res, char close) {
        boolean foundSomething = false;
        ringNumbering = false;
        boolean complexLocant = false;
        LocantList l = new LocantList();
        locant = null;
        while (source.hasMore()) {
            if (parseOneLocant(res, close)) {
                foundSomething = true;
                continue;
            } else if (num != -1 || locant != null) {
                makeLocantObject();
                // Fused ring locant such as "2-3b]": only when exactly one locant is already in
                // the list, a lowercase letter follows the dash and the close bracket comes right
                // after it; the list is replaced by one FusedLocant built from both numbers and
                // the letter.
                if (peek() == '-'
                        && l.getLocantsList().size() == 1
                        && Character.isLowerCase(next())
                        && peek(2) == close) {
                    // fused ring locant of the 2-3b type
                    read();
                    char letter = read();
                    int locant1 = l.getLocant(0).getValue();
                    int locant2 = locant.getValue();
                    l = new LocantList();
                    locant = new FusedLocant(locant1, locant2, letter);
                }
                addLocant(l, locant);
                continue;
            } else if (read(',') || (ringNumbering && read("."))) {
                skipSpaces();
                continue;
            } else {
                int size = l.getLocantsList().size();
                // A colon is accepted only after an even, non-zero number of locants, because
                // makeComplexLocant pairs them up; "2,3:4,5" gives two complex locants.
                if ((size > 0) && (size % 2 == 0) && read(":")) {
                    complexLocant = true;
                } else {
                    break;
                }
            }
        }
        // Every locant in the list is replaced by a pair, so the list must have been built from
        // SimpleLocants only or the casts below fail.
        if (complexLocant) {
            l = makeComplexLocant(l);
        }
        // An indicated hydrogen applies only to a single locant, e.g. 2H; the trailing comma and
        // spaces are consumed so that "2H," does not produce a separator.
        if (l.size() == 1 && (read('H') || read('h') || read("(H)"))) {
            // indicated hydrogen, e.g. 2H
            Hydro h = new Hydro(l);
            res.add(h);
            read(','); //skip comma(if any) after H
            skipSpaces();
            return true;
        }
        if (l.hasLocant()) {
            res.add(l);
            return true;
        }
        // True may be returned without adding a list, e.g. after a trailing percentage locant, so
        // the caller still treats the input as consumed.
        return foundSomething;
    }

    /**
     * Adds a locant to the locant list without checking it.
     */
    private void addLocant(LocantList list, Locant locant) {
        list.addLocant(locant);
    }

    /**
     * Make a locant object from the information we got so far.
     */
    private void makeLocantObject() {
        if (locant != null) {
            locant.setParent(primes);
        } else {
            if (ringNumbering) {
                locant = new RingNumber(num);
            } else {
                locant = new SimpleLocant(num, primes);
            }
        }
    }

    Locant parseLocant() {
        parseOneLocant(null, (char) 0);
        makeLocantObject();
        return locant;
    }

    /**
     * Parse the next locant in the string into num, primes and locant.
     * If nothing could be parsed, num is -1 and locant is null.
     *
     * @return true only if a percentage sign ended the name
     */
    private boolean parseOneLocant(ArrayList<Token> res, char close) {
        locant = parseGreekLetter();
        if (locant != null) {
            primes = parsePrimes();
            if (primes != 0) {
                locant.setPrimes(primes);
            }
            return false;
        }
        // A sign right after an opening parenthesis is read as a charge, e.g. (+2) or (-2).
        if (prev() == '(' && read("+")) {
            // charge in brackets, e.g. (+2)
            int charge = readInt();
            skipSpaces();
            locant = new IonNumber(charge);
            return false;
        }
        if (prev() == '(' && read("-")) {
            // charge in brackets, e.g. (-2)
            int charge = readInt();
            skipSpaces();
            locant = new IonNumber(-charge);
            return false;
        }
        if (readMessedUpVonBayer()) {
            return false;
        }
        // In ring numbering a leading zero is allowed; a positive value read here becomes a
        // zero-prefixed ring number.
        if (ringNumbering && peek() == '0') {
            // ring numbers can start with 0
            num = readOptionalInt();
            if (num > 0) {
                locant = new RingNumber(0, num);
                return false;
            }
        } else {
            num = readOptionalInt();
        }
        if (num != -1) {
            int sup = readOptionalSuperscriptInt();
            if (sup != -1) {
                // Superscripts after a number give a ring number; a comma must be followed by a
                // second superscript or the name is rejected.
                if (read(',')) {
                    int sup2 = readOptionalSuperscriptInt();
                    if (sup2 == -1) {
                        throw new NameImportException("Expected second superscript number");
                    }
                    locant = new RingNumber(num, sup, sup2);
                    return false;
                } else {
                    locant = new RingNumber(num, sup);
                    return false;
                }
            }
        }

        if (num != -1) {
            skipSpaces();
            // A percentage locant is accepted only at the very end of the name and not in data
            // mining mode; anything after it raises an error.
            if (!dataMining && (read("%") || read("+%"))) {
                // e.g. [2S,5%,6%,7S,9R,11%,14%,15%]. Rare and ambiguous
                // also +- can precede the % sign, demonstrated by
                // [1%,2+-,3R,5R,6%]-1,6-epoxy-2,5-cycloundecane
                if (!eol()) {
                    throw new RuntimeException("Percentage");
                }
                // delete any trailing white space or comma
                while (!res.isEmpty()) {
                    Token last = res.get(res.size() - 1);
                    if (last.is(" ") || last.is(",")) {
                        res.remove(res.size() - 1);
                    } else {
                        break;
                    }
                }
                // this return of true will not add _this_ locant to the
                // locant list.  However, since it's a percentage sign, that
                // is ok
                return true;
            }
        }

        if (num == -1) {
            if (read("ortho", "-", ",", " ") || read("o", "-", ",", "'", " ") || readToEnd("o")) {
                // note: If there is a space, the dash is not required.
                locant = new SimpleLocant(2, true);
            } else if (read("meta", "-", ",", " ") || read("m", "-", ",", "'", " ") || readToEnd("m")) {
                locant = new SimpleLocant(3, true);
            } else if (read("para", "-", ",", " ") || read("p", "-", ",", "'", " ") || readToEnd("p")) {
                locant = new SimpleLocant(4, true);
            }
        }
        if (num == -1 && locant == null && this.isAtomLocant(this.peek(), 1, true)) {
            // Atom locant such as "N"
            char atom = read();
            // A lowercase n is normalised to the nitrogen locant N.
            if (atom == 'n') {
                atom = 'N';
            }
            skipSpaces();
            num = readOptionalInt();
            if (num == -1 && read("(sup")) {
                skipSpaces();
                num = readInt();
                mustRead(')');
            }
            // Locants written as C*2* are read as C2; both stars are required.
            if (num == -1 && read('*')) {// locants like "C*2*" mean "C2"
                num = readInt();
                mustRead('*');
            }

            // A carbon range such as C17-18 adds the first atom locant as a separate list and
            // continues with the second number.
            if (atom == 'C' && num != -1 && peek() == '-' && peek(1) >= '1' && peek(1) <= '9') {
                // a range of carbon locants, e.g. C17-18-ene
                res.add(LocantList.create(AtomLocant.create(num, atom)));
                mustRead('-');
                num = readInt();
            }
            if (num == -1) {
                locant = AtomLocant.create(atom);
            } else {
                locant = AtomLocant.create(num, atom);
            }
        }
        primes = parsePrimes();
        // a lowercase letter a-g (except e) after the number, e.g. 4a,
        // unless a word follows
        if (num != -1 && (peek() >= 'a' && peek() < 'h') && !(peek() == 'e')) {
            char next = peek(1);
            if (!isLatinLowerCase(next) || next == 'r' || next == 's') {
                // A letter a-g (skipping e) after a number is folded into it as num*100 + letter
                // index, so "4a" becomes 401 and "10b" becomes 1002; it is taken only when the
                // next character is not a lowercase Latin letter, or is r or s, so "4ethyl" or
                // "2bromo" keep the letter for the word.
                num *= 100;
                num += read() - 'a' + 1;
            }
        }
        if (primes == 0) {
            primes = parsePrimes();
        }


        if (read('^')) {
            ringNumbering = true;
            if (num == -1) {
                throw new NameImportException("Unexpected superscript");
            }
            locant = parseRingNumbering(num);
        }
        // Outside a locant (num negative) a lowercase descriptor must not follow a letter, to keep
        // letters inside words from being read as stereo descriptors.
        char stereo = stereoLetter(num < 0);
        // "S" with no number followed by another descriptor is read as a ring locant 5 carrying
        // that descriptor.
        if (num == -1 && stereo == 'S') {
            char stereo2 = stereoLetter(true);
            if (stereo2 != '\0') {
                num = 5;
                stereo = stereo2;
            }
        }
        boolean duplicateLocant = false;
        if (num != -1 && stereo == '\0') {
            // stereo descriptor in parentheses after the locant, e.g. 3(R).
            // It refers to the locant in front of it, so that locant is
            // added separately.
            if (read("(R)")) {
                stereo = 'R';
                duplicateLocant = true;
            } else if (read("(S)")) {
                stereo = 'S';
                duplicateLocant = true;
            }
        }
        if (stereo > '\0') {
            skipSpaces();
            boolean relative = false;
            if ("RSrs".indexOf(stereo) != -1 && read('*')) {
                // TODO check the standard, maybe it's allowed for EZ too
                relative = true;
            }
            if (locant != null) {
                locant = new StereoNumber(locant, stereo, relative);
            } else {
                // A descriptor without a number gets locant 1, marked empty so the missing number
                // is remembered.
                boolean empty = (num == -1);
                if (num == -1) {
                    num = 1;
                }
                locant = new StereoNumber(num, stereo, relative, empty);
            }
            if (read("-cis")) {
                ((StereoNumber) locant).setExtraCis();
            } else if (read("-trans")) {
                ((StereoNumber) locant).setExtraTrans();
            }
            // For forms like 3(R) the stereo locant goes into its own list and is cleared here, so
            // the outer list does not also receive it.
            if (duplicateLocant) {
                res.add(LocantList.simpleList(locant));
                locant = null;
            }
        }
        if (locant == null && num != -1) {
            if (read('+')) {// 1+
                locant = new IonNumber(num);
            } else if (peek(1) == ')' && read('-')) {// 2-)
                locant = new IonNumber(-num);
            } else if (isAtomLocant(peek(1), 2, false) && read("-")) {// e.g. "2-N"
                char atom = read();
                locant = AtomLocant.create(num, primes, atom);
            } else if (read("$l")) {
                int valence = parseLambda();
                locant = new NonStdValenceLocant(num, 0, valence);
            } else if (read("\u03BB") || read("lambda") || read("-lambda")) {
                // abbreviated lambda
                int valence = readCodedInt();
                locant = new NonStdValenceLocant(num, 0, valence);
            } else if (read("\u03B1") || (peek("-\u03B1)") && read("-\u03B1"))) {// 2a
                locant = new SimpleLocant(num, 'a');
            } else if (read("\u03B2") || (peek("-\u03B2)") && read("-\u03B2"))) {// 4b
                locant = new SimpleLocant(num, 'b');
            } else if (read("-cis")) {
                locant = new StereoNumber(num, "cis");
            } else if (read("-trans")) {
                locant = new StereoNumber(num, "trans");
            } else if (read("-exo")) {
                locant = new StereoNumber(num, "exo");
            } else if (read("-endo")) {
                locant = new StereoNumber(num, "endo");
            } else if (peek() == '.' && close!= '\0' && locant==null) {
                // a dot after the number inside brackets starts a ring numbering,
                // e.g. "6.3" in [6.3]
                locant = new RingNumber(num);
                ringNumbering = true;
            }
        }
        return false;
    }

    /**
     * In ring numbering the input may look like "2,2'2" or "[224]".
     * This is only checked while ringNumbering is set.
     */
    private boolean readMessedUpVonBayer() {
        if (!ringNumbering) {
            return false;
        }
        char c0 = peek(0);
        char c1 = peek(1);
        char c2 = peek(2);
        char c3 = peek(3);
        // A single space after the separator is allowed, so the fourth character is taken from one
        // position further on.
        if (c3 == ' ') { // allow a space after the separator
            c3 = peek(4);
        }
        if (!Util.isDigit(c0) || !Util.isDigit(c1)) {
            return false;
        }
        // Handles run-together von Bayer superscripts such as "2,2'2" or "22,2": the first digit
        // is one number, the rest up to the comma-like character is the second, and the number
        // after it is the third.
        if (isCommaLike(c2) && Util.isDigit(c3) || Util.isDigit(c2) && isCommaLike(c3)) {
            char c;
            c = read();assert c == c0;
            int n0 = c - '0';
            int n1 = readInt();
            c = read();assert isCommaLike(c);
            skipSpaces();
            int n2 = readInt();
            locant = new RingNumber(n0, n1, n2);
            return true;
        }
        // Three bare digits right before ']', e.g. "224]", are split into three single-digit ring
        // numbers.
        if (Util.isDigit(c2) && c3 == ']') {
            // 3 digits (c.f. above)
            char c;
            c = read();assert c == c0;
            read();
            read();
            int n0 = c0 - '0';
            int n1 = c1 - '0';
            int n2 = c2 - '0';
            locant = new RingNumber(n0, n1, n2);
            return true;
        }
        return false;
    }

    private boolean isCommaLike(char c) {
        // ' is taken as a misread comma
        return c == ',' || c == '\'';
    }

    /** @return null if no appropriate character was found */
    private Locant parseGreekLetter() {
        //If alpha is followed by "-A" (where A stands for any character) alpha refers to the alpha postfix of the locants
        if (read("\u03B1") || (peek(1) == '-' && !eol(2) && (read("a") || read("A")))) {
            // Greek-letter locants are encoded at the top of the int range so they sort after any
            // numeric locant: alpha is MAX_VALUE-3, beta MAX_VALUE-2, gamma MAX_VALUE-1 and omega
            // MAX_VALUE.
            return new SimpleLocant(Integer.MAX_VALUE - 3);
        }

        if (read("\u03B2")) {
            return new SimpleLocant(Integer.MAX_VALUE - 2);
        }

        // b/B before a dash becomes the B atom locant, not beta; only the Greek character itself
        // gives beta.
        if (peek(1) == '-' && !eol(2) && (read("b") || read("B"))) {
            // For von Bayer nomenclature
            return AtomLocant.B;
        }

        if (read("\u03B3") || (peek(1) == '-' && !eol(2) && (read("c") || read("C")))) {
            return new SimpleLocant(Integer.MAX_VALUE - 1);
        }

        if (read("\u03C9")) {
            return new SimpleLocant(Integer.MAX_VALUE);
        }

        return null;
    }

    /**
     * Read a stereo descriptor (E/Z/R/S). Also reads the lowercase
     * alternatives (e/z/r/s), but only if no letter follows.
     *
     * @param strict if true, a lowercase descriptor must not follow a letter either
     */
    private char stereoLetter(boolean strict) {// TODO check for ambiguous cases
        if ("EZRS".indexOf(peek()) != -1) {
            char res = read();
            // "RS" is one racemic descriptor, encoded as '?'.
            if (res == 'R' && read('S')) {
                // RS designators
                res = '?';
            }
            return res;
        }
        if ("ezrs".indexOf(peek()) != -1
                && !Character.isLetter(peek(1))
                && (!strict || !Character.isLetter(peek(-1)))) {
            return read();
        }
        return 0;
    }

    /**
     * @return The number of prime ' or " characters at the current position
     */
    private int parsePrimes() {
        int primes = 0;

        // Primes are counted only after a number or locant; a double quote counts as two primes
        // and must come before any single quotes.
        if (num != -1 || locant != null) {// primes only follow a number or a locant
            while (read('"')) {
                primes += 2;
            }
            while (read('\'')) {
                primes++;
            }
        }
        if (primes != 0) {
            // skip spaces after the primes
            skipSpaces();
        }
        return primes;
    }

    private static boolean isLatinLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    private Locant parseSpecialLocant() {
        if (read("cis-")) {
            return StereoNumber.cis;
        }
        if (read("trans-")) {
            return StereoNumber.trans;
        }
        if (read("s-") || read("sym-")) {
            return SpecialLocant.sym;
        }
        if (read("as-") || read("asym-")) {
            return SpecialLocant.asym;
        }
        if (read("v-") || read("vic-")) {
            return SpecialLocant.vicinal;
        }
        if (read("n-")) {
            return SpecialLocant.n;
        }
        if (read("endo-") || read("(endo)")) {
            return StereoNumber.endo;
        }
        if (read("exo-") || read("(exo)")) {
            return StereoNumber.exo;
        }
        if (read("D-") || read("(D)")) {
            return new StereoNumber(StereoNumber.D);
        }
        if (read("L-") || read("(L)")) {
            return new StereoNumber(StereoNumber.L);
        }
        if (read("DL-") || read("(DL)")) {
            return new StereoNumber(StereoNumber.DL);
        }
        return null;
    }

    /**
     * Parse ring numbering after a caret, e.g.
     * 3^[2,1] or 3^[2]
     *
     * @param num the number before the caret
     */
    private Locant parseRingNumbering(int num) {
        // The opening bracket decides the closing one; a single number gives a two-part ring
        // number, two comma-separated ones a three-part one.
        char open = read();
        int first = readInt();
        char c = read();
        if (c == closingBracket(open)) {
            return new RingNumber(num, first);
        }
        if (c != ',') {
            throw new NameImportException("Comma or bracket expected in ring number");
        }
        skipSpaces();
        int second = readInt();

        char closeBracket = read();
        if (closeBracket != closingBracket(open)) {
            throw new NameImportException(closingBracket(open) + " expected, " + closeBracket + " found");
        }
        return new RingNumber(num, first, second);
    }

    /**
     * Turns every locant in a locant list to a complex locant (e.g.: 2:3
     * represents [<LocantList: 2>, <LocantList: 3>]), reducing the list by a
     * factor of two.
     *
     * @param l The LocantList to be processed.
     * @return A new LocantList of complex locants.
     */
    private static LocantList makeComplexLocant(LocantList l) {
        // An odd number of locants cannot be paired and is rejected.
        ArrayList<Locant> locants = l.getLocantsList();
        if (locants.size() % 2 != 0) {
            throw new NameImportException("Invalid locant format");
        }

        l = new LocantList();
        for (int i = 0; i < locants.size();) {
            SimpleLocant l1 = (SimpleLocant) locants.get(i++);
            SimpleLocant l2 = (SimpleLocant) locants.get(i++);
            ComplexLocant c = new ComplexLocant(l1, l2);
            l.tryAddLocant(c);
        }
        return l;
    }

    private static boolean isAtomLocantStart(char c) {
        return "CNOPSn".indexOf(c) != -1;
    }

    /**
     *
     * @param c the current character that might start an atom-locant
     * @param offset if c is not read with peek, then specify how far away it is
     * from the locant character.
     * @param acceptLowerCase Some locants lower-case e.g. n. However a lowercase o means oxygen, i.e. toxogonin
     */
    private boolean isAtomLocant(char c, int offset, boolean acceptLowerCase) {
        if (!isAtomLocantStart(c)) {
            return false;
        }
        // only a lowercase n is accepted, and only if acceptLowerCase is set
        if (!acceptLowerCase && Character.isLowerCase(c)) {
            return false;
        }
        char next = peek(offset);
        // An atom letter at the end of the name is accepted, as in "5-n".
        if (next == 0) {
            // no more characters in the name. Things like 5-n
            return true;
        }
        // The character after the atom letter must be one that can follow a locant, so words such
        // as toxogonin or Sulfur are not read as atom locants; "*" counts only before a digit.
        if (" \'\"-,EZ123456789(".indexOf(next) == -1 && !(next == '*' && Character.isDigit(peek(offset + 1)))) {
            // Stop words such as toxogonin from being lexed as atom locants
            return false;
        }
        return true;
    }

    // Fused locants such as [b], [b,c] or /b/
    private boolean parseFusedLocants(ArrayList<Token> res) {
        if (!lookahead('[') && !lookahead('/')) {
            return false;
        }
        if (isFusedLetter(peek(1)) && (peek(2) == ',' || isCloseSquareBracket(peek(2)))) {
            char open = read();
            char close = (open == '[') ? ']' : '/';
            LocantList l = new LocantList();
            while (true) {
                char c = read();
                if (isFusedLetter(c)) {
                    FusedLocant f = new FusedLocant(1, 2, c);
                    l.tryAddLocant(f);
                    c = read();
                    if (c == close || isCloseSquareBracket(c)) {
                        // isCloseSquareBracket is for datamining
                        break;
                    } else if (c == ',') {
                        skipSpaces();
                        continue;
                    } else {
                        throw new RuntimeException("Unexpected fused locant: " + c);
                    }
                } else {
                    throw new RuntimeException("Wrong fused locant:" + c);
                }
            }
            res.add(l);
            return true;
        }
        return false;
    }

    private boolean isFusedLetter(char c) {
        return c >= 'a' && c <= 'l';
    }

    private int parseLambda() {
        mustRead('^');
        char open = read();
        char close = closingBracket(open);
        if (close == '\0') {
            throw new NameImportException("Bracket expected");
        }
        String value = readUntil(close);
        if (value == null) {
            throw new NameImportException("Missing closing bracket");
        }
        // The text between the brackets must be an integer, otherwise NumberFormatException
        // propagates.
        return Integer.parseInt(value);
    }

    /**
     * (3:1)lactate
     */
    private boolean parseRatio(ArrayList<Token> res) {
        // Only single-character ratios of the exact form (d:d) are recognised; '?' as the second
        // value gives -1 and any other non-digit rejects the ratio.
        if (peek(0) == '(' && peek(2) == ':' && peek(4) == ')') {
            char c1 = peek(1);
            char c2 = peek(3);
            try {
                int mix1 = Integer.parseInt(c1 + "");
                int mix2 = (c2 == '?') ? -1 : Integer.parseInt(c2 + "");
                String text = source.remainder().substring(0, 5);
                source.move(5);
                Token t = new RatioToken(mix1, mix2);
                t.setName(text);
                res.add(t);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Parses chemical terms and constant text. Chemical terms are found in the
     * database.
     *
     * @param res the list where the result can be put
     * @return true if a closing bracket was encountered, false otherwise
     * @throws UnknownTokenException if an unknown token was encountered
     * @throws NamePrefixException if a prefix was partly read
     */
    private boolean parseTextOrClose(ArrayList<Token> res, boolean canClose)
            throws UnknownTokenException, NamePrefixException {
        Reader r = source.getReader();
        try {
            int read = NewStructureLexer.addStructures(r, res);
            if (read == 0) {
                // In data mining mode an 'l' that matches nothing may close the current bracket.
                if (canClose && dataMining && read('l')) {// l is a misread closing bracket
                    return true;
                }
                String token = unknownToken();
                checkMissingLanguageLicense(token);
                throw new UnknownTokenException(token, alreadyLexed());
            }
            source.move(read);
        } catch (NamePrefixException e) {
            String prefix = alreadyLexed();
            throw new NamePrefixException(prefix + e.getParsed(), e.token);
        }
        char next = peek();
        // Two letters meeting at a token boundary mean words run together; the shared addedSpace
        // instance marks this so later checks can tell it from a real space.
        if (Character.isLetter(next) && Character.isLetter(peek(-1))) {
            // Two words run together: separate them.
            res.add(addedSpace);
        }
        return false;
    }

    private void checkMissingLanguageLicense(String token) {
        if (dataMining) {
            return;
        }
        LanguageRewriter.reportMissingLicense(token);
    }

    /**
     * Indicates if a char was introduced by the parser. Mainly for potentially
     * missing white space.
     */
    public static final char tokenSeparator = '\u200B';

    private String unknownToken() {
        // Looks for the shortest skip after which a known term starts, so the reported unknown
        // token is only the unparsable part.
        for (int skip = 1; skip < source.remaining(); skip++) {
            Reader r = source.getReader(skip);
            int read;
            try {
                read = NewStructureLexer.addStructures(r, new ArrayList<>());
            } catch (NamePrefixException e) {
                continue;
            }
            if (read > 0) {
                return source.remainder(skip);
            }
        }
        return source.remainder();
    }

    private char closingBracket(char open) {
        switch (open) {
            case '(':
                return ')';
            case '[':
                return ']';
            case '{':
                return '}';
            case '~':
                return '~';
            default:
                return '\0';
        }
    }
    
}
