package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Molecule helpers of the name-to-structure code.
 */
public class Util {
    private Util() {
    }

    /**
     * @return a new empty molecule
     */
    public static Molecule newMolecule() {
        return new Molecule();
    }

    /**
     * Reads a structure given as SMILES, CXSMILES or any other format the importer recognizes.
     */
    public static Molecule parseSmilesOrAny(String s) throws MolFormatException {
        return MolImporter.importMol(s);
    }

    /**
     * @return the property as text, or null if it is not set
     */
    public static String getProperty(Molecule m, String key) {
        return m.getProperty(key);
    }

    /**
     * @return the number of implicit hydrogens of the atom, from its element, charge, radical and
     * bonds
     */
    public static int getImplicitHcount(MolAtom a) {
        // Recomputed for the current bonds and charge before it is read.
        a.valenceCheck();
        return a.getImplicitHcount();
    }

    /**
     * @return the sum of the charges of the atoms
     */
    public static int getCharge(Molecule m) {
        int res = 0;
        for (MolAtom a : m.getAtomArray()) {
            res += a.getCharge();
        }
        return res;
    }

    /**
     * @return one number per atom, in atom order, equal for atoms that the symmetry of the graph
     * makes equivalent
     */
    public static int[] getGraphInvariants(Molecule m) {
        int n = m.getAtomCount();
        long[] inv = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            // Each field below the atomic number has 4 bits, and +8 maps charges -8..7 to 0..15.
            // The fields stay apart only while bond and hydrogen counts are below 16. For example
            // a neutral C with 3 bonds and 1 H gives ((6*16+3)*16+1)*16+8 = 25368.
            inv[i] = ((a.getAtno() * 16L + a.getBondCount()) * 16 + getImplicitHcount(a)) * 16 + a.getCharge() + 8;
        }
        int[] classes = rank(inv);
        // Each round adds the sorted classes of the neighbours (with bond types) until the number
        // of classes stops growing.
        for (int count = distinct(classes); ; ) {
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                long[] ligands = new long[a.getBondCount()];
                for (int b = 0; b < ligands.length; b++) {
                    // Times 16 keeps bond types 0 to 15 apart for the same neighbour class.
                    ligands[b] = classes[m.indexOf(a.getLigand(b))] * 16L + a.getBond(b).getType();
                }
                // Sorting makes the key independent of the order in which the atom's bonds are
                // stored.
                Arrays.sort(ligands);
                long h = classes[i];
                for (long l : ligands) {
                    // The atom's own class comes first, then the sorted neighbour keys; the long
                    // arithmetic wraps on overflow.
                    h = h * 1000003 + l;
                }
                inv[i] = h;
            }
            int[] next = rank(inv);
            int nextCount = distinct(next);
            classes = next;
            // A round that adds no class ends the refinement, and the latest ranking is returned.
            if (nextCount == count) {
                return classes;
            }
            count = nextCount;
        }
    }

    /** @return for each value its rank among the distinct values */
    private static int[] rank(long[] values) {
        long[] sorted = Arrays.stream(values).distinct().sorted().toArray();
        int[] res = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // The index in the distinct sorted values is the rank, e.g. {30, 10, 30} gives {1, 0,
            // 1}.
            res[i] = Arrays.binarySearch(sorted, values[i]);
        }
        return res;
    }

    private static int distinct(int[] classes) {
        return (int) Arrays.stream(classes).distinct().count();
    }

    /**
     * @return true if the atom lies on a ring of its molecule
     */
    public static boolean isRingAtom(MolAtom a) {
        Molecule m = a.getParent();
        // An atom with no parent molecule lies on no ring.
        if (m == null) {
            return false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            // A negative index means the bond is not in the molecule, and it is skipped.
            int index = m.indexOf(a.getBond(i));
            if (index >= 0 && m.isRingBond(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the atom is the OH (or its S, Se, Te analogue) of a carboxylic-type acid
     * group
     */
    public static boolean isOHOrAnalogInCOOH(MolAtom a) {
        // A single-bonded chalcogen with one implicit H, bonded to a carbon that also carries a
        // double bond to a chalcogen: C(=O)OH, and also C(=S)SH or C(=O)SH.
        if (!Chem.isChalcogen(a.getAtno()) || a.getBondCount() != 1 || a.getBond(0).getType() != 1
                || getImplicitHcount(a) != 1) {
            return false;
        }
        MolAtom c = a.getLigand(0);
        if (c.getAtno() != 6) {
            return false;
        }
        for (int i = 0; i < c.getBondCount(); i++) {
            if (c.getBond(i).getType() == 2 && Chem.isChalcogen(c.getLigand(i).getAtno())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives a double bond the cis/trans configuration of {@code flag}.
     */
    public static void setEZ(MolBond bond, int flag) {
        // The flag names the higher ranked ligands; it is translated to the first ligands, which
        // the bond stores.
        flag = swapLigands(bond, flag);
        if (flag == 0) {
            throw new RuntimeException("No cis/trans configuration on this bond");
        }
        bond.setFlags(flag, MolBond.CIS | MolBond.TRANS);
    }

    /**
     * @return the CIP descriptor of a double bond: 'Z' when its higher ranked ligands lie on the same
     * side, 'E' when on opposite sides, 0 when it has no cis/trans configuration
     */
    public static char getEZ(MolBond bond) {
        int flag = bond.getFlags() & (MolBond.CIS | MolBond.TRANS);
        // Both bits set, or neither, counts as no configuration.
        flag = flag == MolBond.CIS || flag == MolBond.TRANS ? swapLigands(bond, flag) : 0;
        return flag == MolBond.CIS ? 'Z' : flag == MolBond.TRANS ? 'E' : 0;
    }

    /**
     * @return the cis/trans flag of the first ligands of the bond for the flag of its higher ranked
     * ligands, which is also the reverse; 0 when a ligand is missing or the ranks tie
     */
    private static int swapLigands(MolBond bond, int flag) {
        MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
        MolAtom r1 = firstLigand(a1, a2), r2 = firstLigand(a2, a1);
        MolAtom h1 = higherLigand(a1, a2), h2 = higherLigand(a2, a1);
        if (r1 == null || r2 == null || h1 == null || h2 == null) {
            return 0;
        }
        // The flag relates the higher ranked ligands; the bond stores it for the first ligands.
        return (r1 != h1) != (r2 != h2) ? (flag == MolBond.CIS ? MolBond.TRANS : MolBond.CIS) : flag;
    }

    private static MolAtom firstLigand(MolAtom a, MolAtom not) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i) != not) {
                return a.getLigand(i);
            }
        }
        return null;
    }

    /**
     * @return the ligand of a (other than not) that ranks higher by atomic numbers, explored
     * sphere by sphere; a lone ligand ranks above the implicit hydrogen; null for a tie
     */
    private static MolAtom higherLigand(MolAtom a, MolAtom not) {
        List<MolAtom> ligands = new ArrayList<>(Arrays.asList(a.getLigands()));
        ligands.remove(not);
        if (ligands.size() == 1) {
            // An explicit H against an implicit H is a tie, so it gives null.
            return ligands.get(0).getAtno() > 1 || getImplicitHcount(a) == 0 ? ligands.get(0) : null;
        }
        // Ends with no other ligand, or with more than two, have no cis/trans ranking here.
        if (ligands.size() != 2) {
            return null;
        }
        List<MolAtom[]> s1 = new ArrayList<>(), s2 = new ArrayList<>();
        // Each entry pairs an atom with the one it was reached from, so the walk does not step
        // back.
        s1.add(new MolAtom[] {ligands.get(0), a});
        s2.add(new MolAtom[] {ligands.get(1), a});
        // A few spheres decide in practice; the limits keep rings from being explored forever.
        for (int depth = 0; depth < 12 && s1.size() < 5000 && !(s1.isEmpty() && s2.isEmpty()); depth++) {
            int c = compareSpheres(s1, s2);
            if (c != 0) {
                return ligands.get(c > 0 ? 0 : 1);
            }
            s1 = nextSphere(s1);
            s2 = nextSphere(s2);
        }
        return null;
    }

    /** Compares the atomic numbers of two spheres, both sorted from high to low. */
    private static int compareSpheres(List<MolAtom[]> s1, List<MolAtom[]> s2) {
        int[] z1 = atnos(s1), z2 = atnos(s2);
        for (int i = 0; i < Math.max(z1.length, z2.length); i++) {
            // The shorter sphere is padded with 0, so with equal leading numbers the sphere with
            // more atoms ranks higher.
            int c = Integer.compare(i < z1.length ? z1[i] : 0, i < z2.length ? z2[i] : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int[] atnos(List<MolAtom[]> sphere) {
        int[] z = new int[sphere.size()];
        for (int i = 0; i < z.length; i++) {
            // Negating, sorting and negating again gives descending order.
            z[i] = -sphere.get(i)[0].getAtno();
        }
        Arrays.sort(z);
        for (int i = 0; i < z.length; i++) {
            z[i] = -z[i];
        }
        return z;
    }

    /**
     * The atoms one bond further out, each with the atom it was reached from: a multiple bond
     * counts its far atom once more (as an end, {from} null) and implicit hydrogens count as H.
     */
    private static List<MolAtom[]> nextSphere(List<MolAtom[]> sphere) {
        List<MolAtom[]> res = new ArrayList<>();
        for (MolAtom[] p : sphere) {
            MolAtom at = p[0];
            // Duplicate ends (from null) and hydrogens are not explored further.
            if (p[1] == null || at.getAtno() == 1) {
                continue;
            }
            for (int i = 0; i < at.getBondCount(); i++) {
                MolAtom l = at.getLigand(i);
                // The bond back is not followed, but each order above 1 adds a duplicate of the
                // atom it came from. Types above 3 add none.
                if (l == p[1]) {
                    int order = at.getBond(i).getType();
                    for (int k = 1; k < order && order <= 3; k++) {
                        res.add(new MolAtom[] {p[1], null});
                    }
                    continue;
                }
                res.add(new MolAtom[] {l, at});
                for (int k = 1; k < at.getBond(i).getType() && at.getBond(i).getType() <= 3; k++) {
                    res.add(new MolAtom[] {l, null});
                }
            }
            for (int h = getImplicitHcount(at); h > 0; h--) {
                // One shared atom stands for every implicit H; only its atomic number is read, and
                // as an H it is never expanded.
                res.add(new MolAtom[] {HYDROGEN, null});
            }
        }
        return res;
    }

    private static final MolAtom HYDROGEN = new MolAtom(1);

    /**
     * Adds the bond to the molecule unless its two atoms are bonded already.
     */
    public static void addBond(Molecule m, MolBond bond) {
        MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
        // Bonds of an atom to itself, and second bonds between the same two atoms, are dropped
        // without notice.
        if (a1 != a2 && a1.getBondTo(a2) == null) {
            m.add(bond);
        }
    }

    /**
     * Marks the atom as the place for an indicated hydrogen when the name gives none.
     */
    public static void enableDefaultHydro(MolAtom a) {
        String alias = a.getAliasstr();
        // The alias stays a comma-separated list, so earlier entries are kept.
        a.setAliasstr(alias == null ? DEFAULT_HYDRO : alias + "," + DEFAULT_HYDRO);
    }

    /** The locant keyword of the atom that carries the indicated hydrogen by default. */
    public static final String DEFAULT_HYDRO = "defHydro";
}
