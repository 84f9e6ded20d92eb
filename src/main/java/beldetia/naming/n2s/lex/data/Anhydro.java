/*
 * Anhydro prefix with no fragment of its own. It stores one locant list and, when attached to its
 * parent, pairs those locants and fuses the two oxygen atoms they name into one. Before the
 * fusion, a double bond on either oxygen is lowered to a single bond.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Anhydro extends Str {

    public Anhydro() {
        name = "anhydro";
    }

    @Override
    public Molecule createParentMolecule() {
        return null;
    }

    @Override
    public boolean consume(LocantList locants, int mul) {
        // A second locant list is refused, since only one set is kept.
        if (locantsBefore.hasLocant()) {
            return false;
        }
        locantsBefore = locants;
        return true;
    }


    @Override
    protected void connectToParent(Str parent) {
        if (!locantsBefore.hasLocant()) {
            throw new RuntimeException("Missing locants for anhydro");
        }
        // Each complex locant carries one pair. A plain list must hold exactly two locants, so 1,4
        // merges O1 with O4.
        if (locantsBefore.getType() == LocantList.COMPLEX) {
            for (Locant l : locantsBefore.getLocantsList()) {
                ComplexLocant cl = (ComplexLocant) l;
                merge(cl.getFirstLocant(), cl.getSecondLocant());
            }
            return;
        } else {
            if (locantsBefore.size() != 2) {
                throw new RuntimeException("Expecting 2 locants for anhydro");
            }
            Locant l0 = locantsBefore.getLocant(0);
            Locant l1 = locantsBefore.getLocant(1);
            merge(l0, l1);
        }
    }

    private void merge(Locant l0, Locant l1) {
        // Plain locants become oxygen locants (atomic number 8), so 2 is looked up in the parent
        // as O2.
        l0 = new AtomLocant(l0, 8);
        l1 = new AtomLocant(l1, 8);
        MolAtom o0 = parent.getAtom(l0);
        MolAtom o1 = parent.getAtom(l1);
        // Only the first bond of each oxygen is checked, and a double bond there drops to single
        // before the two atoms are merged.
        if (o0.getBond(0).getType() == 2) {
            o0.getBond(0).setType(1);
        }
        if (o1.getBond(0).getType() == 2) {
            o1.getBond(0).setType(1);
        }

        parent.mergeAtoms(o0, o1);
    }

    @Override
    public boolean hasLocant(Locant l, boolean strictGreek) {
        return false;
    }
}
