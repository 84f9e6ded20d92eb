package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A monocycle of alternating double bonds named by its size, e.g. [10]annulene, optionally
 * benzo-fused (benzo[8]annulene).
 */
public class Annulene extends Str {
    /** Number of ring atoms. */
    private final int size;
    private final boolean benzo;

    public Annulene(int size, boolean benzo) {
        super("annulene");
        this.size = size;
        this.benzo = benzo;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * The ring with alternating double bonds (numbered 1 to size); an odd ring has aromatic bonds,
     * left to indicated hydrogen and dearomatisation (1H-[7]annulene). Benzo[n]annulene is
     * numbered by fusion: the benzene ring 1 to 4, 4a, the large ring 5 to n+2, (n+2)a; its rings
     * have aromatic bonds.
     */
    @Override
    public Molecule createParentMolecule() {
        // Benzo fusion shares two atoms, so the count is n+6-2: benzo[8]annulene has 12 atoms.
        int n = benzo ? size + 4 : size;
        Molecule res = VonBaeyerStr.atoms(n, 6, -1);
        for (int i = 0; i < n; i++) {
            // Even unfused rings alternate starting with a double bond between the first two
            // atoms; the closing bond has an odd index, so it stays single and the pattern holds
            // all the way round.
            int type = benzo || size % 2 == 1 ? 4 : i % 2 == 0 ? 2 : 1;
            res.add(new MolBond(res.getAtom(i), res.getAtom((i + 1) % n), type));
        }
        if (benzo) {
            // For size 8, index 4 becomes 4a, 5 to 10 keep their index, and index 11 (first
            // written as 11 by the loop) becomes 10a.
            res.getAtom(4).setAliasstr("4a");
            for (int i = 5; i < n; i++) {
                res.getAtom(i).setAliasstr(String.valueOf(i));
            }
            res.getAtom(n - 1).setAliasstr((n - 2) + "a");
            // The 4a-10a bond closes the benzene ring of atoms 0 to 4 and 11; atoms 4 to 11 form
            // the large ring.
            res.add(new MolBond(res.getAtom(4), res.getAtom(n - 1), 4));
        }
        return res;
    }
}
