package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

/**
 * The amide class word used as a suffix: the acid group of its parent becomes an amide.
 */
public class AmideSuffix extends Suffix {
    /** The amide structure the suffix was made from. */
    private final Str source;

    public AmideSuffix(Str source, LocantList locants, int multiplicity) {
        // Without a source the name falls back to "amide" and the value is null.
        super(source == null ? "amide" : source.getName(), source == null ? null : source.getValue(), locants,
                multiplicity, 0);
        this.source = source;
    }

    /**
     * The amide group of the value; with substituents of its own (on the N) the whole amide
     * structure.
     */
    @Override
    protected Molecule createFragment() {
        // An unmodified source uses the plain fragment built from the value.
        return source != null && source.isModified() ? source.getCompleteStructure() : super.createFragment();
    }
}
