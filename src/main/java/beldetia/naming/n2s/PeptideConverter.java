package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.regex.Pattern;

/**
 * Converts peptide sequences written with three-letter residue codes, e.g. Gly-Ala.
 */
public class PeptideConverter implements NameConverter {
    private static final Pattern SEQUENCE = Pattern.compile("[A-Za-z]{3}(-[A-Za-z]{3})+");

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (!SEQUENCE.matcher(name).matches()) {
            return null;
        }
        throw new UnsupportedOperationException("Peptide sequences are not converted yet [n2s-converters]");
    }

    /**
     * A sequence is a single word, so there is no prefix to report.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
