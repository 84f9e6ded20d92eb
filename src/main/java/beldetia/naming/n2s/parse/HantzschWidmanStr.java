package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A heteromonocycle named by the Hantzsch-Widman system, e.g. 1,3-oxazole, 1,3-thiazolidine:
 * hetero atom prefixes with a stem for ring size and saturation.
 */
public class HantzschWidmanStr extends Str {
    /**
     * The stems: ending, ring size, and u (most non-cumulative double bonds; the
     * dearomatisation places them), s (saturated) or d (one double bond, between atoms 2 and 3:
     * the oxazoline type). "ol" is the ole of oxazol-2-yl, "olid" the rule's ol + id.
     */
    private static final String[] STEMS = {"irine", "3u", "irene", "3u", "iridine", "3s", "irane", "3s",
        "ete", "4u", "etidine", "4s", "etane", "4s", "ole", "5u", "ol", "5u", "oline", "5d", "olidine", "5s",
        "olid", "5s", "olane", "5s", "ine", "6u", "inine", "6u", "inane", "6s", "ane", "6s", "an", "6s",
        "epine", "7u", "epane", "7s", "ocine", "8u", "ocane", "8s", "onine", "9u", "onane", "9s",
        "ecine", "10u", "ecane", "10s"};
    /** The elements of Hantzsch-Widman prefixes (oxa, thia, aza, phospha, sila, bora, mercura...). */
    private static final int[] ELEMENTS = {8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 80};
    /** The elements whose six-membered saturated ring ends in ane (oxane) rather than inane. */
    private static final int[] SIX_A = {8, 16, 34, 52, 83, 80};

    private final int size;
    private final char kind;
    private final ArrayList<HeteroAtomStr> heteros;
    /** The hetero atom at each position, null for carbon. */
    private final HeteroAtomStr[] atoms;

    private HantzschWidmanStr(String name, int size, char kind, ArrayList<HeteroAtomStr> heteros, HeteroAtomStr[] atoms) {
        super(name);
        this.size = size;
        this.kind = kind;
        this.heteros = heteros;
        this.atoms = atoms;
    }

    /**
     * @param locants the locants of the hetero atoms, null if the name gives none
     * @param heteros the hetero atoms, in the order named
     * @param ending the stem, e.g. "ole", "olidine", "ine"; null if none was lexed
     * @param iso true for an iso- name
     * @return the ring, or null if the tokens do not make a Hantzsch-Widman name
     */
    public static HantzschWidmanStr create(LocantList locants, ArrayList<HeteroAtomStr> heteros, String ending,
            boolean iso) {
        // Indices are even for endings and odd for their size codes, so a lexed string that
        // matches a size code such as "5u" is rejected here too. For example "ole" is at index 14,
        // and STEMS[15] = "5u".
        int stem = ending == null ? -1 : Arrays.asList(STEMS).indexOf(ending);
        if (stem < 0 || stem % 2 != 0 || heteros.isEmpty()) {
            return null;
        }
        String sizeKind = STEMS[stem + 1];
        // Strips the kind letter from the size code: "10u" gives 10, "5d" gives 5.
        int size = Integer.parseInt(sizeKind.substring(0, sizeKind.length() - 1));
        StringBuilder name = new StringBuilder(iso ? "iso" : "");
        for (HeteroAtomStr h : heteros) {
            if (!contains(ELEMENTS, h.getAtno())) {
                return null;
            }
            name.append(h.getName());
        }
        // Only the "ane" and "an" stems start with "an". The hetero atom named last, next to the
        // stem, must be one whose six-membered saturated ring ends in ane.
        if (ending.startsWith("an") && !contains(SIX_A, heteros.get(heteros.size() - 1).getAtno())) {
            return null; // azane, diazane: hydrides, not rings
        }
        // Only a name with no locants and exactly two hetero atoms gets the retained-form locants.
        // Other locant-less names go to setLocants with null.
        if (locants == null && heteros.size() == 2) {
            // retained forms: pyrazole (pyr + az) and the imid(o) names have the N-C-N pattern
            if (iso || size == 5 && heteros.get(0).is("pyr") && heteros.get(1).is("az")) {
                locants = LocantList.simpleList(1, 2);
            } else if (heteros.get(0).is("imid") || heteros.get(1).is("imid")) {
                locants = LocantList.simpleList(1, 3);
            }
        }
        if (!RevolutionParser.setLocants(heteros, locants, size)) {
            return null;
        }
        // Index i holds the hetero atom at locant i + 1. Carbon positions stay null.
        HeteroAtomStr[] atoms = new HeteroAtomStr[size];
        for (HeteroAtomStr h : heteros) {
            int position = h.getLocantInParent().getLocant(0).getSimpleValue();
            // A locant outside 1..size, or two hetero atoms on the same locant, means no valid
            // ring, so the name is rejected.
            if (position < 1 || position > size || atoms[position - 1] != null) {
                return null;
            }
            atoms[position - 1] = h;
        }
        // The kind is the last letter of the size code: u, s or d.
        return new HantzschWidmanStr(name.append(ending).toString(), size, sizeKind.charAt(sizeKind.length() - 1),
                heteros, atoms);
    }

    private static boolean contains(int[] list, int atno) {
        for (int a : list) {
            if (a == atno) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * The ring numbered 1 to size, the hetero atoms at their locants; the first named one carries
     * the indicated hydrogen by default (1H-imidazole).
     */
    @Override
    public Molecule createParentMolecule() {
        Molecule res = Util.newMolecule();
        for (int i = 0; i < size; i++) {
            MolAtom a = new MolAtom(atoms[i] == null ? 6 : atoms[i].getAtno());
            // Ring atoms are labelled "1" to "size" in atom order.
            a.setAliasstr(String.valueOf(i + 1));
            res.add(a);
            if (atoms[i] != null) {
                a.setCharge(atoms[i].getCharge());
                // This is an identity test, so only the first named hetero atom gets the default
                // hydrogen, even when a later one has the same element.
                if (atoms[i] == heteros.get(0)) {
                    Util.enableDefaultHydro(a);
                }
            }
        }
        for (int i = 0; i < size; i++) {
            // Bond i joins atom i + 1 to atom i + 2, so for kind d the double bond at i = 1 lies
            // between 2 and 3. For a 5-ring: 1-2 single, 2-3 double, 3-4, 4-5 and 5-1 single. Type
            // 4 is the aromatic bond that dearomatisation turns into placed double bonds.
            int type = kind == 'u' ? 4 : kind == 'd' && i == 1 ? 2 : 1;
            // The modulo closes the ring: the last bond joins atom size back to atom 1.
            res.add(new MolBond(res.getAtom(i), res.getAtom((i + 1) % size), type));
        }
        return res;
    }
}
