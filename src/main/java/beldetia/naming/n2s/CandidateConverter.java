package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

/**
 * Converts names that are candidates for common chemical names (option {@code candidate}).
 */
public class CandidateConverter implements NameConverter {
    public static final CandidateConverter instance = new CandidateConverter();

    private CandidateConverter() {
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        throw new UnsupportedOperationException("Candidate names are not converted yet [n2s-converters]");
    }

    /**
     * Candidates are whole names only.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return false;
    }
}
