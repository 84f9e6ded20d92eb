package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

/**
 * Converts systematic (IUPAC and CAS) names: lexer, rewrite-rule parser, structure builder.
 */
public class SystematicConverter implements NameConverter {
    @Override
    public Molecule convert(String name) throws NameFormatException {
        throw new UnsupportedOperationException("Systematic name conversion is not there yet [n2s-systematic]");
    }

    /**
     * The lexer reports names that end too early with a NamePrefixException.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }

    /**
     * Checks a structure built from a systematic name, and fixes it in place where possible.
     */
    public static void check(Molecule m) {
        throw new UnsupportedOperationException("Checking systematic structures is not there yet [n2s-systematic]");
    }
}
