/*
 * Decides whether two molecules are the same by running a ladder of more and more lenient
 * normalizations, retrying the comparison after each one and returning true at the first match.
 * Most steps rewrite both molecules, usually into clones, and later steps build on the results of
 * earlier ones. The core test needs matching formulas with hydrogens stripped, then matching
 * unique SMILES/SMARTS or InChI strings, and it can fall back to MRV text. Flags set through the
 * constructor or the chainable setters decide which steps run and which string parts are dropped.
 * A one-entry cache skips the string exports when the same unchanged pair is checked again.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares molecules, optionally tolerating certain kinds of differences.
 */
public class MoleculeComparator {
    /**
     * Enables two passes in eq: the first drops repeated multi-atom fragments, the second also
     * drops repeated single-atom ones; together with neutralizeIons it adds a third pass after
     * neutralization.
     */
    private boolean ignoreDuplicateFragments;
    /**
     * Enables dropping fragments of at most two atoms (explicit H not counted) that are also
     * smaller than half the largest fragment.
     */
    private boolean ignoreSmallFragments;
    /**
     * Also adds "-m" to the SMILES format in eqSmiles and turns on the final O+ to metal step in
     * eq.
     */
    private boolean ignoreCoordinative;
    /**
     * Prints the mismatching formula, SMILES or InChI pair to standard output.
     */
    private boolean printDifferences;
    private boolean printAgreements;

    /**
     * Affects eqSmiles, where double-bond flags are cleared, and eqInChI, where the /b layer is
     * removed.
     */
    private boolean ignoreCisTrans;
    private boolean ignoreRelativeStereoDifferences;
    /**
     * Takes precedence over ignoreCisTrans in eqInChI: the /b, /t, /m and /s layers are all
     * removed, and the SMILES format gets ",0" instead of "+e".
     */
    private boolean ignoreStereo;

    private boolean neutralizeIons;
    private boolean ignoreProtons;
    private boolean ignoreCharges;
    private boolean ignoreHydrogen;

    /**
     * The anomerize step in eq rewrites only the second molecule.
     */
    private boolean anomerize;
    private boolean ignoreBondType;

    private boolean ignoreBrackets;

    /**
     * MRV text equality is tried only after both the SMILES and the InChI comparison have failed.
     */
    private boolean useMRV;

    public MoleculeComparator() {
    }

    /**
     * Flags not listed here stay false; they can be turned on afterwards through the setters.
     */
    public MoleculeComparator(boolean printDifferences, boolean ignoreCisTrans, boolean ignoreRelativeStereoDifferences,
                              boolean ignoreStereo, boolean ignoreDuplicateFragments, boolean neutralizeIons) {
        this.printDifferences = printDifferences;
        this.ignoreCisTrans = ignoreCisTrans;
        this.ignoreRelativeStereoDifferences = ignoreRelativeStereoDifferences;
        this.ignoreStereo = ignoreStereo;
        this.ignoreDuplicateFragments = ignoreDuplicateFragments;
        this.neutralizeIons = neutralizeIons;
    }

    /** If the molecules match after removing duplicated fragments, they match */
    public MoleculeComparator ignoreDuplicateFragments() {
        ignoreDuplicateFragments = true;
        return this;
    }
    /** If the molecules match after removing small fragments, they match */
    public MoleculeComparator ignoreSmallFragments() {
        ignoreSmallFragments = true;
        return this;
    }
    /** If the molecules match after turning O+ to metal bonds into coordinative bonds, they match */
    public MoleculeComparator ignoreCoordinative() { ignoreCoordinative = true; return this; }

    public MoleculeComparator printDifferences() {
        printDifferences = true;
        return this;
    }

    // stereo related flags. They are used in InChI generation as well.
    public MoleculeComparator ignoreCisTrans() { ignoreCisTrans = true; return this; }
    public MoleculeComparator ignoreRelativeStereoDifferences() { ignoreRelativeStereoDifferences = true; return this; }
    public MoleculeComparator ignoreStereo() { ignoreStereo = true; return this; }

    /** If both molecules can be neutralized and then match, they match. */
    public MoleculeComparator neutralizeIons() {
        neutralizeIons = true;
        return this;
    }

    /** In case of INCHI testing, it can ignore missing protons */
    public MoleculeComparator ignoreProtons() {
        ignoreProtons = true;
        return this;
    }

