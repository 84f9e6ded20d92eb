package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * A benzene ring fused to a heteromonocycle (quinoline, 1H-indole, 1-benzofuran, 1,3-benzoxazole,
 * ...), numbered by the fusion rules. Without a retained name it is named "benzo" + the name of the
 * heteromonocycle, preceded by the locants of its heteroatoms in the bicycle. A heteromonocycle
 * alone (furan, 1,3-oxazole, ...) is named by the same rules, without "benzo".
 */
class BenzoHeterocycle extends GeneralFusedRingSystem {
    /** Replacement prefixes of the first five heteroatoms of {@link #SENIORITY}, the only ones these rings hold. */
    private static final String[] PREFIX = {"oxa", "thia", "selena", "tellura", "aza"};
    /** Retained names of heteromonocycles with one heteroatom, keyed by ring size and element. */
    private static final String[][] RETAINED = {{"5O", "furan"}, {"5S", "thiophene"}, {"5Se", "selenophene"},
        {"6O", "pyran"}, {"6S", "thiopyran"}};

    BenzoHeterocycle(Fusion fusion, MolAtom root, int rootOrder, int principal) {
        super(fusion, root, rootOrder, principal);
    }

    /**
     * @return the retained name, or the benzo name: the heteromonocycle named by its retained name or
     * by the Hantzsch-Widman rules (prefixes oxa, thia, ..., aza in this order, ending "ole" for five
     * and "ine" for six ring atoms), the heteroatom locants cited in the same order
     */
    @Override
    String parentName(int[] loc) {
        // A retained name from the fusion table, such as quinoline or indole, wins over the built
        // name.
        if (fusion.name != null)
            return fusion.name;
        // Only five- and six-membered heterocycles get a Hantzsch-Widman ending here.
        if (fusion.benzo > 6)
            throw new IUPACNamer.UnsupportedError("benzo-fused heterocycles of more than six ring atoms");
        StringBuilder locants = new StringBuilder();
        String hw = "", single = null;
        int count = 0;
        // checkMancude admits only O, S, Se, Te and N as ring heteroatoms, the first five entries
        // of SENIORITY. So PREFIX[k] is reached only for k below 5.
        for (int k = 0; k < SENIORITY.length; k++) {
            int z = SENIORITY[k];
            List<Integer> these = new ArrayList<>();
            for (int i = 0; i < getAtomCount(); i++)
                if (getAtom(i).getAtno() == z)
                    these.add(loc[i]);
            int n = these.size();
            if (n == 0)
                continue;
            // Each element's locants are sorted, and the groups follow in seniority order. O at 1
            // and N at 3 give "1,3".
            locants.append(locants.length() > 0 ? "," : "").append(join(sorted(these)));
            // Example: "oxa" then "aza" elides to "oxaza"; two N atoms give "diaza".
            hw = elide(hw, Chem.diMultiplier(n) + PREFIX[k]);
            count += n;
            // Read only when count is 1. It is then the ring size and symbol of the one
            // heteroatom, such as "5O" for furan.
            single = fusion.benzo + MolAtom.symbolOf(z);
        }
        String mono = null;
        for (String[] r : RETAINED)
            if (count == 1 && r[0].equals(single))
                mono = r[1];
        if (mono == null)
            mono = elide(hw, fusion.benzo == 5 ? "ole" : "ine");
        // For a heteromonocycle alone, one heteroatom needs no locant (furan) but several do
        // (1,3-oxazole).
        if (fusion.benzo == getAtomCount())
            return count == 1 ? mono : locants + "-" + mono;
        // Example: "benzo" + "oxazole" elides to "1,3-benzoxazole"; furan gives "1-benzofuran".
        return locants + "-" + elide("benzo", mono);
    }

    /** Elides the final a or o of the first part before a vowel. */
    private static String elide(String first, String next) {
        // With an empty first part nothing is dropped. Otherwise its last letter goes whenever the
        // next part starts with a vowel.
        boolean vowel = !first.isEmpty() && "aeiou".indexOf(next.charAt(0)) >= 0;
        return (vowel ? first.substring(0, first.length() - 1) : first) + next;
    }
}
