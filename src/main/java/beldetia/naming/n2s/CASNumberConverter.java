package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.regex.Pattern;

/**
 * Converts CAS registry numbers (e.g. 64-17-5). A number of that form with the right check digit
 * is looked up as a name in the user and the traditional dictionary; a wrong check digit or a
 * number neither lists fails. Unless the options convert CAS numbers such a number is a
 * {@link NameFormatException.FilteredCase}, so the dictionaries after this converter do not answer
 * it either.
 */
public class CASNumberConverter implements NameConverter {
    /**
     * Two to seven digits, then two digits, then the single check digit; the whole name must
     * match, with no spaces.
     */
    public static final Pattern CAS_NUMBER = Pattern.compile("\\d{2,7}-\\d\\d-\\d");

    @Override
    public Molecule convert(String name) throws NameFormatException {
        // A name of another form is not refused here; null lets the next converter try it.
        if (!CAS_NUMBER.matcher(name).matches()) {
            return null;
        }
        Options options = N2S.getOptions();
        // The option is tested before the check digit, so with CAS numbers off even a malformed
        // number is only filtered.
        if (!options.casNumbers) {
            throw new NameFormatException.FilteredCase("CAS number not converted: " + name);
        }
        if (!hasValidCheckDigit(name)) {
            throw new NameFormatException("Wrong check digit in CAS number: " + name);
        }
        // The user dictionary is asked first, so its entries win over the traditional dictionary
        // for the same number.
        Molecule res = Dictionary.getUserDict(options.userDictPath).convert(name);
        if (res == null) {
            res = Dictionary.getTraditionalDict().convert(name);
        }
        if (res == null) {
            throw new NameFormatException("Unknown CAS number: " + name);
        }
        return res;
    }

    /**
     * The check digit is the sum of the other digits, each multiplied by its position counted
     * from the right, modulo 10.
     */
    public static boolean hasValidCheckDigit(String number) {
        String digits = number.replace("-", "");
        int last = digits.length() - 1;
        int sum = 0;
        // For 64-17-5 the digits are 64175: 7*1 + 1*2 + 4*3 + 6*4 = 45, and 45 % 10 = 5 matches
        // the last digit.
        for (int i = last - 1; i >= 0; i--) {
            sum += (last - i) * (digits.charAt(i) - '0');
        }
        return sum % 10 == digits.charAt(last) - '0';
    }

    /**
     * A CAS number is a single word, so there is no prefix to report.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