    /** In case of INCHI testing, ignores formal charges */
    public MoleculeComparator ignoreCharges() {
        ignoreCharges = true;
        // With both flags set, neutralize zeroes the charge on every atom, not only on ions, and
        // eqInChI drops the /p layer.
        neutralizeIons = true; // implied
        ignoreProtons = true; // implied
        return this;
    }

    /** In case of INCHI testing, ignores the hydrogens */
    public MoleculeComparator ignoreHydrogen() {
        ignoreHydrogen = true;
        return this;
    }

    /** For a carbon bonded to a ring oxygen and a terminal oxygen, the ring bond is turned into a C=O double bond */
    public MoleculeComparator anomerize() {
        anomerize = true;
        return this;
    }

    /** Ignores double/triple bonds */
    public MoleculeComparator ignoreBondType() {
        ignoreBondType = true;
        return this;
    }

    /** Ungroups multiple group brackets before comparing */
    public MoleculeComparator ignoreBrackets() {
        ignoreBrackets = true;
        return this;
    }

    public MoleculeComparator handleComplexFeatures() {
        useMRV = true;
        return this;
    }

    /**
     * Uses a comparator with every flag off, so the formula gate plus SMILES or InChI agreement
     * decides; removeDuplicateFragments relies on it to compare fragments.
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        return new MoleculeComparator().eq(m1, m2);
    }

    /** Checks whether the two molecules are equal with the configured tolerances */
    public boolean eq(Molecule m1, Molecule m2) {
        // Two nulls are equal; one null never matches a molecule.
        if (m1 == null || m2 == null) return m1 == m2;

        // Tries the molecules as given before any normalization.
        if (cachedEq(m1, m2)) {
            return true;
        }

        // Each later step reassigns m1 and m2, so every rewrite is cumulative and the order of the
        // blocks decides which combinations of normalizations are tried.
        if (ignoreBrackets) {
            m1 = removeBrackets(m1);
            m2 = removeBrackets(m2);
            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, false);
            m2 = removeDuplicateFragments(m2, false);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        // Second pass also removes repeated single-atom fragments, such as a counter-ion listed
        // twice.
        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (ignoreSmallFragments) {
            m1 = removeSmallFragments(m1);
            m2 = removeSmallFragments(m2);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (neutralizeIons || ignoreCharges) {
            m1 = neutralize(m1);
            m2 = neutralize(m2);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        // Runs after neutralization, so fragments that differed only by charge can now collapse
        // into one.
        if (ignoreDuplicateFragments && neutralizeIons) {
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        // Only m2 is rewritten; m1 is kept as the reference shape.
        if (anomerize) {
            m2 = anomerize(m2);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (ignoreBondType) {
            m1 = changeBondsToSingle(m1);
            m2 = changeBondsToSingle(m2);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        if (ignoreCoordinative) {
            m1 = fixOPlusValence3(m1);
            m2 = fixOPlusValence3(m2);

            if (cachedEq(m1, m2)) {
                return true;
            }
        }

        return false;
    }

    /** in many cases the second equality check is a superset of the first one, this cache
     * allows to forward the result */
    Molecule prevM1;
    Molecule prevM2;
    /**
     * The getGrinvCC values are recorded at comparison time, so a molecule changed in place since
     * then is not answered from the cache.
     */
    long prevGrinv1;
    long prevGrinv2;
    boolean prevRes;

    /**
     * A hit needs the very same objects (==) and unchanged getGrinvCC values; otherwise the result
     * is computed and overwrites the single entry. The entry is instance state shared by all calls
     * on one comparator.
     */
    boolean cachedEq(Molecule m1, Molecule m2) {
        if (m1 == prevM1 && m2 == prevM2 && m1.getGrinvCC() == prevGrinv1 && m2.getGrinvCC() == prevGrinv2) {
            return prevRes;
        }

        prevRes = eqImplementation(m1, m2);
        prevM1 = m1;
        prevM2 = m2;
        prevGrinv1 = m1.getGrinvCC();
        prevGrinv2 = m2.getGrinvCC();
        return prevRes;
    }

    /**
     * Needs the hydrogen-stripped formulas to agree first, then accepts agreement of either the
     * SMILES or the InChI form.
     */
    private boolean eqImplementation(Molecule m1, Molecule m2) {
        String formula1 = getFormula(m1);
        String formula2 = getFormula(m2);

        // When the first formula contains "->", the formula gate is skipped and the string
        // comparisons decide alone.
        if (!formula1.contains("->") && !formula1.equals(formula2)) {
            if (printDifferences) {
                System.out.println(formula1 + " != " + formula2);
            }
            return false;
        }

        // Because of the short-circuit, InChI is generated only when the SMILES strings differ.
        if (!eqSmiles(m1, m2) && !eqInChI(m1, m2)) {
            if (useMRV) {
                return eqMRV(m1, m2);
            }
            return false;
        }

        return true;
    }

    /**
     * Any export failure counts as a mismatch.
     */
    private boolean eqMRV(Molecule m1, Molecule m2) {
        try {
            String mrv1 = MolExporter.exportToFormat(m1, "mrv");
            String mrv2 = MolExporter.exportToFormat(m2, "mrv");
            return mrv1.equals(mrv2);
        } catch (IOException e) {
            return false;
        }
    }

    private String getFormula(Molecule m) {
        String formula = m.getFormula();
        formula = removeHydrogenFromFormula(formula);
        return formula;
    }

    /**
     * Removes every 'H' and the digits that follow it; for example "C2H6O" finds H at index 2,
     * skips "6" and yields "C2O".
     */
    private String removeHydrogenFromFormula(String formula) {
        int hIndex;
        while ((hIndex = formula.indexOf('H')) != -1) {
            int len = formula.length();
            int afterH = hIndex + 1;
            while (afterH < len && Character.isDigit(formula.charAt(afterH))) {
                ++afterH;
            }
            formula = formula.substring(0, hIndex) + formula.substring(afterH);
        }

        return formula;
    }

    /**
     * Equals 6, the length of "InChI=".
     */
    private static final int inchiPrefixLength = "InChI=".length();

    /**
     * Compares the InChI strings of the molecules, generated with the options AuxNone,Woff
     * to cut off auxiliary info.
     */
    public boolean eqInChI(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) return m1 == m2;

        if (m1.isQuery() != m2.isQuery()) {
            if (printDifferences) System.out.println("isQuery: " + m1.isQuery() + " != " + m2.isQuery());
            return false;
        }

        String inchi1;
        String inchi2;
        try {
            inchi1 = m1.exportToFormat("inchi:AuxNone,Woff");
            inchi2 = m2.exportToFormat("inchi:AuxNone,Woff");
        } catch (IOException e) {
            return false;
        }

        // if the two InChI prefixes are not equal, drop the standard InChI marker
        if (!inchi1.substring(0, inchiPrefixLength + 2).equals(inchi2.substring(0, inchiPrefixLength + 2))) {
            inchi1 = removeInchiS(inchi1);
            inchi2 = removeInchiS(inchi2);
        }

        if (ignoreStereo) {
            // The removed layers are the InChI stereo layers: double-bond, tetrahedral, inversion
            // and stereo type.
            inchi1 = removeInchiParts(inchi1, "btms");
            inchi2 = removeInchiParts(inchi2, "btms");
        } else if (ignoreCisTrans) {
            inchi1 = removeInchiParts(inchi1, "b");
            inchi2 = removeInchiParts(inchi2, "b");
        }
        if (ignoreProtons) {
            inchi1 = removeInchiParts(inchi1, "p");
            inchi2 = removeInchiParts(inchi2, "p");
        }
        if (ignoreHydrogen) {
            inchi1 = removeInchiParts(inchi1, "h");
            inchi2 = removeInchiParts(inchi2, "h");

            // Dropping the /h layer leaves the hydrogen count in the formula layer, so it is
            // stripped there too.
            inchi1 = removeHydrogenFromInChIFormula(inchi1);
            inchi2 = removeHydrogenFromInChIFormula(inchi2);
        }

        if (inchi1.equals(inchi2)) {
            if (printAgreements) {
                System.out.println("Agreement on " + inchi1);
            }
            return true;
        } else if (printDifferences) {
            System.out.println("   " + inchi1 + "\n!= " + inchi2);
        }
        return false;
    }

    private String removeInchiS(String inchi) {
        if (inchi.startsWith("InChI=1S/")) {
            // For "InChI=1S/CH4/h1H4", the substring from index 9 is "CH4/h1H4", giving
            // "InChI=1/CH4/h1H4".
            return "InChI=1/" + inchi.substring(inchiPrefixLength + 3);
        } else {
            return inchi;
        }
    }

    /**
     * The formula is the text between the first and second '/', or up to the end of the string
     * if there is no second '/'.
     */
    private String removeHydrogenFromInChIFormula(String inchi) {
        // The first slash ends the version prefix; for "InChI=1S/C2H6O/c1-2-3" the formula "C2H6O"
        // becomes "C2O".
        int formulaStart = inchi.indexOf('/');
        int formulaEnd = inchi.indexOf('/', formulaStart + 1);
        if (formulaEnd == -1) {
            formulaEnd = inchi.length();
        }
        String formula = inchi.substring(formulaStart + 1, formulaEnd);
        formula = removeHydrogenFromFormula(formula);
        inchi = inchi.substring(0, formulaStart + 1) + formula + inchi.substring(formulaEnd);
        return inchi;
    }

    /**
     * For each letter, removes only the first "/" plus that letter and the text up to the next
     * slash. For example, "h" turns "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3" into
     * "InChI=1S/C2H6O/c1-2-3".
     */
    private static String removeInchiParts(String inchi, String parts) {
        for (int i = 0; i < parts.length(); ++i) {
            char part = parts.charAt(i);
            int start = inchi.indexOf("/" + part);
            if (start != -1) {
                // The search starts two characters past the match so that it skips the layer's own
                // slash and letter.
                int end = inchi.indexOf("/", start + 2);
                if (end == -1) {
                    end = inchi.length();
                }
                inchi = inchi.substring(0, start) + inchi.substring(end);
            }
        }
        return inchi;
    }

    /** Compares the unique CXSMILES (or CXSMARTS for queries) forms of the molecules */
    boolean eqSmiles(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) return m1 == m2;

        if (ignoreCisTrans) {
            removeCisTransInfo(m1);
            removeCisTransInfo(m2);
        }
        // When only one molecule is marked absolute, both are set to non-absolute so that only
        // relative configuration is compared.
        if (ignoreRelativeStereoDifferences) {
            if (m1.isAbsStereo() != m2.isAbsStereo()) {
                m1.setAbsStereo(false);
                m2.setAbsStereo(false);
            }
        }
        try {
            String s1;
            String s2;

            // A query and a non-query molecule never match; queries are written as SMARTS.
            if (m1.isQuery()) {
                if (!m2.isQuery()) {
                    return false;
                }
                s1 = m1.toFormat("cxsmarts:u");
                s2 = m2.toFormat("cxsmarts:u");
            } else {
                if (m2.isQuery()) {
                    return false;
                }
                // The format is built from the flags, for example "cxsmiles:u-m+e" with
                // ignoreCoordinative set and ignoreStereo off.
                String format = "cxsmiles:u";
                if (ignoreCoordinative) {
                    format += "-m";
                }
                if (ignoreStereo) {
                    format += ",0";
                } else {
                    format += "+e";
                }
                s1 = m1.toFormat(format);
                s2 = m2.toFormat(format);
            }

            if (s1.equals(s2)) {
                return true;
            }
            if (printDifferences) {
                System.out.println("   " + s1 + "\n!= " + s2);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void removeCisTransInfo(Molecule m) {
        // Walks the bonds from last to first and changes only double bonds.
        for(int i = m.getBondCount(); --i >= 0;) {
            MolBond b = m.getBond(i);
            if (b.getType() != MolBond.DOUBLE) {
                continue;
            }

            b.setFlags(192, 448);
        }
    }

    /** @return the molecule if neutralization is not needed, the modified molecule otherwise */
    Molecule neutralize(Molecule m) {
        // Returns the same object when there is nothing to change, so the cache can still match by
        // identity.
        if (!shouldNeutralize(m)) {
            return m;
        }

        // Works on a clone so the caller's molecule keeps its charges.
        m = m.cloneMolecule();

        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);

            // Without ignoreCharges only atoms accepted by isIon are zeroed; charged atoms bonded
            // to heavy atoms keep their charge.
            if (!ignoreCharges && !isIon(a)) {
                continue;
            }

            a.setCharge(0);
        }
        return m;
    }

    private boolean shouldNeutralize(Molecule m) {
        if (ignoreCharges) {
            return true;
        }
        if (hasIon(m)) {
            return true;
        }
        return false;
    }

    static boolean hasIon(Molecule m) {
        for (int i = m.getAtomCount(); --i >= 0;) {
            if (isIon(m.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a charged atom when it is an O with charge -1, when it has no bonds, or when its
     * bond count equals its getExplicitHcount. For example, an isolated Na+ is accepted, while an
     * N+ with three bonds and no explicit H is not.
     */
    static boolean isIon(MolAtom a) {
        if (a.getCharge() == 0) {
            return false;
        }
        if (a.getAtno() == 8 && a.getCharge() == -1) {
            return true;
        }
        if (a.getBondCount() == 0) {
            return true;
        }
        return a.getBondCount() == a.getExplicitHcount();
    }

    /**
     * Clones only when S-groups exist; other S-group types are left in place.
     */
    static Molecule removeBrackets(Molecule original) {
        if (original.getSgroupCount() == 0) {
            return original;
        }
        Molecule res = original.cloneMolecule();
        for (Sgroup g : res.getSgroupArray()) {
            if (g.getType() == 2) { // multiple group
                res.ungroupSgroup(g);
            }
        }
        return res;
    }

    /**
     * Keeps the first fragment of each group that the static equal puts together and drops later
     * ones. Fragments [A, Na, A, Na] give [A, Na, Na] without single-atom removal and [A, Na] with
     * it. Returns the original object when nothing was dropped, so the cache can still hit.
     */
    static Molecule removeDuplicateFragments(Molecule original, boolean removeAlsoMonoAtomic) {
        if (original.getFragCount() == 1) {
            return original;
        }
        boolean isAbsStereo = original.isAbsStereo();

        Molecule copy = original.cloneMolecule();
        Molecule[] frags = copy.findFrags(Molecule.class);
        List<Molecule> uniqueFrags = new ArrayList<Molecule>();

        boolean changed = false;

        LOOP:
        for (Molecule frag : frags) {
            // When single-atom removal is off, single-atom fragments are kept unconditionally and
            // do not take part in comparisons.
            if (frag.getAtomCount() == 1 && !removeAlsoMonoAtomic) {
                uniqueFrags.add(frag);
                continue;
            }

            for (Molecule other : uniqueFrags) {
                if (equal(other, frag)) {
                    // duplicate of an already kept fragment, drop it
                    changed = true;
                    continue LOOP;
                }
            }
            uniqueFrags.add(frag);
        }

        if (!changed) {
            return original;
        }

        Molecule res = new Molecule();

        for (Molecule frag : uniqueFrags) {
            res.fuse(frag, false);
        }

        // The result is a new Molecule, so the absolute-stereo setting is carried over from the
        // original.
        res.setAbsStereo(isAbsStereo);

        return res;
    }

    static Molecule removeSmallFragments(Molecule original) {
        if (original.getFragCount() == 1) {
            return original;
        }
        boolean isAbsStereo = original.isAbsStereo();
        Molecule copy = original.cloneMolecule();
        Molecule[] frags = copy.findFrags(Molecule.class);

        int biggestAtomCount = 0;
        for (Molecule frag : frags) {
            // Size counts atoms minus explicit hydrogens.
            biggestAtomCount = Math.max(biggestAtomCount, frag.getAtomCount() - frag.getExplicitHcount());
        }

        Molecule res = new Molecule();

        boolean removed = false;

        for (Molecule frag : frags) {
            int size = frag.getAtomCount() - frag.getExplicitHcount();
            // Integer halving: with a largest fragment of 10, a 2-atom fragment is dropped; with a
            // largest of 4, the threshold is 2, so only 1-atom fragments go. Fragments of 3 or
            // more are always kept.
            if (size <= 2 && size < biggestAtomCount / 2) {
                removed = true;
            } else {
                res.fuse(frag, false);
            }
        }

        if (!removed) {
            return original;
        }

        res.setAbsStereo(isAbsStereo);

        return res;
    }

    /**
     * Scans the original and clones only once a match is found.
     */
    Molecule anomerize(Molecule m) {
        return anomerize(m, true);
    }

    private Molecule anomerize(Molecule m, boolean clone) {
        for (MolAtom a : m.getAtomArray()) {
            // Looks for a carbon with exactly three bonds and two oxygen neighbours; a third
            // oxygen ends the whole scan and returns the molecule as it stands.
            if (a.getAtno() == 6 && a.getBondCount() == 3) {
                MolAtom o1 = null;
                MolAtom o2 = null;

                for (MolAtom n : a.getLigands()) {
                    if (n.getAtno() == 8) {
                        if (o1 == null) {
                            o1 = n;
                        } else if (o2 == null) {
                            o2 = n;
                        } else {
                            // too many ox around C
                            return m;
                        }
                    }
                }

                // Tries both roles: first b1 as the ring bond with o2 terminal, then swapped.
                if (o2 != null) {
                    MolBond b1 = a.getBondTo(o1);
                    MolBond b2 = a.getBondTo(o2);
                    Molecule res = anomerize(m, b1, b2, o2, clone);
                    if (res != null) {
                        return res;
                    }
                    res = anomerize(m, b2, b1, o1, clone);
                    if (res != null) {
                        return res;
                    }
                }
            }
        }
        return m;
    }

    private Molecule anomerize(Molecule m, MolBond b1, MolBond b2, MolAtom o2, boolean clone) {
        // Needs the other oxygen to be terminal (one bond) and b1 to be a ring bond. On the clone
        // path the search reruns on the copy with clone=false, because b1 and b2 belong to the
        // original; the first match found there gets modified.
        if (o2.getBondCount() == 1 && m.isRingBond(m.indexOf(b1))) {
            if (clone) {
                return anomerize(m.cloneMolecule(), false);
            }

            // Opens the ring at b1 and makes the bond to the terminal oxygen double.
            m.removeBond(b1);
            b2.setType(MolBond.DOUBLE);
            return m;
        }

        return null;
    }

    /**
     * Compares two SMILES strings with stereo ignored and differences printed, then prints the
     * verdict.
     */
    public static void main(String[] args) throws MolFormatException {
        String s1 = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](OC2CCC(N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1OC1OC(C)C(OC2OC(C)C(O)C(C)(O)C2)C(N(C)C)C1O";
        String s2 = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](O[C@H]2CC[C@H](N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1O[C@@H]1O[C@H](C)[C@@H](O[C@@H]2O[C@H](C)[C@H](O)C(C)(O)C2)C(N(C)C)C1C";

        Molecule m1 = MolImporter.importMol(s1);
        Molecule m2 = MolImporter.importMol(s2);

        MoleculeComparator comparator = new MoleculeComparator();
        comparator.ignoreStereo();
        comparator.printDifferences();

        System.out.println(comparator.eq(m1, m2));
    }

    /**
     * Used in bond type diff check
     */
    private Molecule changeBondsToSingle(Molecule m) {
        // Every bond of the clone becomes single, so molecules that differ only in bond orders
        // compare equal.
        m = m.cloneMolecule();
        for (MolBond b : m.getBondArray()) {
            b.setType(MolBond.SINGLE);
        }
        return m;
    }

    /**
     * Scans first so that no clone is made when no atom qualifies; on the clone, every bond from a
     * qualifying oxygen to a metal neighbour is changed and that oxygen's charge is cleared.
     */
    private Molecule fixOPlusValence3(Molecule m) {
        boolean hasOne = false;
        for (MolAtom a : m.getAtomArray()) {
            if (isOPlusValence3(a)) {
                hasOne = true;
                break;
            }
        }
        if (!hasOne) {
            return m; // no cloning if no changes to make
        }

        m = m.cloneMolecule();
        for (MolAtom a : m.getAtomArray()) {
            if (isOPlusValence3(a)) {
                for (MolAtom n : a.getLigands()) {
                    if (PeriodicSystem.isMetal(n.getAtno())) {
                        // Keeps the metal's implicit hydrogen count the same as before the bond
                        // and charge changes.
                        int oldImplicitH = n.getImplicitHcount(); // changing the charge resets
                        a.getBondTo(n).setType(9); // coordinative bond
                        a.setCharge(0);
                        n.setImplicitHcount(oldImplicitH);
                    }
                }
            }
        }
        return m;
    }

    /**
     * True only for an oxygen with charge +1 and valence 3.
     */
    private boolean isOPlusValence3(MolAtom a) {
        if (a.getAtno() != 8) {
            return false;
        }

        if (a.getCharge() == 1 && a.getValence() == 3) {
            return true;
        }
        return false;
    }
}
