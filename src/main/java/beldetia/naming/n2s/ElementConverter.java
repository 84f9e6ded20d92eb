package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

/**
 * Converts element names and symbols into single atoms; takes no part unless the options
 * convert elements ({@link Options.OnOffDefault#On}).
 */
public class ElementConverter implements NameConverter {
    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (N2S.getOptions().convertElements != Options.OnOffDefault.On) {
            return null;
        }
        throw new UnsupportedOperationException("Element names are not converted yet [n2s-converters]");
    }

    /**
     * Element names are single words, so there is no prefix to report.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }

    /**
     * Records that a name found elsewhere (e.g. in a dictionary) stands for a lone element that
     * the options do not convert.
     */
    public static void reportNonConversion(String name) {
        logger.fine("Element not converted: " + name);
    }

    private static final Logger logger = LoggingUtil.getLogger(ElementConverter.class);
}
