package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ortho-fused polycyclic ring system in its mancude form (naphthalene, anthracene, 1H-indene,
 * quinoline, ...), numbered by the fusion rules: with the rings in a horizontal row, numbering runs
 * clockwise from the most counterclockwise non-fusion atom of the right-hand ring, so it starts next
 * to a fusion atom of a terminal ring and runs away from it round the periphery; fusion carbon atoms
 * take the locant of the preceding atom with a letter (4a, 8a), fusion heteroatoms the next number.
 * Of these orientations the one that gives the lowest locants to the heteroatoms (together, then in
 * the order O, S, Se, Te, N), then to the fusion carbon atoms, then to the fusion heteroatoms wins.
 * Names, and the numberings that the retained parents keep against these rules, come from a table;
 * systems whose rings do not form such a row are taken only when the table names them. A mancude
 * heteromonocycle is taken by the same rules, numbered from any atom (pyridine, 1,3-oxazole, ...).
 */
public class GeneralFusedRingSystem extends SimplePart {
    /** A locant with the k-th letter (4a: k = 1) is encoded as its number plus k * LETTER. */
    public static final int LETTER = 1000;

    /**
     * Retained names of fused parents, keyed by their element symbols in locant order (fusion atoms
     * in lower case); a third entry gives the locants where the retained numbering differs from the
     * fusion rules, in the order of the rules' numbering.
     */
    private static final String[][] PARENTS = {
        {"CCCCcCCCCc", "naphthalene"}, {"CCCcCCCCc", "indene"}, {"CCCcCCCCCc", "azulene"},
        {"CCCCcCcCCCCcCc", "anthracene", "1,2,3,4,4a,10,10a,5,6,7,8,8a,9,9a"},
        {"CCCCccCCCCcCCc", "phenanthrene"}, {"CCCCccCCCCcCc", "fluorene"},
        {"NCCCcCCCCc", "quinoline"}, {"CNCCcCCCCc", "isoquinoline"}, {"NCNCcCCCCc", "quinazoline"},
        {"NCCNcCCCCc", "quinoxaline"}, {"NNCCcCCCCc", "cinnoline"}, {"CNNCcCCCCc", "phthalazine"},
        {"NCCcCCCCc", "indole"}, {"CNCcCCCCc", "isoindole"}, {"NNCcCCCCc", "indazole"},
        {"NCNcCCCCc", "benzimidazole"}, {"CCCnCCCCc", "indolizine"},
        {"CCCCcNcCCCCcCc", "acridine", "1,2,3,4,4a,10,10a,5,6,7,8,8a,9,9a"},
        {"CCCCcNcCCCCcc", "carbazole", "4,3,2,1,9a,9,8a,8,7,6,5,4b,4a"},
        {"NCCCC", "pyrrole"}, {"NCNCC", "imidazole"}, {"NNCCC", "pyrazole"}, {"NCCCCC", "pyridine"},
        {"NCNCCC", "pyrimidine"}, {"NCCNCC", "pyrazine"}, {"NNCCCC", "pyridazine"}};

    /** Heteroatoms in the order in which they get low locants (here and in name to structure). */
    public static final int[] SENIORITY = {8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 80};
    /** Atom classes of the fusion criteria besides single elements (atomic numbers). */
    private static final int HETERO = -1, FUSION_CARBON = -2, FUSION_HETERO = -3;

    /** The fusion analysis of one ring system of the molecule. */
    static final class Fusion {
        /** The atoms in the order of the first numbering. */
        MolAtom[] atoms;
        /** The equally good numberings: [k][0][p] = atom at position p, [k][1][i] = locant of atom i. */
        final List<int[][]> numberings = new ArrayList<int[][]>();
        /** The retained name of the parent, null when it has none. */
        String name;
        /** Index of the atom with indicated hydrogen, -1 for none. */
        int indicated = -1;
        /** Size of the heterocycle of a benzo-fused bicycle or of a heteromonocycle, 0 for other systems. */
        int benzo;
    }

    final Fusion fusion;

    GeneralFusedRingSystem(Fusion fusion, MolAtom root, int rootOrder, int principal) {
        super(fusion.atoms, true, root, rootOrder, principal);
        this.fusion = fusion;
    }

    static SimplePart create(Fusion fusion, MolAtom root, int rootOrder, int principal) {
        // benzo is above 0 only for a benzo bicycle or a heteromonocycle that is not all carbon.
        return fusion.benzo > 0 ? new BenzoHeterocycle(fusion, root, rootOrder, principal)
                : new GeneralFusedRingSystem(fusion, root, rootOrder, principal);
    }

