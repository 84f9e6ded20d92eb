package beldetia.naming.n2s.lex;

import java.io.Reader;
import java.io.StringReader;

/**
 * The text a lexer scans, with a cursor that separates the part already read from the rest.
 */
public class StringSource {
    private final String text;
    private int position = 0;

    public StringSource(String text) {
        // A null text reads as empty, so hasMore is false from the start.
        this.text = text == null ? "" : text;
    }

    /**
     * @return true if there are characters left after the cursor
     */
    public boolean hasMore() {
        return position < text.length();
    }

    /**
     * @return the number of characters left after the cursor
     */
    public int remaining() {
        return text.length() - position;
    }

    /**
     * @return the text before the cursor
     */
    public String getReadText() {
        return text.substring(0, position);
    }

    /**
     * @return the text after the cursor
     */
    public String remainder() {
        return text.substring(position);
    }

    /**
     * @return the first {@code length} characters after the cursor (fewer if the text ends
     * earlier)
     */
    public String remainder(int length) {
        // A negative length counts as 0. E.g. at position 3 of a 5-character text, remainder(4)
        // gives the last 2 characters.
        return text.substring(position, Math.min(text.length(), position + Math.max(0, length)));
    }

    /**
     * Moves the cursor by {@code offset} characters, forwards or (negative) backwards.
     *
     * @throws IllegalArgumentException if the cursor would leave the text
     */
    public void move(int offset) {
        int target = position + offset;
        // The cursor may stand at text.length(), with everything read, but never past it.
        if (target < 0 || target > text.length()) {
            throw new IllegalArgumentException("Cannot move " + offset + " from " + position
                    + " in a text of " + text.length() + " characters");
        }
        position = target;
    }

    /**
     * @return a reader over the text after the cursor
     */
    public Reader getReader() {
        return getReader(0);
    }

    /**
     * @return a reader over the text that starts {@code skip} characters after the cursor
     */
    public Reader getReader(int skip) {
        // A skip past the end gives an empty reader rather than an exception; a negative skip
        // counts as 0.
        return new StringReader(text.substring(Math.min(text.length(), position + Math.max(0, skip))));
    }

    /**
     * @return the character {@code offset} places from the cursor (0 is the next one to read,
     * -1 the last one read), or 0 outside the text
     */
    char charAt(int offset) {
        int i = position + offset;
        // 0 stands for a place outside the text, so callers can look before the start or past the
        // end without a bounds check.
        if (i < 0 || i >= text.length()) {
            return 0;
        }
        return text.charAt(i);
    }

    /**
     * @return true if the text after the cursor starts with {@code s}
     */
    boolean startsWith(String s) {
        return text.startsWith(s, position);
    }

    /**
     * @return true if the text after the cursor, skipped by {@code offset} characters, starts
     * with {@code s}
     */
    boolean startsWith(String s, int offset) {
        int i = position + offset;
        return i >= 0 && text.startsWith(s, i);
    }

    @Override
    public String toString() {
        return getReadText() + "|" + remainder();
    }
}
