package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

/**
 * Converts names that are candidates for common chemical names (option {@code candidate}): such a
 * name is answered from the dictionaries of common names only, the user dictionary first, and not
 * by systematic or other conversion.
 */
public class CandidateConverter implements NameConverter {
    /**
     * The converter holds no state, so the one shared instance serves every caller.
     */
    public static final CandidateConverter instance = new CandidateConverter();

    private CandidateConverter() {
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        Molecule res = Dictionary.getUserDict(N2S.getOptions().userDictPath).convert(name);
        // Null from both dictionaries means the name is not converted here.
        return res != null ? res : Dictionary.getTraditionalDict().convert(name);
    }

    /**
     * Candidates are whole names only.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return false;
    }
}
