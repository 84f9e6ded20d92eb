// Stand-in for the chemistry toolkit's beldetia.struc.Sgroup: a typed group of atoms of a molecule.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Sgroup {
    private final int type;
    protected final List<MolAtom> atoms = new ArrayList<>();

    /** @param type 2 = multiple group, 9 = data group */
    protected Sgroup(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** @return a copy whose atoms are mapped through the given atom map */
    protected Sgroup copy(Map<MolAtom, MolAtom> atomMap) {
        Sgroup g = new Sgroup(type);
        copyAtoms(g, atomMap);
        return g;
    }

    protected void copyAtoms(Sgroup target, Map<MolAtom, MolAtom> atomMap) {
        for (MolAtom a : atoms) target.atoms.add(atomMap.getOrDefault(a, a));
    }
}
