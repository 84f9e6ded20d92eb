package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.n2s.NameImportException;

/**
 * Character scanner that lexers are built on: looks ahead in, and reads from, a {@link
 * StringSource}. The {@code read} methods consume their text only when it is there and say so;
 * the {@code peek} methods never consume.
 */
public abstract class Lexer {
    protected final StringSource source;

    protected Lexer(StringSource source) {
        this.source = source;
    }

    /**
     * @return the text read so far, for error messages
     */
    String alreadyLexed() {
        return source.getReadText();
    }

    /**
     * @return true if the whole input has been read
     */
    protected boolean eol() {
        return eol(0);
    }

    /**
     * @return true if the input ends before the character {@code offset} places from the cursor
     */
    protected boolean eol(int offset) {
        // Negative offsets never count as the end; eol(0) is true once nothing remains.
        return offset >= source.remaining();
    }

    /**
     * @return the next character, without reading it; 0 at the end of the input
     */
    protected char peek() {
        return source.charAt(0);
    }

    /**
     * @return the character {@code offset} places from the cursor, without reading it: 0 is the
     * next character, 1 the one after it, -1 the last character read; 0 outside the input
     */
    protected char peek(int offset) {
        return source.charAt(offset);
    }

    /**
     * @return true if the input continues with {@code s}; nothing is read
     */
    protected boolean peek(String s) {
        return source.startsWith(s);
    }

    /**
     * @return the character after the next one, i.e. {@code peek(1)}
     */
    protected char next() {
        return peek(1);
    }

    /**
     * @return the last character read, 0 if nothing has been read
     */
    protected char prev() {
        return peek(-1);
    }

    /**
     * @return true if the next character is {@code c}; nothing is read
     */
    protected boolean lookahead(char c) {
        // The hasMore guard keeps lookahead((char) 0) false at the end, where peek also returns 0.
        return source.hasMore() && peek() == c;
    }

    /**
     * Reads one character.
     *
     * @return the character read, 0 (reading nothing) at the end of the input
     */
    protected char read() {
        // At the end the cursor stays put, so repeated reads keep returning 0.
        if (!source.hasMore()) {
            return 0;
        }
        char c = peek();
        source.move(1);
        return c;
    }

    /**
     * Reads {@code c} if it is the next character.
     *
     * @return true if it was read
     */
    protected boolean read(char c) {
        if (source.hasMore() && peek() == c) {
            source.move(1);
            return true;
        }
        return false;
    }

    /**
     * Reads {@code s} if the input continues with it.
     *
     * @return true if it was read
     */
    protected boolean read(String s) {
        // The empty string is never read, although every input starts with it.
        if (!s.isEmpty() && source.startsWith(s)) {
            source.move(s.length());
            return true;
        }
        return false;
    }

    /**
     * Reads {@code s} if the input continues with it and one of {@code followers} comes right
     * after it. The follower is not read.
     *
     * @return true if {@code s} was read
     */
    protected boolean read(String s, String... followers) {
        // With no followers nothing is read; an empty follower accepts any continuation, the end
        // of the input included.
        if (s.isEmpty() || !source.startsWith(s)) {
            return false;
        }
        for (String f : followers) {
            if (source.startsWith(f, s.length())) {
                source.move(s.length());
                return true;
            }
        }
        return false;
    }

    /**
     * Reads {@code s} if it is all that is left of the input.
     *
     * @return true if it was read
     */
    protected boolean readToEnd(String s) {
        // The length check comes first so that read consumes s only when it is the whole rest.
        if (source.remaining() == s.length() && read(s)) {
            return true;
        }
        return false;
    }

    /**
     * Reads {@code c}.
     *
     * @throws NameImportException if {@code c} is not the next character
     */
    protected void mustRead(char c) {
        if (!read(c)) {
            throw new NameImportException("'" + c + "' expected after '" + source.getReadText() + "'");
        }
    }

