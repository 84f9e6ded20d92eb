package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.regex.Pattern;

/**
 * Converts CAS registry numbers (e.g. 64-17-5); takes no part unless the options convert CAS
 * numbers and the name has that form.
 */
public class CASNumberConverter implements NameConverter {
    private static final Pattern CAS_NUMBER = Pattern.compile("\\d{2,7}-\\d\\d-\\d");

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (!N2S.getOptions().casNumbers || !CAS_NUMBER.matcher(name).matches()) {
            return null;
        }
        throw new UnsupportedOperationException("CAS numbers are not converted yet [n2s-converters]");
    }

    /**
     * A CAS number is a single word, so there is no prefix to report.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
