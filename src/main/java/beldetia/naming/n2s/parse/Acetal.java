package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * An acetal of an aldehyde, as in "ethanal diethyl acetal": the carbonyl compound named before
 * the word becomes its substituent, and its C=O becomes C(OR)2.
 */
public class Acetal extends Str {
    /** How many alkoxy groups the name gives (the multiplier before them). */
    private final int multiplier;
    /** The alcohol part, e.g. the ethyl of "diethyl acetal". */
    private final Str alkyl;

    public Acetal(int multiplier, Str alkyl) {
        super("acetal");
        this.multiplier = multiplier;
        this.alkyl = alkyl;
    }

    /**
     * The carbonyl compound named before the word attaches like the acid of an ester.
     */
    @Override
    public boolean isEsterParent(boolean strict) {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        // The molecule is empty because the whole structure is built in connect from the carbonyl
        // compound.
        return Util.newMolecule();
    }

    /**
     * The carbon of the C=O of the carbonyl compound gets two single-bonded oxygens, the first
     * {@code multiplier} of them carrying the alcohol part (one of them an OH for a hemiacetal).
     */
    @Override
    public void connect(Str part) {
        // Finds the carbonyl oxygen: an O with one bond, a double one, to a carbon. If several
        // match, the last in atom order wins.
        Molecule m = part.getCompleteStructure();
        MolAtom o = null;
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == 2
                    && a.getLigand(0).getAtno() == 6) {
                o = a;
            }
        }
        if (o == null) {
            throw new RuntimeException("No carbonyl group for the acetal in " + part);
        }
        fuseCleared(getParentMol(), m);
        MolAtom c = o.getLigand(0);
        // The C=O becomes C-O, and a second oxygen goes on the same carbon: C(O)(O).
        o.getBond(0).setType(1);
        MolAtom o2 = new MolAtom(8);
        getParentMol().add(o2);
        getParentMol().add(new MolBond(c, o2));
        MolAtom[] oxygens = {o, o2};
        // Multiplier 1 puts the alcohol part on the first oxygen only and leaves an OH
        // (hemiacetal); a multiplier above 2 is capped at 2. Each pass takes a new copy of the
        // alcohol part.
        for (int i = 0; i < Math.min(multiplier, 2); i++) {
            Molecule r = alkyl.cloneMe().getCompleteStructure();
            MolAtom radical = getRadical(r);
            fuseCleared(getParentMol(), r);
            getParentMol().add(new MolBond(oxygens[i], radical));
        }
    }
}
