package beldetia.naming.document;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a text into words at whitespace (as {@link Extractor} does) and tells where each word
 * starts. Positions count every character consumed from the underlying reader, so they are
 * offsets in the original text even when a subclass hides some characters.
 */
public class WordReader {
    /**
     * Returned by {@link #readWord()} between sentences; compare it by identity.
     */
    public static final String newSentenceMarker = new String("\n<S>\n");

    /**
     * Set by a subclass when a sentence ends; the next {@link #readWord()} returns
     * {@link #newSentenceMarker} once.
     */
    boolean newSentence = false;

    private final Reader in;
    private int charactersRead = 0;
    private int line = 1;
    private int wordStart;
    private int wordLine;
    private boolean unread = false;
    private int unreadChar;
    private int unreadPosition;

    public WordReader(Reader in) {
        this.in = in;
    }

    /**
     * The only source of characters; subclasses may override it to filter the text.
     * @return the next character, -1 at the end
     */
    int read() throws IOException {
        int c = in.read();
        if (c != -1) {
            // Only real characters are counted. The end of input leaves both counters unchanged.
            charactersRead++;
            if (c == '\n') {
                line++;
            }
        }
        return c;
    }

    /**
     * @return the next word, {@link #newSentenceMarker} at a sentence break, null at the end
     */
    public String readWord() throws IOException {
        int c;
        int position;
        // This is the character held back at a sentence break, with the position it had when read.
        if (unread) {
            unread = false;
            c = unreadChar;
            position = unreadPosition;
        } else {
            do {
                c = read();
            } while (c != -1 && Extractor.isWhitespace((char) c));
            // read has already counted this character, so the position is 1-based. Example: in "
            // ab", a is the third character, so its position is 3.
            position = charactersRead;
        }
        // The check comes after skipping whitespace, so the marker precedes the next word. At the
        // end of input, the marker is returned first and then null.
        if (newSentence) {
            // The first character of the next word waits for the next call.
            newSentence = false;
            unread = true;
            unreadChar = c;
            unreadPosition = position;
            return newSentenceMarker;
        }
        if (c == -1) {
            return null;
        }
        wordStart = position;
        // line counts the newlines read so far, so it is the line of the word's first character.
        wordLine = line;
        StringBuilder word = new StringBuilder();
        do {
            word.append((char) c);
        } while ((c = read()) != -1 && !Extractor.isWhitespace((char) c));
        return word.toString();
    }

    /**
     * @return the 1-based line number of the last word
     */
    public int getLine() {
        return wordLine;
    }

    /**
     * @return the 1-based offset of the first character of the last word
     */
    public int getWordStart() {
        return wordStart;
    }

    /**
     * @return the number of characters read so far
     */
    public int getCharacterPosition() {
        return charactersRead;
    }
}
