package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the characteristic groups of each component, chooses the principal group and the parent
 * hydride (a chain, a carbocyclic monocycle or a fused ring system), and builds the part tree: the
 * parent, its substituent parts, their substituents, and so on.
 */
class TopologyAnalyser {
    /** Classes of characteristic groups, in decreasing seniority. */
    static final int ACID = 0, ESTER = 1, AMIDE = 2, NITRILE = 3, ALDEHYDE = 4, KETONE = 5, ALCOHOL = 6, AMINE = 7, NONE = 8;

    private final Molecule m;
    /**
     * Maps each atom to its index in m; every idx lookup depends on it being filled at the start
     * of analyse.
     */
    private final Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
    /** Per atom: the group class of a carbon atom (ACID..KETONE or NONE). */
    private int[] type;
    /** Per atom: the ring (monocycle, in cycle order) or fused ring system it belongs to, or null. */
    private MolAtom[][] ringOf;
    /** The analyses of the fused ring systems, keyed by their atom arrays in ringOf. */
    private final Map<MolAtom[], GeneralFusedRingSystem.Fusion> fusions
            = new IdentityHashMap<MolAtom[], GeneralFusedRingSystem.Fusion>();
    /** The principal group class of the component being analysed. */
    private int principal;
    /** Substituent parts already built, keyed by their root atom and the atom they are reached from. */
    private final Map<Long, SimplePart> substituentCache = new HashMap<Long, SimplePart>();
    /** Per atom: its CIP descriptor as {@link #descriptor} gives it, once asked. */
    private char[] descriptors;

    TopologyAnalyser(Molecule m) {
        this.m = m;
    }

