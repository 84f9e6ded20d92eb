package beldetia.naming.document;

import org.xml.sax.Locator;

/**
 * A locator that also knows the character offset in the source document.
 */
public interface ExtendedLocator extends Locator {
    /**
     * @return the 1-based offset of the character just after the current
     *         {@code characters} chunk in the source document
     */
    int getCharacterOffset();
}
