package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Brings a molecule into the form the analyser expects: a copy without explicit hydrogen atoms
 * (they become implicit) and without pseudo atoms. Benzene rings are recognised in both the
 * aromatic and the alternating (Kekule) form by {@link SimplePart}.
 */
class Canonicalizer {
    private Canonicalizer() {
    }

    static Molecule prepareForS2N(Molecule m) {
        Molecule c = m.cloneMolecule();
        for (MolAtom a : c.getAtomArray()) {
            int z = a.getAtno();
            // Every atom is checked, hydrogen or not, so a pseudo atom anywhere rejects the
            // molecule.
            if (z < 1 || z > 118)
                throw IUPACNamer.UnsupportedError.unsupportedPseudoAtom(z);
            // Only a neutral hydrogen with one bond can become implicit; charged or bridging
            // hydrogen stays explicit.
            if (z != 1 || a.getBondCount() != 1 || a.getCharge() != 0)
                continue;
            MolAtom heavy = a.getLigand(0);
            // Both atoms of H2 stay, and so does a hydrogen held by a multiple bond.
            if (heavy.getAtno() == 1 || a.getBond(0).getType() != 1)
                continue;
            int h = heavy.getImplicitHcount();
            c.removeAtom(a);
            heavy.setImplicitHcount(h + 1);
        }
        return c;
    }
}
