package beldetia.naming.n2s.lex.data;

/**
 * A numeral morpheme: a multiplier (di, tri, bis, tetrakis), a ring-assembly numeral (bi, ter,
 * quater) or a carbon-chain numeral (pent, hex, ...). The data is the number it stands for; the
 * value is the same number as text.
 */
public class Number extends Token {

    /**
     * How a numeral may be used: only as a multiplier, as a multiplier or as a chain length,
     * as a Latin ring-assembly numeral, or only as a chain length.
     */
    public enum Type {
        MULTIPLIER, BOTH, LATIN, CARBONCHAIN
    }

    private final int data;
    private final Type type;

    public Number(String name, int data, Type type) {
        super(name);
        this.data = data;
        this.type = type;
        // The value is always the number in digits, e.g. "3" for tri, whatever the name.
        setValue(Integer.toString(data));
    }

    public int getData() {
        return data;
    }

    public Type getNumberType() {
        return type;
    }

    /**
     * bis, tris, tetrakis, ...: multipliers of a whole bracketed substituent.
     */
    public boolean isComplexMultiplier() {
        // Decided only by the ending of the name, so every -is multiplier counts, tetrakis as well
        // as bis.
        return name != null && name.endsWith("is");
    }

    @Override
    public String getTypeInString() {
        return type.name();
    }
}
