package beldetia.naming.n2s.lex.data;

import java.util.regex.Pattern;

/**
 * A generic group (R, R1, R', ...) standing for any substituent in a generic (Markush) name. Its
 * atoms carry the group label as alias, which survives when the locant labels are cleared.
 */
public class MarkushStr extends StructureToken {
    /** An R-group label: R, optionally numbered, optionally primed. */
    private static final Pattern LABEL = Pattern.compile("R[0-9]*'*");

    public MarkushStr(String name, String cxsmiles) {
        super(name, cxsmiles);
    }

    /**
     * @return true if the atom alias is a generic group label, which must be kept when the
     * locant labels are cleared
     */
    public static boolean isMarkush(String alias) {
        // matches() needs the whole alias to fit, so R1a or XR1 is not a group label. A null alias
        // is never one.
        return alias != null && LABEL.matcher(alias).matches();
    }
}
