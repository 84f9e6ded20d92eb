package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Token;

/**
 * An oxidation state in round brackets, e.g. (0) or (II); the value is the number.
 */
public class RomanNumber extends Token {

    private static final String[] NUMERALS = {"0", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};

    public int value;

    public RomanNumber(int value) {
        super("(" + numeral(value) + ")");
        this.value = value;
    }

    /**
     * Values outside 0 to 9 are written in digits, e.g. 12 gives the token (12).
     */
    private static String numeral(int value) {
        if (value >= 0 && value < NUMERALS.length) {
            return NUMERALS[value];
        }
        return Integer.toString(value);
    }

    @Override
    public String getTypeInString() {
        return "ROMAN_NUMBER";
    }
}