    private static IUPACNamer.UnsupportedError unsupported(String what) {
        return new IUPACNamer.UnsupportedError(what);
    }

    /** @return a sort key of an encoded locant: 4 &lt; 4a &lt; 4b &lt; 5 */
    public static int order(int locant) {
        // Example: 4 gives 108, 4a (1004) gives 109, 4b 110, 5 135. This holds for up to 26
        // letters per number.
        return locant % LETTER * 27 + locant / LETTER;
    }

    /**
     * Analyses a ring system of ortho-fused rings in which every atom lies on the periphery, or a
     * heteromonocycle.
     * @param system the atoms joined by ring bonds
     * @param ring the ring-bonded neighbours of each atom of the system
     * @throws IUPACNamer.UnsupportedError for spiro, bridged and peri-fused systems, hydro
     * derivatives, and systems whose numbering the rules here do not give and no retained name fixes
     */
    static Fusion analyse(List<MolAtom> system, Map<MolAtom, List<MolAtom>> ring) {
        // bonds counts each ring bond from both ends, so it is twice the number of ring bonds.
        int n = system.size(), bonds = 0;
        // at: the index of each atom in the system, the bit index of the ring BitSets
        Map<MolAtom, Integer> at = new IdentityHashMap<MolAtom, Integer>();
        for (MolAtom a : system) {
            // Indices follow the list order of system, so bit i of every ring BitSet stands for
            // system.get(i).
            at.put(a, at.size());
            bonds += ring.get(a).size();
        }
        // the smallest cycle through each bond gives the rings of an ortho-fused system
        List<BitSet> rings = new ArrayList<BitSet>();
        for (MolAtom a : system)
            for (MolAtom b : ring.get(a))
                if (at.get(a) < at.get(b)) {
                    // Each bond is visited once, from the end with the lower index.
                    BitSet c = cycle(a, b, ring, at);
                    // Several bonds of one ring give the same cycle; BitSet equality drops the
                    // repeats.
                    if (!rings.contains(c))
                        rings.add(c);
                }
        // In an ortho-fused system the rings are as many as the cycle rank, and every atom lies in one
        // ring fewer than it has ring bonds (one ring for a two-connected atom, two for a fusion atom).
        int[] member = new int[n];
        for (BitSet c : rings)
            for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1))
                member[i]++;
        // The cycle rank of a connected graph is bonds - atoms + 1. Naphthalene has 22 / 2 = 11
        // bonds and 10 atoms, so 2 rings.
        boolean ok = rings.size() == bonds / 2 - n + 1;
        // A peri-fusion atom (three ring bonds, three rings) or a spiro atom (four ring bonds, two
        // rings) fails this count.
        for (MolAtom a : system)
            ok &= member[at.get(a)] == ring.get(a).size() - 1;
        if (!ok)
            throw unsupported("spiro, bridged and peri-fused ring systems");
        Fusion f = new Fusion();
        // Hydro derivatives throw before any numbering is tried. f.indicated is set here as an
        // index into system.
        checkMancude(system, ring, at, f);
        // periphery: the bonds in one ring only
        Map<MolAtom, List<MolAtom>> outer = new IdentityHashMap<MolAtom, List<MolAtom>>();
        // A fusion bond lies in two rings and is left out. After the checks above, each atom has
        // exactly two periphery neighbours, which walk relies on.
        for (MolAtom a : system) {
            List<MolAtom> p = new ArrayList<MolAtom>();
            for (MolAtom b : ring.get(a))
                if (common(rings, at.get(a), at.get(b)) == 1)
                    p.add(b);
            outer.put(a, p);
        }
        // orientations: start next to either fusion atom of a terminal ring, away from it
        boolean row = true;
        List<MolAtom[]> walks = new ArrayList<MolAtom[]>();
        for (BitSet c : rings) {
            List<MolAtom> fusionAtoms = new ArrayList<MolAtom>();
            boolean carbocycle = true;
            for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1)) {
                // Fusion atoms are the ones with three ring bonds.
                if (ring.get(system.get(i)).size() == 3)
                    fusionAtoms.add(system.get(i));
                carbocycle &= system.get(i).getAtno() == 6;
            }
            int size = c.cardinality();
            // a six-membered ring within the row is fused at opposite bonds
            if (size == 6)
                for (MolAtom x : fusionAtoms)
                    for (MolAtom y : fusionAtoms)
                        row &= x.getBondTo(y) == null || common(rings, at.get(x), at.get(y)) == 2;
            // A row allows rings of 5 to 7 atoms that are terminal, or rings of up to six atoms
            // fused on two sides.
            row &= size >= 5 && size <= 7 && (fusionAtoms.size() == 2 || fusionAtoms.size() == 4 && size <= 6);
            // only a terminal ring (two fusion atoms) starts the numbering
            if (fusionAtoms.size() != 2)
                continue;
            // a bicycle with a benzene ring: the other ring has n - 4 atoms, the two fusion atoms included
            if (rings.size() == 2 && size == 6 && carbocycle)
                f.benzo = n - 4;
            // b is the neighbour of start inside the terminal ring. The walk begins at b and moves
            // away from start, giving two walks per terminal ring, one each way round.
            for (MolAtom start : fusionAtoms)
                for (MolAtom b : outer.get(start))
                    if (c.get(at.get(b)))
                        walks.add(walk(start, b, outer, n));
        }
        // a heteromonocycle: the numbering may start at any atom and run either way
        if (rings.size() == 1) {
            // A single ring has no fusion atoms, so the loop above added nothing; all n starts in
            // both directions are tried.
            row = true;
            f.benzo = n;
            for (MolAtom a : system)
                for (MolAtom b : outer.get(a))
                    walks.add(walk(a, b, outer, n));
        }
        // both rings carbocyclic: no heterocycle to name
        boolean carbon = true;
        for (MolAtom a : system)
            carbon &= a.getAtno() == 6;
        // An all-carbon system such as naphthalene or benzene has no heterocycle to name.
        if (f.benzo > 0 && carbon)
            f.benzo = 0;
        // the best orientations by heteroatoms, fusion carbon atoms, fusion heteroatoms
        List<int[]> best = new ArrayList<int[]>();
        List<MolAtom[]> bestWalks = new ArrayList<MolAtom[]>();
        int[] bestKey = null;
        // Every walk counts the same atoms, so the criteria arrays have equal group sizes and
        // compare position by position.
        for (MolAtom[] walk : walks) {
            int[] loc = fusionLocants(walk, ring);
            int[] key = fusionCriteria(walk, loc, ring);
            // The first walk always becomes the best. Ties are kept together as equally good
            // numberings.
            int cmp = bestKey == null ? -1 : compare(key, bestKey);
            if (cmp < 0) {
                best.clear();
                bestWalks.clear();
                bestKey = key;
            }
            if (cmp <= 0) {
                best.add(loc);
                bestWalks.add(walk);
            }
        }
        // the retained parents are looked up by the element symbols of the first best walk
        StringBuilder key = new StringBuilder();
        // Fusion atoms are in lower case: naphthalene's walk reads "CCCCcCCCCc".
        for (MolAtom a : bestWalks.get(0)) {
            String s = MolAtom.symbolOf(a.getAtno());
            key.append(ring.get(a).size() == 3 ? s.toLowerCase() : s);
        }
        String[] parent = null;
        for (String[] p : PARENTS)
            if (p[0].equals(key.toString()))
                parent = p;
        // Ring systems that do not form a row are numbered only through a retained name.
        if (parent == null && !row)
            throw unsupported("this arrangement of fused rings");
        // a retained numbering replaces the locants of every best orientation
        if (parent != null && parent.length > 2) {
            // The third entry holds one locant per walk position, so it fits every best walk
            // alike.
            String[] retained = parent[2].split(",");
            for (int[] loc : best)
                for (int p = 0; p < n; p++) {
                    String l = retained[p];
                    char last = l.charAt(l.length() - 1);
                    // "4a" becomes 4 + 1 * LETTER = 1004; "10" stays 10.
                    loc[p] = !Character.isLetter(last) ? Integer.parseInt(l)
                            : Integer.parseInt(l.substring(0, l.length() - 1)) + (last - 'a' + 1) * LETTER;
                }
        }
        f.name = parent == null ? null : parent[1];
        // the atoms are kept in the order of the first walk; each numbering maps onto that order
        f.atoms = bestWalks.get(0);
        Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < n; i++)
            index.put(f.atoms[i], i);
        // order[p] is the index in f.atoms of the p-th atom of walk k. loc is indexed by f.atoms,
        // so all numberings share one atom order.
        for (int k = 0; k < best.size(); k++) {
            int[] order = new int[n], loc = new int[n];
            for (int p = 0; p < n; p++) {
                order[p] = index.get(bestWalks.get(k)[p]);
                loc[order[p]] = best.get(k)[p];
            }
            f.numberings.add(new int[][] {order, loc});
        }
        // checkMancude stored an index into system. It is moved to the f.atoms order that criteria
        // and hydride use.
        if (f.indicated >= 0)
            f.indicated = index.get(system.get(f.indicated));
        return f;
    }

    /** @return the periphery walked from the atom first onwards, away from its neighbour prev */
    private static MolAtom[] walk(MolAtom prev, MolAtom first, Map<MolAtom, List<MolAtom>> outer, int n) {
        MolAtom[] walk = new MolAtom[n];
        walk[0] = first;
        for (int p = 1; p < n; p++) {
            List<MolAtom> o = outer.get(walk[p - 1]);
            // With exactly two periphery neighbours, the next atom is the one that is not prev.
            walk[p] = o.get(o.get(0) == prev ? 1 : 0);
            prev = walk[p - 1];
        }
        return walk;
    }

    /** @return the atoms (bits of their index in the system) of the smallest cycle through the bond a-b */
    private static BitSet cycle(MolAtom a, MolAtom b, Map<MolAtom, List<MolAtom>> ring,
            Map<MolAtom, Integer> at) {
        // breadth-first search from a to b that does not use the bond a-b itself
        Map<MolAtom, MolAtom> parent = new IdentityHashMap<MolAtom, MolAtom>();
        Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
        // a is its own parent, which marks it as visited and stops the path loop below.
        parent.put(a, a);
        todo.add(a);
        while (!parent.containsKey(b)) {
            MolAtom x = todo.poll();
            for (MolAtom y : ring.get(x))
                if (!(x == a && y == b) && !parent.containsKey(y)) {
                    parent.put(y, x);
                    todo.add(y);
                }
        }
        BitSet res = new BitSet();
        // Follows parents from b back to a; a itself is set after the loop.
        for (MolAtom x = b; x != a; x = parent.get(x))
            res.set(at.get(x));
        res.set(at.get(a));
        return res;
    }

    /** @return the number of rings that hold both atoms (bit indices i and j) */
    private static int common(List<BitSet> rings, int i, int j) {
        int res = 0;
        for (BitSet c : rings)
            if (c.get(i) && c.get(j))
                res++;
        return res;
    }

    /**
     * Checks that the system has the most non-cumulative double bonds its ring atoms allow (no hydro
     * prefixes or added hydrogen needed) and notes the atom of indicated hydrogen: the one C atom or
     * N atom of two ring bonds without a ring double bond in a system with an odd number of them.
     */
    private static void checkMancude(List<MolAtom> system, Map<MolAtom, List<MolAtom>> ring,
            Map<MolAtom, Integer> at, Fusion f) {
        int capable = 0, saturated = 0;
        for (MolAtom a : system) {
            // h: hydrogen atoms, implicit and explicit; exo: bond orders to atoms outside the system
            int z = a.getAtno(), d = ring.get(a).size(), h = a.getImplicitHcount(), exo = 0;
            // Explicit hydrogen counts with the implicit. Bonds above triple always throw, and a
            // heteroatom may hold only single bonds to carbon outside the system.
            for (MolAtom x : a.getLigands()) {
                int t = a.getBondTo(x).getType();
                if (x.getAtno() == 1)
                    h++;
                else if (!at.containsKey(x) && (t > 3 || z != 6 && (t != 1 || x.getAtno() != 6)))
                    throw unsupported("this substituent of a fused ring atom");
                else if (!at.containsKey(x))
                    exo += t;
            }
            if (a.getCharge() != 0 || a.getRadicalCount() != 0)
                throw unsupported("charges and radicals on fused ring atoms");
            // free: the valence left for a ring double bond
            if (z == 6 || z == 7 && d == 2) {
                // The valence left after hydrogen, exocyclic bonds and one unit per ring bond. A
                // ring CH gives 4 - 1 - 0 - 2 = 1; pyrrole NH gives 3 - 1 - 0 - 2 = 0.
                int free = (z == 6 ? 4 : 3) - h - exo - d;
                // Only 0 or 1 is allowed, since an atom takes at most one ring double bond.
                if (free < 0 || free > 1)
                    throw unsupported("this fused ring atom");
                capable++;
                if (free == 0) {
                    saturated++;
                    // The last saturated atom is kept; it counts only if the check below finds
                    // exactly one.
                    f.indicated = at.get(a);
                }
            } else if (!(z == 8 || z == 16 || z == 34 || z == 52 || z == 7) || h + exo > 0) {
                throw unsupported("this fused ring atom");
            }
        }
        // An odd count of capable atoms requires exactly one saturated atom (indole: nine, the
        // NH). An even count allows none (pyridine: six).
        if (saturated != capable % 2)
            throw unsupported("hydro prefixes and added hydrogen on ring systems");
    }

    /** @return the locants of the atoms in walk order: numbers, and letters for fusion carbon atoms */
    private static int[] fusionLocants(MolAtom[] walk, Map<MolAtom, List<MolAtom>> ring) {
        int[] loc = new int[walk.length];
        int number = 0, letter = 0;
        for (int p = 0; p < walk.length; p++) {
            // A fusion carbon takes the preceding number plus the next letter. A fusion heteroatom
            // falls to the else branch and takes a new number. Naphthalene: 1,2,3,4,4a,5,6,7,8,8a.
            if (ring.get(walk[p]).size() == 3 && walk[p].getAtno() == 6) {
                loc[p] = number + ++letter * LETTER;
            } else {
                loc[p] = ++number;
                // Letters restart after every numbered atom, so 4a, 4b, then 5.
                letter = 0;
            }
        }
        return loc;
    }

    /** @return the fusion criteria of a walk of the periphery with its locants */
    private static int[] fusionCriteria(MolAtom[] walk, int[] loc, Map<MolAtom, List<MolAtom>> ring) {
        boolean[] fusion = new boolean[walk.length];
        int[] orders = new int[walk.length];
        for (int p = 0; p < walk.length; p++) {
            fusion[p] = ring.get(walk[p]).size() == 3;
            orders[p] = order(loc[p]);
        }
        return fusionCriteria(walk, fusion, orders);
    }

    /**
     * @return the locant sort keys of the heteroatoms, of each heteroatom in {@link #SENIORITY} order,
     * of the fusion carbon atoms and of the fusion heteroatoms, each group sorted; lower is better
     * (here and in name to structure)
     * @param walk the atoms in numbering order
     * @param fusion whether each atom is a fusion atom
     * @param orders the sort key of each atom's locant (see {@link #order})
     */
    public static int[] fusionCriteria(MolAtom[] walk, boolean[] fusion, int[] orders) {
        List<int[]> parts = new ArrayList<int[]>();
        // Precedence: all heteroatoms together, then each element in SENIORITY order, then fusion
        // carbon, then fusion heteroatoms.
        parts.add(sortedOrders(walk, fusion, orders, HETERO));
        for (int z : SENIORITY)
            parts.add(sortedOrders(walk, fusion, orders, z));
        parts.add(sortedOrders(walk, fusion, orders, FUSION_CARBON));
        parts.add(sortedOrders(walk, fusion, orders, FUSION_HETERO));
        return concat(parts);
    }

    /** @return the sorted locant keys of the walk's atoms of one class: an element, HETERO or FUSION_... */
    private static int[] sortedOrders(MolAtom[] walk, boolean[] fusion, int[] orders, int which) {
        // The class codes are negative, so they never clash with an atomic number.
        List<Integer> res = new ArrayList<Integer>();
        for (int p = 0; p < walk.length; p++) {
            boolean carbon = walk[p].getAtno() == 6;
            if (which == HETERO ? !carbon : which == FUSION_CARBON ? fusion[p] && carbon
                    : which == FUSION_HETERO ? fusion[p] && !carbon : walk[p].getAtno() == which)
                res.add(orders[p]);
        }
        return sorted(res);
    }

    @Override
    boolean fused() {
        return true;
    }

    @Override
    List<int[][]> candidates() {
        return fusion.numberings;
    }

    /** Indicated hydrogen gets low locants before the suffixes and prefixes. */
    @Override
    int[] criteria(int[] loc) {
        List<int[]> parts = new ArrayList<int[]>();
        // The part is empty when there is no indicated hydrogen, so every numbering of one system
        // has the same key length.
        parts.add(fusion.indicated < 0 ? new int[0] : new int[] {order(loc[fusion.indicated])});
        parts.add(super.criteria(loc));
        return concat(parts);
    }

    /** Traditional names leave out the indicated hydrogen of a substituted atom: 1-methylpyrrole. */
    @Override
    String hydride(int[] loc, boolean showLocants) {
        // Cited by default. With the option off, it is left out when the atom bears a heavy atom
        // outside the ring system, as in 1-methylpyrrole.
        boolean cited = fusion.indicated >= 0;
        if (cited && !State.getOptions().indicateSubstitutedHydrogens)
            for (MolAtom x : fusion.atoms[fusion.indicated].getLigands())
                cited &= x.getAtno() == 1 || Arrays.asList(fusion.atoms).contains(x);
        return (cited ? Util.locant(loc[fusion.indicated]) + "H-" : "") + parentName(loc);
    }

    /** @return the name of the parent ring system without indicated hydrogen */
    String parentName(int[] loc) {
        // Only BenzoHeterocycle builds names; here a missing retained name throws.
        if (fusion.name == null)
            throw unsupported("fused ring systems without a retained name");
        return fusion.name;
    }
}