    /** @return the part of each component of the molecule */
    Part[] analyse() {
        int n = m.getAtomCount();
        for (int i = 0; i < n; i++)
            index.put(m.getAtom(i), i);
        // known: the atoms other than carbon that a ring or a characteristic group accounts for
        boolean[] known = new boolean[n];
        // Rings come first: classify reads ringOf to treat ring neighbours as skeleton atoms.
        findRings(known);
        type = new int[n];
        Arrays.fill(type, NONE);
        descriptors = new char[n];
        // '?' marks a descriptor not yet computed, because 0 is itself a cached result meaning no
        // stereocentre.
        Arrays.fill(descriptors, '?');
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 6)
                type[i] = classify(a, known);
            // Any atom with radicals, and any carbon with a charge or a valence other than 4, is
            // rejected.
            if (a.getRadicalCount() > 0 || a.getAtno() == 6 && (a.getCharge() != 0 || a.getValence() != 4))
                throw new IUPACNamer.UnsupportedError("radicals, carbenes and charged carbon atoms");
        }
        // A separate pass, because a heteroatom is marked known by whichever carbon classifies it,
        // and that carbon may come later in atom order.
        for (int i = 0; i < n; i++) {
            int z = m.getAtom(i).getAtno();
            // Hydrogen is allowed anywhere; any other non-carbon atom must belong to a ring or a
            // group. An atomic number outside 1..118 is reported as a pseudo atom.
            if (z != 6 && z != 1 && !known[i])
                throw z > 118 || z < 1 ? IUPACNamer.UnsupportedError.unsupportedPseudoAtom(z)
                        : new IUPACNamer.UnsupportedError("atom " + MolAtom.symbolOf(z) + " in this position");
        }
        List<Part> parts = new ArrayList<Part>();
        for (List<MolAtom> comp : components())
            parts.add(analyseComponent(comp));
        // Hydrogen atoms never form components, so an empty or all-hydrogen molecule ends here.
        if (parts.isEmpty())
            throw new IUPACNamer.UnsupportedError("molecules without heavy atoms");
        return parts.toArray(new Part[0]);
    }

    // ------------------------------------------------------------------ perception

    private int idx(MolAtom a) {
        // An atom not in m makes the lookup return null, and unboxing it throws
        // NullPointerException.
        return index.get(a);
    }

    /**
     * @return the CIP descriptor of a carbon stereocentre, 'R' or 'S' (reversed when relative
     * descriptors are cited reversed, see {@link State#relativeStereoSwapRS}), else 0
     */
    char descriptor(MolAtom a) {
        int i = idx(a);
        if (descriptors[i] == '?') {
            checkInterrupt();
            // only a carbon atom with four ligands, one hydrogen at most, can be a stereocentre
            int h = a.getImplicitHcount(), c = a.getAtno() == 6 && h <= 1 && heavyDegree(a) + h == 4 ? Chem.getChirality(a) : 0;
            // The swap is applied when the descriptor is first cached, so relativeStereoSwapRS
            // must be settled before any descriptor of this molecule is asked for.
            if (State.getState().relativeStereoSwapRS < 0)
                c = Chem.reverseChirality(c);
            // Any chirality other than R or S is cached as 0.
            descriptors[i] = c == Chem.R ? 'R' : c == Chem.S ? 'S' : 0;
        }
        return descriptors[i];
    }

    /** @return whether the atom is an explicit hydrogen atom */
    static boolean isH(MolAtom a) {
        return a.getAtno() == 1;
    }

    /** @return the number of neighbours other than hydrogen */
    static int heavyDegree(MolAtom a) {
        int d = 0;
        for (MolAtom x : a.getLigands())
            if (!isH(x))
                d++;
        return d;
    }

    /** @return the first neighbour of o other than hydrogen and {@code not}, null if none */
    private static MolAtom other(MolAtom o, MolAtom not) {
        for (MolAtom x : o.getLigands())
            if (x != not && !isH(x))
                return x;
        return null;
    }

    static boolean isHalogen(int z) {
        return z == 9 || z == 17 || z == 35 || z == 53;
    }

    /**
     * @return the kind of the neighbour x of the carbon atom c: 1 =O, 2 -OH, 3 -NH2 (or N with more
     * carbon atoms, its N-substituents), 4 #N, 5 nitro, 6 halogen, 7 -O- to another carbon, 0 carbon,
     * -1 other
     */
    static int kind(MolAtom c, MolAtom x) {
        // x must be a neighbour of c, since the bond between them is read.
        int z = x.getAtno(), order = c.getBondTo(x).getType(), deg = heavyDegree(x), q = x.getCharge();
        if (z == 6)
            return 0;
        if (isHalogen(z))
            return deg == 1 && order == 1 && q == 0 ? 6 : -1;
        if (z == 8 && q == 0) {
            if (deg == 1)
                return order == 2 ? 1 : order == 1 ? 2 : -1;
            // deg is at least 2 here, so y is never null.
            MolAtom y = other(x, c);
            return deg == 2 && order == 1 && y.getAtno() == 6 && x.getBondTo(y).getType() == 1 ? 7 : -1;
        }
        // Covers primary, secondary and tertiary amine or amide nitrogen, as long as every
        // neighbour is carbon on a single bond.
        if (z == 7 && order == 1 && q == 0 && carbonOnly(x))
            return 3;
        if (z == 7 && order == 3 && deg == 1 && q == 0)
            return 4;
        // nitro: N(=O)=O, or its charge-separated form N(+)(=O)O(-)
        if (z == 7 && order == 1 && deg == 3) {
            int dbl = 0, minus = 0;
            for (MolAtom o : x.getLigands()) {
                if (o == c || isH(o))
                    continue;
                if (o.getAtno() != 8 || heavyDegree(o) != 1)
                    return -1;
                int t = x.getBondTo(o).getType();
                if (t == 2 && o.getCharge() == 0)
                    dbl++;
                else if (t == 1 && o.getCharge() == -1)
                    minus++;
            }
            // A neutral N with two =O, or N(+) with one =O and one O(-); any other oxygen pattern
            // is not nitro.
            return dbl == 2 && q == 0 || dbl == 1 && minus == 1 && q == 1 ? 5 : -1;
        }
        return -1;
    }

    /** @return whether the atom is bonded to carbon atoms only, by single bonds */
    private static boolean carbonOnly(MolAtom x) {
        for (MolAtom o : x.getLigands())
            if (!isH(o) && (o.getAtno() != 6 || x.getBondTo(o).getType() != 1))
                return false;
        return true;
    }

    /**
     * @return the group class of a carbon atom by the kinds of its neighbours; marks the heteroatoms
     * of its groups as known
     * @throws IUPACNamer.UnsupportedError for groups the engine cannot name
     */
    private int classify(MolAtom c, boolean[] known) {
        // k[t]: the number of neighbours of each kind, nC: the number of carbon neighbours
        int[] k = new int[8];
        int nC = 0;
        for (MolAtom x : c.getLigands()) {
            if (isH(x))
                continue;
            // a ring atom counts as a skeleton neighbour: a ring C=O next to a ring heteroatom, or an
            // acyl group on a ring N, has two of them and is a ketone
            int t = ringOf[idx(x)] != null ? 0 : kind(c, x);
            if (t < 0)
                continue;
            if (t == 0) {
                nC++;
                continue;
            }
            k[t]++;
            known[idx(x)] = true;
            // The nitro oxygens are marked known as well, or the heteroatom check in analyse would
            // reject them.
            if (t == 5)
                for (MolAtom o : x.getLigands())
                    known[idx(o)] = true;
        }
        // Nitro and halogen substituents; a carbon with any of these cannot also be a nitrile or
        // carbonyl group.
        int others = k[5] + k[6];
        if (k[4] > 0) {
            // Exactly one #N, nothing else, and at most one carbon neighbour: in CH3-C#N the
            // nitrile carbon has nC = 1.
            if (k[4] == 1 && k[1] + k[2] + k[3] + k[7] + others == 0 && nC <= 1)
                return NITRILE;
            throw new IUPACNamer.UnsupportedError("this nitrile-like group");
        }
        if (k[1] == 0)
            return NONE;
        // Acid, amide and ester carbons need one =O, at most one carbon neighbour and exactly one
        // of -OH, N or -O-.
        if (k[1] == 1 && nC <= 1 && others == 0) {
            if (k[2] == 1 && k[3] + k[7] == 0)
                return ACID;
            if (k[3] == 1 && k[2] + k[7] == 0)
                return AMIDE;
            if (k[7] == 1 && k[2] + k[3] == 0) {
                // The carbon on the far side of the ester oxygen also bears =O.
                if (isAcyl(other(link(c), c)))
                    throw new IUPACNamer.UnsupportedError("anhydrides");
                return ESTER;
            }
        }
        // A lone =O with at most one carbon neighbour is an aldehyde; with two, as in
        // propan-2-one, it is a ketone.
        if (k[1] == 1 && k[2] + k[3] + k[7] + others == 0)
            return nC <= 1 ? ALDEHYDE : KETONE;
        throw new IUPACNamer.UnsupportedError("this carbonyl group");
    }

    /** @return whether the carbon atom carries =O */
    private static boolean isAcyl(MolAtom c) {
        for (MolAtom x : c.getLigands())
            if (!isH(x) && kind(c, x) == 1)
                return true;
        return false;
    }

    /** @return the single-bonded O of an ester carbon that links it to the alkyl group */
    private static MolAtom link(MolAtom c) {
        for (MolAtom x : c.getLigands())
            if (!isH(x) && kind(c, x) == 7)
                return x;
        return null;
    }

    /**
     * Finds the monocycles and the fused ring systems; five- and six-membered heteromonocycles are
     * analysed as the latter, and their heteroatoms are known.
     */
    private void findRings(boolean[] known) {
        int n = m.getAtomCount();
        ringOf = new MolAtom[n][];
        // adj: the ring-bonded neighbours of each atom
        List<List<MolAtom>> adj = new ArrayList<List<MolAtom>>();
        for (int i = 0; i < n; i++)
            adj.add(new ArrayList<MolAtom>());
        for (int i = 0; i < m.getBondCount(); i++) {
            // Only ring bonds are kept, so every atom with a non-empty list has at least two
            // entries.
            if (!m.isRingBond(i))
                continue;
            MolBond b = m.getBond(i);
            adj.get(idx(b.getAtom1())).add(b.getAtom2());
            adj.get(idx(b.getAtom2())).add(b.getAtom1());
        }
        for (int i = 0; i < n; i++) {
            if (adj.get(i).isEmpty() || ringOf[i] != null)
                continue;
            // the ring system of atom i; it is fused when one of its atoms has more than two ring bonds
            List<MolAtom> system = new ArrayList<MolAtom>();
            Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
            Set<MolAtom> seen = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
            todo.add(m.getAtom(i));
            seen.add(m.getAtom(i));
            boolean fused = false, hetero = false;
            while (!todo.isEmpty()) {
                MolAtom a = todo.poll();
                system.add(a);
                // An atom with more than two ring bonds marks the whole system as fused.
                fused |= adj.get(idx(a)).size() != 2;
                hetero |= a.getAtno() != 6;
                for (MolAtom x : adj.get(idx(a)))
                    if (seen.add(x))
                        todo.add(x);
            }
            MolAtom[] ring;
            // Carbocyclic monocycles are walked directly below; heteromonocycles of any size other
            // than 5 or 6 reach the walk and are rejected there.
            if (fused || hetero && (system.size() == 5 || system.size() == 6)) {
                Map<MolAtom, List<MolAtom>> ringBonds = new IdentityHashMap<MolAtom, List<MolAtom>>();
                for (MolAtom a : system)
                    ringBonds.put(a, adj.get(idx(a)));
                GeneralFusedRingSystem.Fusion f = GeneralFusedRingSystem.analyse(system, ringBonds);
                ring = f.atoms;
                fusions.put(ring, f);
                for (MolAtom a : ring)
                    known[idx(a)] = true;
            } else {
                // a monocycle: the atoms in cycle order
                List<MolAtom> cycle = new ArrayList<MolAtom>();
                MolAtom prev = null, cur = m.getAtom(i);
                do {
                    if (cur.getAtno() != 6)
                        throw new IUPACNamer.UnsupportedError("heterocycles");
                    cycle.add(cur);
                    // In a monocycle every atom has exactly two ring neighbours, so the next one
                    // is whichever was not just visited; on the first step prev is null and get(0)
                    // is taken.
                    MolAtom next = adj.get(idx(cur)).get(0) == prev ? adj.get(idx(cur)).get(1) : adj.get(idx(cur)).get(0);
                    prev = cur;
                    cur = next;
                } while (cur != m.getAtom(i));
                ring = cycle.toArray(new MolAtom[0]);
            }
            // All atoms of one ring share a single array object, which is the identity key in
            // fusions and in the ring set of analyseComponent.
            for (MolAtom a : ring)
                ringOf[idx(a)] = ring;
        }
    }

    /** @return the atoms other than hydrogen of each connected component */
    private List<List<MolAtom>> components() {
        List<List<MolAtom>> res = new ArrayList<List<MolAtom>>();
        boolean[] seen = new boolean[m.getAtomCount()];
        for (int i = 0; i < seen.length; i++) {
            if (seen[i] || isH(m.getAtom(i)))
                continue;
            List<MolAtom> comp = new ArrayList<MolAtom>();
            Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
            todo.add(m.getAtom(i));
            seen[i] = true;
            while (!todo.isEmpty()) {
                MolAtom a = todo.poll();
                comp.add(a);
                for (MolAtom x : a.getLigands())
                    if (!isH(x) && !seen[idx(x)]) {
                        seen[idx(x)] = true;
                        todo.add(x);
                    }
            }
            res.add(comp);
        }
        return res;
    }

    // ------------------------------------------------------------------ parent selection

    /** @return the number of neighbours of the carbon atom of the given {@link #kind}, outside rings */
    private int count(MolAtom a, int k) {
        int res = 0;
        for (MolAtom x : a.getLigands())
            if (!isH(x) && ringOf[idx(x)] == null && kind(a, x) == k)
                res++;
        return res;
    }

    /** Carbon atoms that are cited with their characteristic group (carboxy, cyano, ...) unless in the parent. */
    boolean isFunctionalCarbon(MolAtom c) {
        int t = type[idx(c)];
        // Acid, ester, amide and nitrile carbons always count; an aldehyde carbon counts only when
        // aldehyde is principal, otherwise it stays in the skeleton and its =O becomes oxo. The
        // result depends on the component being analysed.
        return t <= NITRILE || t == ALDEHYDE && principal == ALDEHYDE;
    }

    /** @return the principal group class of the component being analysed */
    int principal() {
        return principal;
    }

    /**
     * Chooses the principal group of the component, then its parent among the rings and chains of
     * the carbon atoms that are not cited with their characteristic group.
     */
    private Part analyseComponent(List<MolAtom> comp) {
        // principal is a field, so it is reset for each component.
        principal = NONE;
        List<MolAtom> region = new ArrayList<MolAtom>();
        for (MolAtom a : comp) {
            if (a.getAtno() != 6)
                continue;
            int t = type[idx(a)];
            // Lower constants are more senior, so the minimum is the principal class.
            principal = Math.min(principal, t);
            // -OH on an acid carbon and N on an amide carbon belong to those groups, not to
            // alcohol or amine.
            if (t != ACID && count(a, 2) > 0)
                principal = Math.min(principal, ALCOHOL);
            if (t != AMIDE && count(a, 3) > 0)
                principal = Math.min(principal, AMINE);
        }
        for (MolAtom a : comp)
            if (a.getAtno() == 6 && (!isFunctionalCarbon(a) || type[idx(a)] == principal))
                region.add(a);
        if (region.isEmpty())
            throw new IUPACNamer.UnsupportedError("components without carbon");
        List<MolAtom[]> candidates = new ArrayList<MolAtom[]>();
        Set<MolAtom[]> rings = Collections.newSetFromMap(new IdentityHashMap<MolAtom[], Boolean>());
        for (MolAtom a : region)
            if (ringOf[idx(a)] != null && rings.add(ringOf[idx(a)]))
                candidates.add(ringOf[idx(a)]);
        candidates.addAll(chains(region, null));
        return choose(candidates, null, null);
    }

    /** @return the paths between leaves of the acyclic part of the region (those through root if given) */
    private List<MolAtom[]> chains(List<MolAtom> region, MolAtom root) {
        // adj: the bonds among the acyclic atoms of the region
        Map<MolAtom, List<MolAtom>> adj = new IdentityHashMap<MolAtom, List<MolAtom>>();
        for (MolAtom a : region)
            if (ringOf[idx(a)] == null)
                adj.put(a, new ArrayList<MolAtom>());
        for (MolAtom a : adj.keySet())
            for (MolAtom x : a.getLigands())
                if (adj.containsKey(x))
                    adj.get(a).add(x);
        List<MolAtom> leaves = new ArrayList<MolAtom>();
        for (MolAtom a : region)
            if (adj.containsKey(a) && adj.get(a).size() <= 1)
                leaves.add(a);
        List<MolAtom[]> res = new ArrayList<MolAtom[]>();
        for (int i = 0; i < leaves.size(); i++) {
            MolAtom u = leaves.get(i);
            if (adj.get(u).isEmpty()) {
                if (root == null || root == u)
                    res.add(new MolAtom[] {u});
                continue;
            }
            // a breadth-first tree from leaf u; the path to each later leaf is read back through it
            Map<MolAtom, MolAtom> parent = new IdentityHashMap<MolAtom, MolAtom>();
            Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
            parent.put(u, u);
            todo.add(u);
            while (!todo.isEmpty()) {
                MolAtom a = todo.poll();
                for (MolAtom x : adj.get(a))
                    if (!parent.containsKey(x)) {
                        parent.put(x, a);
                        todo.add(x);
                    }
            }
            // Only later leaves are paired with u, so each path is produced once; the pairing is
            // quadratic in the leaves, hence the interrupt check.
            for (int j = i + 1; j < leaves.size(); j++) {
                checkInterrupt();
                MolAtom v = leaves.get(j);
                // A leaf missing from the tree lies in another acyclic fragment of the region.
                if (!parent.containsKey(v))
                    continue;
                List<MolAtom> path = new ArrayList<MolAtom>();
                // Walks back from v; parent of u is u itself, which ends the loop.
                for (MolAtom a = v; ; a = parent.get(a)) {
                    path.add(a);
                    if (a == u)
                        break;
                }
                if (root == null || path.contains(root))
                    res.add(path.toArray(new MolAtom[0]));
            }
        }
        return res;
    }

    /** Stops naming when the thread is interrupted (by the timeout of S2NTask). */
    static void checkInterrupt() {
        // isInterrupted leaves the flag set, so every later check on the thread throws as well.
        if (Thread.currentThread().isInterrupted())
            throw new IUPACNamer.Failure("naming interrupted");
    }

    /** Chooses among candidate parents (or substituent chains through root), cheapest criteria first. */
    private SimplePart choose(List<MolAtom[]> candidates, MolAtom root, MolAtom from) {
        // first the candidates that are equally best by the criteria that need no numbering
        List<MolAtom[]> best = new ArrayList<MolAtom[]>();
        int[] bestKey = null;
        for (MolAtom[] c : candidates) {
            checkInterrupt();
            int[] key = quickKey(c, root == null);
            // The first candidate always starts the list; equal keys are added to it, and a
            // strictly better key replaces it.
            int cmp = bestKey == null ? -1 : SimplePart.compare(key, bestKey);
            if (cmp < 0) {
                best.clear();
                bestKey = key;
            }
            if (cmp <= 0)
                best.add(c);
        }
        // then the best of these built and numbered; ties go to the first name in alphanumerical order
        SimplePart res = null;
        int[] resKey = null;
        String resName = null;
        for (MolAtom[] c : best) {
            checkInterrupt();
            SimplePart p = build(c, ringOf[idx(c[0])] != null, root, from);
            int[] key = p.rankKey();
            int cmp = res == null ? -1 : SimplePart.compare(key, resKey);
            // Equal rank keys fall back to names; resName is computed only when a tie occurs, and
            // equal names keep the earlier candidate.
            if (cmp == 0) {
                if (resName == null)
                    resName = res.nameForComparison();
                String name = p.nameForComparison();
                cmp = name.compareTo(resName);
                if (cmp < 0)
                    resName = name;
            } else if (cmp < 0) {
                // A strictly better key invalidates the cached name of the previous best.
                resName = null;
            }
            if (cmp < 0) {
                res = p;
                resKey = key;
            }
        }
        // Null only when there are no candidates.
        return res;
    }

    /**
     * Criteria that need no numbering: principal groups, ring, nitrogen, heteroatoms, number of
     * rings, size, multiple bonds, double bonds.
     */
    private int[] quickKey(MolAtom[] c, boolean parent) {
        boolean ring = ringOf[idx(c[0])] != null;
        Set<MolAtom> in = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        Collections.addAll(in, c);
        int groups = 0, mult = 0, dbl = 0, bonds = 0, hetero = 0, nitrogen = 0;
        for (MolAtom a : c) {
            int t = type[idx(a)];
            hetero += a.getAtno() != 6 ? 1 : 0;
            nitrogen += a.getAtno() == 7 ? 1 : 0;
            // Principal groups are counted only when ranking parents, not substituent chains.
            if (parent) {
                if (principal <= KETONE && t == principal)
                    groups++;
                if (principal == ALCOHOL && t != ACID)
                    groups += count(a, 2);
                if (principal == AMINE && t != AMIDE)
                    groups += count(a, 3);
            }
            for (MolAtom x : a.getLigands()) {
                if (in.contains(x)) {
                    bonds++;
                    int o = a.getBondTo(x).getType();
                    // Bond type 4 counts both as a multiple and as a double bond.
                    mult += o == 2 || o == 3 || o == 4 ? 1 : 0;
                    dbl += o == 2 || o == 4 ? 1 : 0;
                } else if (parent && ring && x.getAtno() == 6 && isFunctionalCarbon(x) && type[idx(x)] == principal) {
                    groups++;
                }
            }
        }
        // negated so that lower is better, as for the numbering criteria
        return new int[] {-groups, ring ? -1 : 0, nitrogen > 0 ? -1 : 0, hetero > 0 ? -1 : 0, -(bonds / 2 - c.length + 1),
            -c.length, -mult, -dbl};
    }

    // ------------------------------------------------------------------ part building

    /** Prefix names of the halogens, by atomic number. */
    private static final String[] HALO = new String[54];
    static {
        HALO[9] = "fluoro";
        HALO[17] = "chloro";
        HALO[35] = "bromo";
        HALO[53] = "iodo";
    }

    /**
     * Builds the part of a parent (root null) or of a substituent reached from {@code from}: the
     * skeleton atoms with their suffixes, prefixes and ester words.
     */
    private SimplePart build(MolAtom[] atoms, boolean ring, MolAtom root, MolAtom from) {
        // root and from must be bonded.
        int rootOrder = root == null ? 0 : root.getBondTo(from).getType();
        GeneralFusedRingSystem.Fusion fusion = fusions.get(atoms);
        SimplePart p = fusion == null ? new SimplePart(atoms, ring, root, rootOrder, this)
                : GeneralFusedRingSystem.create(fusion, root, rootOrder, root == null ? principal : NONE);
        boolean parent = root == null;
        Set<MolAtom> in = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        Collections.addAll(in, atoms);
        for (MolAtom a : atoms) {
            int t = type[idx(a)];
            // A chain parent carries its suffixes on its own atoms; a ring parent gets them
            // through attached functional carbons further down.
            if (parent && !ring && t == principal && t <= ALDEHYDE) {
                p.addSuffix(a);
                if (t == ESTER)
                    addEsterWord(p, a);
                else if (t == AMIDE)
                    addNitrogenPrefixes(p, a, amideNitrogen(a), a);
            }
            // each neighbour outside the skeleton (and not the way back to the parent) is cited
            for (MolAtom x : a.getLigands()) {
                // The bond back towards the parent is skipped, so a substituent never cites its
                // parent as a prefix.
                if (isH(x) || in.contains(x) || a == root && x == from)
                    continue;
                // Ring neighbours count as skeleton whatever their element.
                int k = ringOf[idx(x)] != null ? 0 : kind(a, x);
                if (k == 0) {
                    if (isFunctionalCarbon(x)) {
                        if (parent && ring && type[idx(x)] == principal) {
                            p.addSuffix(a);
                            if (principal == ESTER)
                                addEsterWord(p, x);
                            else if (principal == AMIDE)
                                addNitrogenPrefixes(p, a, amideNitrogen(x), x);
                        } else {
                            addFunctionalPrefix(p, a, x);
                        }
                    } else {
                        SimplePart s = substituent(x, a);
                        String name = s.substituentName();
                        p.addPrefix(a, name, s.isComplex(name), s);
                    }
                } else if (k == 6) {
                    p.addPrefix(a, HALO[x.getAtno()], false, null);
                } else if (k == 5) {
                    p.addPrefix(a, "nitro", false, null);
                } else if (k == 1) {
                    // =O on the terminal root atom of a chain substituent makes it an acyl group
                    // (such as acetyl) instead of an oxo prefix.
                    if (a == root && !ring && (atoms[0] == root || atoms[atoms.length - 1] == root))
                        p.acyl = true;
                    else if (t <= NITRILE || isFunctionalCarbon(a))
                        continue;
                    else if (parent && t == principal)
                        p.addSuffix(a);
                    else
                        p.addPrefix(a, "oxo", false, null);
                } else if (k == 2 || k == 3) {
                    // -OH of an acid and N of an amide are cited with their groups.
                    if (t == ACID || t == AMIDE)
                        continue;
                    if (parent && principal == (k == 2 ? ALCOHOL : AMINE)) {
                        p.addSuffix(a);
                        if (k == 3)
                            addNitrogenPrefixes(p, a, x, a);
                    } else {
                        unsubstitutedNitrogen(x);
                        p.addPrefix(a, k == 2 ? "hydroxy" : "amino", false, null);
                    }
                } else if (k == 7) {
                    MolAtom y = other(x, a);
                    // The ester's own linking oxygen was cited with the ester word.
                    if (t == ESTER && link(a) == x)
                        continue; // the ester word was added with the suffix
                    // Oxygen leading to an ester carbon on its alcohol side gives an acyloxy
                    // prefix; any other -O- gives alkoxy.
                    if (type[idx(y)] == ESTER && link(y) == x) {
                        SimplePart s = substituent(y, x);
                        String acyl = s.substituentName();
                        p.addPrefix(a, (s.isComplex(acyl) ? SimplePart.enclose(acyl) : acyl) + "oxy", true, s);
                    } else {
                        SimplePart s = substituent(y, x);
                        String alkoxy = alkoxy(s);
                        // The prefix counts as complex unless it is one of the contracted forms.
                        p.addPrefix(a, alkoxy, !alkoxy.equals(shortAlkoxy(s.substituentName())), s);
                    }
                } else if (k != 4) {
                    throw new IUPACNamer.UnsupportedError("this group");
                }
            }
        }
        return p;
    }

    /** @return the contracted alkoxy name of an alkyl group (methoxy, phenoxy, ...), null if it has none */
    private static String shortAlkoxy(String alkyl) {
        switch (alkyl) {
            case "methyl": case "ethyl": case "propyl": case "butyl":
                // Drops "yl" and adds "oxy": "butyl" gives "but" + "oxy" = "butoxy".
                return alkyl.substring(0, alkyl.length() - 2) + "oxy";
            case "phenyl":
                return "phenoxy";
            default:
                return null;
        }
    }

    /** @return the alkoxy prefix name of the substituent part: methoxy, (propan-2-yl)oxy, ... */
    private static String alkoxy(SimplePart s) {
        String alkyl = s.substituentName();
        String res = shortAlkoxy(alkyl);
        // Without a contracted form the alkyl name is enclosed when complex and followed by "oxy".
        return res != null ? res : (s.isComplex(alkyl) ? SimplePart.enclose(alkyl) : alkyl) + "oxy";
    }

    /** Adds the alkyl group of an ester, cited as a separate word, to the parent part. */
    private void addEsterWord(SimplePart p, MolAtom acylCarbon) {
        MolAtom o = link(acylCarbon);
        SimplePart s = substituent(other(o, acylCarbon), o);
        // The ester alkyl is cited as a word of its own and is never marked complex.
        p.modifiers.substituents.add(new Substituent(acylCarbon, Substituent.ESTER, s.substituentName(), false, s));
    }

    /** @return the nitrogen atom of an amide carbon */
    private MolAtom amideNitrogen(MolAtom c) {
        for (MolAtom x : c.getLigands())
            if (!isH(x) && ringOf[idx(x)] == null && kind(c, x) == 3)
                return x;
        return null;
    }

    /**
     * Adds the carbon atoms on the nitrogen atom n of the amine or amide suffix at a (those other than
     * the carbon atom c of the group) to the parent part, as prefixes cited with locant N.
     */
    private void addNitrogenPrefixes(SimplePart p, MolAtom a, MolAtom n, MolAtom c) {
        for (MolAtom y : n.getLigands())
            if (y != c && !isH(y)) {
                SimplePart s = substituent(y, n);
                String name = s.substituentName();
                p.modifiers.substituents.add(new Substituent(a, Substituent.N_PREFIX, name, s.isComplex(name), s));
            }
    }

    /** @throws IUPACNamer.UnsupportedError when the nitrogen atom of an amino or carbamoyl prefix has N-substituents */
    private static void unsubstitutedNitrogen(MolAtom n) {
        // Only a nitrogen with more than one heavy neighbour is rejected; for an amide this is its
        // carbon plus another one.
        if (n.getAtno() == 7 && heavyDegree(n) > 1)
            throw new IUPACNamer.UnsupportedError("N-substituted amino and carbamoyl prefixes");
    }

    /** Adds the prefix of a characteristic group with its carbon atom f, attached to a. */
    private void addFunctionalPrefix(SimplePart p, MolAtom a, MolAtom f) {
        switch (type[idx(f)]) {
            case ACID:
                p.addPrefix(a, "carboxy", false, null);
                break;
            case AMIDE:
                unsubstitutedNitrogen(amideNitrogen(f));
                p.addPrefix(a, "carbamoyl", false, null);
                break;
            case NITRILE:
                p.addPrefix(a, "cyano", false, null);
                break;
            case ALDEHYDE:
                p.addPrefix(a, "formyl", false, null);
                break;
            default: { // ester
                MolAtom o = link(f);
                SimplePart s = substituent(other(o, f), o);
                String alkoxy = alkoxy(s);
                // Any alkoxy without a contracted form is enclosed again before "carbonyl".
                boolean enclose = !alkoxy.equals(shortAlkoxy(s.substituentName()));
                p.addPrefix(a, (enclose ? SimplePart.enclose(alkoxy) : alkoxy) + "carbonyl", true, s);
            }
        }
    }

    /** @return the substituent part rooted at x, reached from the atom {@code from} */
    private SimplePart substituent(MolAtom x, MolAtom from) {
        // Unique for each pair, since idx(from) is below the atom count: with 10 atoms, x = 3 and
        // from = 7 give 37. long keeps the product from overflowing int on large molecules.
        long key = (long) idx(x) * m.getAtomCount() + idx(from);
        SimplePart cached = substituentCache.get(key);
        if (cached != null)
            return cached;
        SimplePart res;
        if (ringOf[idx(x)] != null) {
            // A ring substituent reuses the whole ring (or ring system) array, rooted at x.
            res = build(ringOf[idx(x)], true, x, from);
        } else {
            // the acyclic carbon atoms reachable from x away from the parent; its chain runs through x
            List<MolAtom> region = new ArrayList<MolAtom>();
            Set<MolAtom> seen = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
            Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
            // from is marked seen first, so the search never walks back into the parent.
            seen.add(from);
            seen.add(x);
            todo.add(x);
            while (!todo.isEmpty()) {
                MolAtom a = todo.poll();
                region.add(a);
                for (MolAtom y : a.getLigands())
                    if (y.getAtno() == 6 && ringOf[idx(y)] == null && !isFunctionalCarbon(y) && seen.add(y))
                        todo.add(y);
            }
            res = choose(chains(region, x), x, from);
        }
        // Candidate parents built by choose reach the same substituents again; they then share one
        // cached part object.
        substituentCache.put(key, res);
        return res;
    }
}
