package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

/**
 * Converts names of ions and charged fragments; takes no part unless the options convert ions.
 */
public class IonConverter implements NameConverter {
    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (!N2S.getOptions().convertIons) {
            return null;
        }
        throw new UnsupportedOperationException("Ion names are not converted yet [n2s-converters]");
    }

    /**
     * Ion names are short, so there is no prefix to report.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