    /**
     * Reads the text up to the next {@code c}, and {@code c} itself.
     *
     * @return the text before {@code c}, or null (reading nothing) if {@code c} does not follow
     */
    protected String readUntil(char c) {
        int length = 0;
        while (!eol(length) && peek(length) != c) {
            length++;
        }
        // Without c the cursor does not move.
        if (eol(length)) {
            return null;
        }
        String res = source.remainder(length);
        // The + 1 also consumes c itself, which is not part of the result.
        source.move(length + 1);
        return res;
    }

    /** Skips spaces. */
    protected void skipSpaces() {
        while (read(' ')) {
            // skip
        }
    }

    /**
     * Reads a decimal number.
     *
     * @throws NameImportException if no digit follows
     */
    protected int readInt() {
        int res = readOptionalInt();
        if (res == -1) {
            throw new NameImportException("Number expected after '" + source.getReadText() + "'");
        }
        return res;
    }

    /**
     * Reads a decimal number if one follows.
     *
     * @return the number, or -1 if no digit follows
     */
    protected int readOptionalInt() {
        int length = 0;
        // peek returns 0 outside the input, which is not a digit, so the scan stops at the end.
        while (Util.isDigit(peek(length)) && !eol(length)) {
            length++;
        }
        if (length == 0) {
            return -1;
        }
        String digits = source.remainder(length);
        try {
            // Only digits were collected, so parsing fails only on overflow, e.g. "2147483648";
            // the cursor has not moved yet, so the message shows the text before the number.
            int res = Integer.parseInt(digits);
            source.move(length);
            return res;
        } catch (NumberFormatException e) {
            throw new NameImportException("Number too large: " + digits);
        }
    }

    /**
     * Reads a number written in superscript digits, such as ¹², if one follows.
     *
     * @return the number, or -1 if no superscript digit follows
     */
    protected int readOptionalSuperscriptInt() {
        int res = -1;
        int digit;
        while ((digit = superscriptDigit(peek())) != -1) {
            // Checked before multiplying, since res * 10 + digit fits exactly when res <=
            // (MAX_VALUE - digit) / 10; the starting -1 always passes.
            if (res > (Integer.MAX_VALUE - digit) / 10) {
                throw new NameImportException("Number too large after '" + source.getReadText() + "'");
            }
            // -1 means no digit yet, so the first digit starts from 0.
            res = (res == -1 ? 0 : res * 10) + digit;
            source.move(1);
        }
        return res;
    }

    /**
     * Reads a number that may be written plainly (5), in superscript (⁵), or after a caret,
     * bracketed or not (^5, ^(5), ^[5], ^{5}), as in the lambda convention.
     *
     * @throws NameImportException if no number follows
     */
    protected int readCodedInt() {
        read('^');
        char close = closing(peek());
        // The closing bracket must match the opening one ("^(5]" throws), and spaces are allowed
        // inside: "^( 5 )".
        if (close != 0) {
            read();
            skipSpaces();
            int res = readPlainOrSuperscriptInt();
            skipSpaces();
            mustRead(close);
            return res;
        }
        return readPlainOrSuperscriptInt();
    }

    private int readPlainOrSuperscriptInt() {
        int res = readOptionalInt();
        // Plain digits are tried first and the two kinds are never joined: "5⁶" reads 5 only.
        if (res == -1) {
            res = readOptionalSuperscriptInt();
        }
        if (res == -1) {
            throw new NameImportException("Number expected after '" + source.getReadText() + "'");
        }
        return res;
    }

    private static char closing(char open) {
        switch (open) {
            case '(':
                return ')';
            case '[':
                return ']';
            case '{':
                return '}';
            default:
                return 0;
        }
    }

    /**
     * @return the value of a superscript digit, -1 for any other character
     */
    static int superscriptDigit(char c) {
        switch (c) {
            case '\u2070':
                return 0;
            case '\u00B9':
                return 1;
            case '\u00B2':
                return 2;
            case '\u00B3':
                return 3;
            default:
                // ⁴ to ⁹ are consecutive from U+2074, so subtracting U+2070 gives 4 to 9; ¹, ² and
                // ³ lie in Latin-1, hence the separate cases.
                if (c >= '\u2074' && c <= '\u2079') {
                    return c - '\u2070';
                }
                return -1;
        }
    }
}
