package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A spiro system of monocycles named by its ring sizes, e.g. spiro[4.5]decane.
 */
public class MonoCyclicSpiroSytem extends Str {
    /** The bracketed numbers, e.g. [4.5]. */
    private final LocantList numbering;
    /** Atomic number of the ring atoms. */
    private final int atom;
    /** Atomic number of the atom alternating with {@code atom}, -1 if none. */
    private final int atom2;

    public MonoCyclicSpiroSytem(LocantList numbering, int atom) {
        this(numbering, atom, -1);
    }

    public MonoCyclicSpiroSytem(LocantList numbering, int atom, int atom2) {
        super("spiro");
        this.numbering = numbering;
        this.atom = atom;
        this.atom2 = atom2;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * Numbered from the atom next to a terminal spiro atom round the smaller terminal ring, then
     * on through each spiro atom: every number is a run of ring atoms that ends at a spiro atom,
     * a new one or the one its superscript gives. Without superscripts the first half of the runs
     * lead to new spiro atoms and the second half come back through them (dispiro[4.2.4.2]).
     */
    @Override
    public Molecule createParentMolecule() {
        List<Locant> runs = numbering.getLocantsList();
        int length = 0;
        boolean superscripts = false;
        for (Locant l : runs) {
            // Each run is read as [number of ring atoms, superscript locant or -1].
            int[] r = VonBaeyerStr.bridge(l);
            length += r[0];
            superscripts |= r[1] != -1;
        }
        // Only runs that end in a new spiro atom add one. For spiro[4.5] there is half = 1 and one
        // spiro atom, so 4 + 5 + 1 = 10 atoms, as in decane.
        int half = runs.size() / 2, spiroCount = 0;
        for (int i = 0; i < runs.size(); i++) {
            spiroCount += (superscripts ? VonBaeyerStr.bridge(runs.get(i))[1] == -1 : i < half) ? 1 : 0;
        }
        // With fewer than two runs, or an odd count of runs without superscripts, the return trip
        // through the spiro atoms cannot be paired.
        if (runs.size() < 2 || !superscripts && runs.size() % 2 != 0) {
            throw new RuntimeException("Invalid spiro descriptor [" + numbering + "]");
        }
        Molecule res = VonBaeyerStr.atoms(length + spiroCount, atom, atom2);
        List<MolAtom> spiro = new ArrayList<>();
        MolAtom first = null, prev = null;
        int next = 0;
        for (int i = 0; i < runs.size(); i++) {
            int[] r = VonBaeyerStr.bridge(runs.get(i));
            // Each run takes r[0] ring atoms plus one closing atom (j = r[0]), which is its spiro
            // atom.
            for (int j = 0; j <= r[0]; j++) {
                MolAtom a;
                if (j < r[0]) {
                    a = res.getAtom(next++);
                } else if (superscripts ? r[1] == -1 : i < half) {
                    a = res.getAtom(next++);
                    spiro.add(a);
                } else {
                    a = superscripts ? res.getAtom(r[1] - 1) : spiro.get(runs.size() - 1 - i);
                }
                if (prev == null) {
                    first = a;
                } else {
                    res.add(new MolBond(prev, a, 1));
                }
                prev = a;
            }
        }
        // The path ends on the first spiro atom. This bond closes it to atom 1: for spiro[4.5]
        // that is 5 back to 1, completing the five-membered ring.
        res.add(new MolBond(prev, first, 1));
        return res;
    }
}
