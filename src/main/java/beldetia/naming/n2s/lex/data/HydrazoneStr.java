package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A hydrazone-type class word (hydrazone, semicarbazone...) that joins a carbonyl compound by a
 * double bond: the compound named with it is its substituent, whose C=O oxygen it replaces.
 */
public class HydrazoneStr extends StructureToken {

    public HydrazoneStr(String name, String cxsmiles) {
        super(name, cxsmiles);
    }

    /**
     * A carbonyl compound loses the oxygen of its C=O, and its carbon is double bonded to the
     * default atom of the hydrazone; any other part connects as usual.
     */
    @Override
    public void connect(Str part) {
        Molecule m = part.getCompleteStructure();
        for (MolAtom o : m.getAtomArray()) {
            if (o.getAtno() == 8 && o.getBondCount() == 1 && o.getBond(0).getType() == 2
                    && o.getLigand(0).getAtno() == 6) {
                MolAtom c = o.getLigand(0);
                m.removeAtom(o);
                fuseCleared(getParentMol(), m);
                getParentMol().add(new MolBond(getDefaultSuffixPoint(), c, 2));
                return;
            }
        }
        super.connect(part);
    }
}
