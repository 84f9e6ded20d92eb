package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A parent hydride (an acyclic chain, a carbocyclic monocycle or, in subclasses, a fused ring
 * system) with its modifiers: a whole component's parent, or the part of a substituent (then
 * {@link #root} is the atom with the free valence). It numbers itself by the lowest-locant rules and
 * assembles its name.
 */
class SimplePart extends Part {
    /** What is attached to the part's atoms: prefixes, suffixes and ester words. */
    static class Modifiers {
        ArrayList<Substituent> substituents = new ArrayList<Substituent>();
    }

    final Modifiers modifiers = new Modifiers();
    /** The skeleton atoms, in chain or cycle order. */
    private final MolAtom[] atoms;
    final boolean ring, benzene;
    /** The atom with the free valence of a substituent part, null for a parent. */
    final MolAtom root;
    /** Order of the bond from the root to the parent (yl, ylidene, ylidyne). */
    private final int rootOrder;
    /** The principal group class cited as suffix (parents only). */
    private final int principal;
    /** The root carries =O at a chain end: an acyl group (formyl, acetyl, propanoyl, ...). */
    boolean acyl;
    /** Bond orders: bonds[i] joins atoms[i] and atoms[i + 1] (cyclically for a ring). */
    private final int[] bonds;
    /** The index of each skeleton atom in atoms. */
    private final Map<MolAtom, Integer> position = new IdentityHashMap<MolAtom, Integer>();
    /** The equally best numberings, once worked out (see {@link #bestNumberings}). */
    private int[][][] best;

    SimplePart(MolAtom[] atoms, boolean ring, MolAtom root, int rootOrder, int principal) {
        this.atoms = atoms;
        this.ring = ring;
        this.root = root;
        this.rootOrder = rootOrder;
        this.principal = principal;
        int n = atoms.length;
        for (int i = 0; i < n; i++)
            position.put(atoms[i], i);
        bonds = new int[ring ? n : n - 1];
        // a six-membered ring is benzene when its bonds are all aromatic or alternate single and double
        boolean aromatic = false, allAromatic = true, alternating = ring && n == 6;
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = atoms[i].getBondTo(atoms[(i + 1) % n]).getType();
            aromatic |= bonds[i] == 4;
            allAromatic &= bonds[i] == 4;
            alternating &= bonds[i] == (i % 2 == 0 ? bonds[0] : 3 - bonds[0]) && bonds[i] <= 2;
        }
        benzene = ring && n == 6 && !fused() && (alternating || allAromatic);
        if (aromatic && !benzene && !fused())
            throw new IUPACNamer.UnsupportedError("aromatic monocycles other than benzene");
        if (n > 99)
            throw new IUPACNamer.UnsupportedError("chains and rings of more than 99 atoms");
    }

    SimplePart(MolAtom[] atoms, boolean ring, MolAtom root, int rootOrder, TopologyAnalyser analyser) {
        this(atoms, ring, root, rootOrder, root == null ? analyser.principal() : TopologyAnalyser.NONE);
    }

    /** @return whether this is a fused ring system, in its mancude form */
    boolean fused() {
        return false;
    }

    /** @return the number of skeleton atoms */
    int getAtomCount() {
        return atoms.length;
    }

    /** @return the skeleton atom at index i, in chain or cycle order */
    MolAtom getAtom(int i) {
        return atoms[i];
    }

    /** Cites the principal characteristic group on atom a as a suffix. */
    void addSuffix(MolAtom a) {
        modifiers.substituents.add(new Substituent(a, Substituent.SUFFIX, null, false, null));
    }

    /** Cites a prefix on atom a; part is the substituent's own part, null for characteristic groups. */
    void addPrefix(MolAtom a, String name, boolean complex, Part part) {
        modifiers.substituents.add(new Substituent(a, Substituent.PREFIX, name, complex, part));
    }

    /** @return the modifiers of one kind: {@link Substituent#PREFIX}, SUFFIX or ESTER */
    private List<Substituent> of(int kind) {
        List<Substituent> res = new ArrayList<Substituent>();
        for (Substituent s : modifiers.substituents)
            if (s.kind == kind)
                res.add(s);
        return res;
    }

    // ------------------------------------------------------------------ numbering

    /** @return the multiple bonds (indices into bonds) that are cited as ene/yne */
    private List<Integer> multipleBonds(int type) {
        List<Integer> res = new ArrayList<Integer>();
        // type 0 selects double and triple bonds together
        if (!benzene && !fused())
            for (int i = 0; i < bonds.length; i++)
                if (bonds[i] == type || type == 0 && (bonds[i] == 2 || bonds[i] == 3))
                    res.add(i);
        return res;
    }

    /**
     * @return the locant of bond i: the lower locant of its atoms, or the higher one for the bond
     * that closes a ring (between 1 and n)
     */
    private int bondLocant(int i, int[] loc) {
        int a = loc[i], b = loc[(i + 1) % atoms.length];
        return Math.abs(a - b) == 1 ? Math.min(a, b) : Math.max(a, b);
    }

    /** @return the values in ascending order */
    static int[] sorted(List<Integer> values) {
        int[] res = new int[values.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = values.get(i);
        Arrays.sort(res);
        return res;
    }

    /** @return the sorted locants of the atoms that carry the modifiers, 0 for N */
    private int[] locants(List<Substituent> subs, int[] loc) {
        List<Integer> res = new ArrayList<Integer>();
        for (Substituent s : subs)
            res.add(s.kind == Substituent.N_PREFIX ? 0 : loc[position.get(s.atom)]);
        return sorted(res);
    }

    /** @return the sorted locants of the bonds */
    private int[] bondLocants(List<Integer> bondList, int[] loc) {
        List<Integer> res = new ArrayList<Integer>();
        for (int i : bondList)
            res.add(bondLocant(i, loc));
        return sorted(res);
    }

    /** Prefixes (N-prefixes too) grouped by name, in alphanumerical order of citation. */
    private TreeMap<String, List<Substituent>> prefixGroups() {
        List<Substituent> prefixes = of(Substituent.PREFIX);
        prefixes.addAll(of(Substituent.N_PREFIX));
        return groups(prefixes);
    }

    /** @return the modifiers grouped by name, keyed by their order of citation and then their name */
    private static TreeMap<String, List<Substituent>> groups(List<Substituent> subs) {
        TreeMap<String, List<Substituent>> res = new TreeMap<String, List<Substituent>>();
        for (Substituent s : subs) {
            String key = s.orderKey() + "\u0000" + s.name;
            if (!res.containsKey(key))
                res.put(key, new ArrayList<Substituent>());
            res.get(key).add(s);
        }
        return res;
    }

    /**
     * The lowest-locant criteria in order: free valence, suffixes, multiple bonds together, double
     * bonds, number of prefixes, all prefixes together, prefixes in order of citation, then the CIP
     * descriptors Z and R.
     */
    int[] criteria(int[] loc) {
        List<int[]> parts = new ArrayList<int[]>();
        parts.add(root == null ? new int[0] : new int[] {loc[position.get(root)]});
        parts.add(locants(of(Substituent.SUFFIX), loc));
        parts.add(bondLocants(multipleBonds(0), loc));
        parts.add(bondLocants(multipleBonds(2), loc));
        List<Substituent> prefixes = of(Substituent.PREFIX);
        // more prefixes is better, so their count is negated
        parts.add(new int[] {-prefixes.size()});
        parts.add(locants(prefixes, loc));
        for (List<Substituent> group : prefixGroups().values())
            parts.add(locants(group, loc));
        TreeMap<Integer, String> descriptors = descriptors(loc);
        for (char d : new char[] {'Z', 'R'}) {
            List<Integer> these = new ArrayList<Integer>();
            for (Map.Entry<Integer, String> e : descriptors.entrySet())
                if (e.getValue().endsWith(String.valueOf(d)))
                    these.add(e.getKey());
            parts.add(sorted(these));
        }
        return concat(parts);
    }

    /** @return the arrays one after the other in one array */
    static int[] concat(List<int[]> parts) {
        int length = 0;
        for (int[] p : parts)
            length += p.length;
        int[] res = new int[length];
        int k = 0;
        for (int[] p : parts)
            for (int v : p)
                res[k++] = v;
        return res;
    }

    /**
     * Compares term by term, the first point of difference deciding; an array that begins the other
     * comes first.
     */
    public static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++)
            if (a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        return Integer.compare(a.length, b.length);
    }

    /** @return the possible numberings: both directions of a chain, every start and direction round a ring */
    List<int[][]> candidates() {
        int n = atoms.length;
        List<int[][]> res = new ArrayList<int[][]>();
        for (int start = 0; start < (ring ? n : 1); start++) {
            for (int dir = 1; dir >= -1; dir -= 2) {
                if (n == 1 && dir < 0)
                    continue;
                int[] order = new int[n], loc = new int[n];
                for (int p = 0; p < n; p++) {
                    order[p] = ring ? ((start + dir * p) % n + n) % n : dir > 0 ? p : n - 1 - p;
                    loc[order[p]] = p + 1;
                }
                res.add(new int[][] {order, loc});
            }
        }
        return res;
    }

    /**
     * @param all unused: every numbering that is equally best is returned
     * @return the equally best numberings: [k][0][p] = index of the part atom at position p of the
     * numbering, [k][1][i] = locant of part atom i (fused locants such as 4a encoded as
     * {@link Util#locant} reads them)
     */
    int[][][] bestNumberings(boolean all) {
        if (best != null)
            return best;
        List<int[][]> res = new ArrayList<int[][]>();
        int[] bestKey = null;
        for (int[][] c : candidates()) {
            int[] key = criteria(c[1]);
            int cmp = bestKey == null ? -1 : compare(key, bestKey);
            if (cmp < 0) {
                res.clear();
                bestKey = key;
            }
            if (cmp <= 0)
                res.add(c);
        }
        best = res.toArray(new int[0][][]);
        return best;
    }

    /** @return the criteria for choosing among candidate parents (or substituent chains); lower is better */
    int[] rankKey() {
        int suffixes = of(Substituent.SUFFIX).size(), mult = multipleBonds(0).size(), dbl = multipleBonds(2).size();
        if (benzene)
            mult = dbl = 3;
        // more suffixes, a ring, more atoms, more multiple bonds, more double bonds; then the locants
        List<int[]> parts = new ArrayList<int[]>();
        parts.add(new int[] {-suffixes, ring ? -1 : 0, -atoms.length, -mult, -dbl});
        parts.add(criteria(bestNumberings(true)[0][1]));
        return concat(parts);
    }

    // ------------------------------------------------------------------ names

    /** Suffixes of the principal group classes on a chain and on a ring, in TopologyAnalyser's order. */
    private static final String[] CHAIN_SUFFIX = {"oic acid", "oate", "amide", "nitrile", "al", "one", "ol", "amine"};
    private static final String[] RING_SUFFIX = {"carboxylic acid", "carboxylate", "carboxamide", "carbonitrile", "carbaldehyde"};

    /** @return the name enclosed in (), [] or {} according to the marks it already holds */
    static String enclose(String name) {
        return name.indexOf('(') < 0 ? "(" + name + ")" : name.indexOf('[') < 0 ? "[" + name + "]" : "{" + name + "}";
    }

    /** @return the locants separated by commas, N for 0 */
    static String join(int[] locants) {
        StringBuilder sb = new StringBuilder();
        for (int l : locants)
            sb.append(sb.length() > 0 ? "," : "").append(l == 0 ? "N" : String.valueOf(l));
        return sb.toString();
    }

    /** Elides the final e of a hydride name before a vowel. */
    private static String attach(String base, String locants, String suffix) {
        if (base.endsWith("e") && "aeiouy".indexOf(suffix.charAt(0)) >= 0)
            base = base.substring(0, base.length() - 1);
        return locants.isEmpty() ? base + suffix : base + "-" + locants + "-" + suffix;
    }

    /** Total number of cited features, including the free valence. */
    private int features() {
        return of(Substituent.SUFFIX).size() + of(Substituent.PREFIX).size() + multipleBonds(0).size() + (root == null ? 0 : 1);
    }

    /** @return whether the suffix stands at a chain end (acid ... aldehyde) and needs no locant */
    private boolean terminalSuffix() {
        return !ring && principal <= TopologyAnalyser.ALDEHYDE;
    }

    /** @return whether the prefix is a carbon chain joined directly to its atom: on a chain end it would lengthen the chain */
    private static boolean chainPrefix(Substituent s) {
        return s.part instanceof SimplePart && !((SimplePart) s.part).ring && ((SimplePart) s.part).root.getBondTo(s.atom) != null;
    }

    /** Traditional style: a propane parent whose every feature has one possible position. */
    private boolean traditionalPropane(int[] loc) {
        if (root != null || ring || atoms.length != 3 || State.getOptions().strictLocants || multipleBonds(0).size() > 1)
            return false;
        for (Substituent s : modifiers.substituents) {
            int l = loc[position.get(s.atom)];
            if (s.kind == Substituent.PREFIX && (!chainPrefix(s) || l != 2)
                    || s.kind == Substituent.SUFFIX && !terminalSuffix() && (principal != TopologyAnalyser.KETONE || l != 2))
                return false;
        }
        return true;
    }

    /** @return the hydride name with its ene/yne endings: propane, prop-1-ene, cyclohexa-1,3-diene, benzene */
    String hydride(int[] loc, boolean showLocants) {
        if (benzene)
            return "benzene";
        String stem = (ring ? "cyclo" : "") + Chem.stem(atoms.length);
        int[] ene = bondLocants(multipleBonds(2), loc), yne = bondLocants(multipleBonds(3), loc);
        if (ene.length + yne.length == 0)
            return stem + "ane";
        StringBuilder sb = new StringBuilder(stem);
        if ((ene.length > 0 ? ene.length : yne.length) > 1)
            sb.append('a');
        if (ene.length > 0)
            sb.append(showLocants ? "-" + join(ene) + "-" : "").append(Chem.diMultiplier(ene.length))
                    .append(yne.length == 1 ? "en" : "ene");
        if (yne.length > 0)
            sb.append(showLocants ? "-" + join(yne) + "-" : "").append(Chem.diMultiplier(yne.length)).append("yne");
        return sb.toString();
    }

    /** @return the prefixes in alphanumerical order, with multipliers and, if shown, locants */
    private String prefixes(int[] loc, boolean showLocants) {
        StringBuilder sb = new StringBuilder();
        for (List<Substituent> group : prefixGroups().values()) {
            Substituent s = group.get(0);
            String simple = Chem.diMultiplier(group.size()) + s.name;
            // without locants a later substituent group is enclosed: chloro(phenyl)methanol
            if (!showLocants && sb.length() > 0 && s.part != null)
                simple = enclose(simple);
            String piece = (showLocants ? join(locants(group, loc)) + "-" : "")
                    + (s.complex ? Chem.complexMultiplier(group.size()) + enclose(s.name) : simple);
            sb.append(sb.length() > 0 && "0123456789N".indexOf(piece.charAt(0)) >= 0 ? "-" : "").append(piece);
        }
        return sb.toString();
    }

    /** @return the CIP descriptors cited before the name, in locant order: "(2R,3E)-", "" for none */
    private String stereo(int[] loc) {
        StringBuilder sb = new StringBuilder();
        for (String d : descriptors(loc).values())
            sb.append(sb.length() > 0 ? "," : "(").append(d);
        return sb.length() > 0 ? sb + ")-" : "";
    }

    /**
     * @return the CIP descriptors of the skeleton's stereocentres and double bonds with their locants
     * (2R, 3E; R alone on one atom), keyed by the sort keys of the locants
     */
    private TreeMap<Integer, String> descriptors(int[] loc) {
        TreeMap<Integer, String> cited = new TreeMap<Integer, String>();
        for (int i = 0; i < atoms.length; i++) {
            char d = State.getState().topologyAnalyser.descriptor(atoms[i]);
            if (d != 0)
                cited.put(GeneralFusedRingSystem.order(loc[i]), (atoms.length > 1 ? Util.locant(loc[i]) : "") + d);
        }
        for (int i = 0; i < bonds.length; i++) {
            char d = bonds[i] == 2 ? beldetia.naming.n2s.Util.getEZ(atoms[i].getBondTo(atoms[(i + 1) % atoms.length])) : 0;
            if (d != 0)
                cited.put(GeneralFusedRingSystem.order(bondLocant(i, loc)), bondLocant(i, loc) + String.valueOf(d));
        }
        return cited;
    }

    /** @return whether the only feature of a monocycle needs no locant */
    private boolean locantsImplied() {
        return ring && !fused() && features() == 1;
    }

    /** Joins prefixes to a name, with a hyphen before a locant that starts it (5-chloro-1H-indole). */
    private static String prefixed(String prefixes, String name) {
        return prefixes.isEmpty() || !Character.isDigit(name.charAt(0)) ? prefixes + name : prefixes + "-" + name;
    }

    /**
     * @return whether the prefixes are cited with locants: not on one atom, in traditional style or
     * on a monocycle with one feature, nor on a two-atom chain parent where one prefix or one terminal
     * suffix leaves one place
     */
    private boolean showPrefixLocants(int n, boolean trad) {
        // an amide can be N-substituted, so its prefixes keep their locants: 2-chloroacetamide; beside
        // N-prefixes they are always cited: N-methyl-1-phenylmethanamine
        return !of(Substituent.N_PREFIX).isEmpty() || n > 1 && !trad && !locantsImplied()
                && !(!ring && n == 2 && root == null && (of(Substituent.PREFIX).size() == 1 && of(Substituent.SUFFIX).isEmpty()
                        || terminalSuffix() && of(Substituent.SUFFIX).size() == 1 && principal != TopologyAnalyser.AMIDE));
    }

    /** @return whether the ene/yne endings are cited with locants */
    private boolean showBondLocants(int n, boolean trad) {
        return !trad && !(!ring && n <= 2) && !locantsImplied();
    }

    /** @return the name of this part as a parent: ester words, prefixes, hydride, suffix */
    @Override
    String getName() {
        int n = atoms.length;
        int[] loc = bestNumberings(true)[0][1];
        boolean trad = traditionalPropane(loc);
        String name = hydride(loc, showBondLocants(n, trad));
        List<Substituent> suffixes = of(Substituent.SUFFIX);
        if (suffixes.size() > 1 && !of(Substituent.N_PREFIX).isEmpty())
            throw new IUPACNamer.UnsupportedError("N-substituents with more than one amine or amide group");
        if (!suffixes.isEmpty()) {
            // a ketone on ethane shares its carbon atom with a prefix: 1-phenylethan-1-one
            boolean show = n > 1 && !trad && !terminalSuffix() && !locantsImplied()
                    && !(!ring && n == 2 && suffixes.size() == 1 && principal != TopologyAnalyser.KETONE);
            String suffix = ring && principal <= TopologyAnalyser.ALDEHYDE ? RING_SUFFIX[principal] : CHAIN_SUFFIX[principal];
            name = attach(name, show ? join(locants(suffixes, loc)) : "", Chem.diMultiplier(suffixes.size()) + suffix);
        }
        name = stereo(loc) + prefixed(prefixes(loc, showPrefixLocants(n, trad)), name);
        // the alkyl groups of esters come first, as separate words in alphanumerical order
        TreeMap<String, List<Substituent>> words = groups(of(Substituent.ESTER));
        StringBuilder sb = new StringBuilder();
        for (List<Substituent> group : words.values()) {
            String alkyl = group.get(0).name;
            boolean complex = alkyl.matches(".*[0-9(].*");
            sb.append(group.size() == 1 ? alkyl : complex ? Chem.complexMultiplier(group.size()) + enclose(alkyl)
                    : Chem.diMultiplier(group.size()) + alkyl).append(' ');
        }
        return sb + name;
    }

    /** @return the prefix name of this substituent part: methyl, propan-2-yl, 4-chlorophenyl, acetyl, ... */
    String substituentName() {
        int n = atoms.length;
        int[] loc = bestNumberings(true)[0][1];
        String pre = stereo(loc) + prefixes(loc, showPrefixLocants(n, false));
        // acyl groups: formyl, acetyl and carbonyl with its prefixes, else the hydride name + oyl
        if (acyl) {
            if (n == 1)
                return pre.isEmpty() ? "formyl" : pre.equals("phenyl") ? "benzoyl" : pre + "carbonyl";
            if (n == 2)
                return pre + "acetyl";
            return pre + attach(hydride(loc, showBondLocants(n, false)), "", "oyl");
        }
        String yl = rootOrder == 3 ? "ylidyne" : rootOrder == 2 ? "ylidene" : "yl";
        if (benzene) {
            if (rootOrder != 1)
                throw new IUPACNamer.UnsupportedError("phenylidene groups");
            return pre + "phenyl";
        }
        // a saturated chain or ring with the free valence at 1 takes the short form: methyl, cyclohexyl
        if (!fused() && multipleBonds(0).isEmpty() && loc[position.get(root)] == 1)
            return pre + (ring ? "cyclo" : "") + Chem.stem(n) + yl;
        String locant = !ring && n <= 2 ? "" : String.valueOf(loc[position.get(root)]);
        return prefixed(pre, attach(hydride(loc, showBondLocants(n, false)), locant, yl));
    }

    /** Compound substituent names are enclosed in brackets and multiplied with bis, tris, ... */
    boolean isComplex(String name) {
        return name.matches(".*[0-9].*") || !name.equals("benzoyl") && !of(Substituent.PREFIX).isEmpty();
    }

    /** @return the name by which equally ranked candidate parts are told apart */
    String nameForComparison() {
        return root == null ? getName() : substituentName();
    }
}
