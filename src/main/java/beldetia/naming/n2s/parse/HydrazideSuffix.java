package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The hydrazide class word used as a suffix: the acid group of its parent becomes a hydrazide.
 */
public class HydrazideSuffix extends Suffix {
    /** The hydrazide structure the suffix was made from. */
    private final Str source;

    public HydrazideSuffix(Str source, LocantList locants, int multiplicity) {
        // Without a source the suffix is named "hydrazide" and has no value.
        super(source == null ? "hydrazide" : source.getName(), source == null ? null : source.getValue(), locants,
                multiplicity, 0);
        this.source = source;
    }

    /**
     * The hydrazide group of the value; with substituents of its own the whole structure.
     */
    @Override
    protected Molecule createFragment() {
        // A source carrying its own substituents contributes its complete structure, not just the
        // plain group.
        return source != null && source.isModified() ? source.getCompleteStructure() : super.createFragment();
    }

    /**
     * On an acid named before it ("... acid hydrazide") the OH of each acid group becomes the
     * NH-NH2 (locants N and N', then N'' and N''' ...); on other parents the hydrazide group is added as a suffix.
     */
    @Override
    public boolean connect(Str parent) {
        MolAtom[] acids = parent.getParentEsterificationPoints();
        // A locant, a parent that is not an acid, or fewer acid points than the multiplier all
        // send the suffix to the generic connection.
        if (hasLocant() || !parent.isAcid() || acids.length < getMultiplicity()) {
            return super.connect(parent);
        }
        for (int i = 0; i < getMultiplicity(); i++) {
            MolAtom n = acids[i];
            // The acid atom becomes the first N in place, so it keeps its bond to the acid carbon.
            n.setAtno(7);
            MolAtom n2 = new MolAtom(7);
            parent.getParentMol().add(n2);
            parent.getParentMol().add(new MolBond(n, n2));
            // Each group takes two primes more than the last: i = 0 gives N and N', i = 1 gives
            // N'' and N'''.
            parent.setLocant(n, "N" + "'".repeat(2 * i));
            parent.setLocant(n2, "N" + "'".repeat(2 * i + 1));
            // Only the added NH2 nitrogen is new. The converted atom already belonged to the
            // parent.
            getGeneratedAtoms().add(n2);
        }
        return true;
    }
}
