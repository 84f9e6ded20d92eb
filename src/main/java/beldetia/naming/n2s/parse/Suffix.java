package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ending attached to a structure (ol, one, yl, amine, oic acid, ide, ion...): the name, the
 * fragment it adds (value), where (locants) and how many times (multiplicity).
 */
public class Suffix extends Token {
    /** Type of an acid ending. */
    public static final int ACID = 4;
    /** Type of a suffix that takes no connection points of its own. */
    public static final int NO_CONNECTION_POINTS = 3;
    /** Type of an ion ending. */
    public static final int ION = 7;

    /** The locants; null or empty when the name gives none. */
    public LocantList locant;
    private final int multiplicity;
    private final int type;
    private boolean spaceSeparated = false;
    /** The fragment made last. */
    private Molecule mol;
    /** Every atom the suffix has made. */
    private List<MolAtom> generated = new ArrayList<>();

    /**
     * @param value the fragment the suffix adds (e.g. a SMILES, or "+"/"-" for an ion)
     * @param locants the locants, null if the name gives none
     * @param multiplicity how many times the suffix occurs (for an ion: the size of the charge)
     * @param type the kind of suffix, see {@link #getType()}
     */
    public Suffix(String name, String value, LocantList locants, int multiplicity, int type) {
        super(name);
        setValue(value);
        this.locant = locants;
        this.multiplicity = multiplicity;
        this.type = type;
    }

    /**
     * Makes the suffix for a lexed ending: a {@link BondSuffix} for an ending made only of bond
     * marks (ene =, yne #), a {@link Radical} for yl, ylidene and ylidyne (and other endings
     * with a | mark, except ylene), otherwise a suffix adding the fragment of the ending's value
     * (type {@link #ACID} for acid endings and the ate and ite endings of their anions,
     * {@link #NO_CONNECTION_POINTS} for endings that add nothing).
     */
    public static Suffix create(EndingToken ending, LocantList locants, int multiplicity) {
        String name = ending.getName();
        String value = ending.getValue();
        if (ending.getType() == EndingToken.BOND_ENDING) {
            // A value starting with # is a triple bond (yne), anything else a double bond (ene).
            return new BondSuffix(name, value.startsWith("#") ? 3 : 2, locants, multiplicity);
        }
        // ylene is kept out of the radical branch and becomes a suffix that adds nothing.
        boolean ylene = UtilLegacy.isName(name, "ylene");
        if (!ylene && (UtilLegacy.isName(name, "yl") || UtilLegacy.isName(name, "ylidene")
                || UtilLegacy.isName(name, "ylidyne") || ending.getType() == EndingToken.RADICAL_ENDING)) {
            Matcher m = ORDER.matcher(value);
            // An explicit ^n wins; otherwise a # or = anywhere in the value sets the order, else
            // 1. "^2" gives 2.
            String order = m.find() ? m.group(1) : value.contains("#") ? "3" : value.contains("=") ? "2" : "1";
            return new Radical(name, order, locants, multiplicity);
        }
        // the anions of acids (ate, ite) are acid endings too: their parents take esters and salts
        int type = ending.getType() == EndingToken.ACID_ENDING || name.endsWith("ate") || name.endsWith("ite") ? ACID : 0;
        // Salt endings, ylene and values without a fragment take no connection points; this
        // overrides ACID.
        if (ylene || ending.getType() == EndingToken.SALT_ENDING || smiles(value).isEmpty()) {
            type = NO_CONNECTION_POINTS;
        }
        return new Suffix(name, value, locants, multiplicity, type);
    }

    /** The bond order of a radical ending written ^n. */
    private static final Pattern ORDER = Pattern.compile("\\^(\\d)");
    /** The bond order to the parent given after the SMILES: "Radical: 0" merges the first atom. */
    private static final Pattern RADICAL = Pattern.compile("Radical:\\s*(\\d+)");
    /** Marks before the fragment: bond order (= #), radical (|), separate fragment (.). */
    private static final String MARKS = "=#|.";

    /**
     * @return the CXSMILES of the fragment in a suffix value: without the leading marks and the
     * "Radical:" part
     */
    private static String smiles(String value) {
        if (value == null) {
            // A null value gives no fragment.
            return "";
        }
        int i = 0;
        // Skips every leading mark: "=O" becomes "O".
        while (i < value.length() && MARKS.indexOf(value.charAt(i)) >= 0) {
            i++;
        }
        String res = value.substring(i);
        Matcher m = RADICAL.matcher(res);
        if (m.find()) {
            // Cuts off "Radical:" and everything after it.
            res = res.substring(0, m.start());
        }
        return res.trim();
    }

    /**
     * @return the kind of suffix: {@link #ACID}, {@link #NO_CONNECTION_POINTS}, {@link #ION}, or
     * another code given at construction (0 for a plain ending, -1 for a fragment suffix)
     */
    @Override
    public int getType() {
        return type;
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    /**
     * @return the locants; never null (an empty list when the name gives none)
     */
    public LocantList getLocant() {
        if (locant == null) {
            // The list is made once and kept, so changes to the returned list stay in the suffix.
            locant = new LocantList();
        }
        return locant;
    }

    /**
     * @return true if the suffix has locants
     */
    public boolean hasLocant() {
        return locant != null && locant.hasLocant();
    }

    public void setLocant(LocantList locants) {
        this.locant = locants;
    }

    /**
     * Sets the locants.
     */
    public void setLocant(LocantList locants, Str parent) {
        setLocant(locants);
    }

    /**
     * @return true if the suffix, still without locants, takes {@code locants} given before its
     * parent whatever their number; a plain suffix does not (it takes them when their number is
     * its multiplicity)
     */
    public boolean wantsLocants(Str parent, LocantList locants) {
        return false;
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }

    /**
     * Registers the suffix as a modifier of {@code parent} if it is one; a plain suffix is not.
     */
    public void addAsModifier(Str parent) {
    }

    /**
     * Connects the suffix to its parent.
     *
     * @return true if it is done with and can be removed
     */
    public boolean connect(Str parent) {
        // The parent does the connecting; its result says whether the suffix is finished.
        return parent.connect(this);
    }

    /**
     * Connects one copy of the suffix to its parent at {@code connectionPoint}.
     *
     * @return true if it was connected
     */
    public boolean connect(Str parent, MolAtom connectionPoint) {
        // Always reported as connected.
        parent.connectSuffix(this, connectionPoint);
        return true;
    }

    /**
     * @return a new copy of the fragment the suffix adds (the CXSMILES of the value without its
     * marks); its first atom bonds to the parent
     */
    public Molecule getCompleteStructure() {
        // Every call makes a new fragment and adds its atoms to generated, so generated covers all
        // copies while mol holds only the last one.
        mol = createFragment();
        generated.addAll(Arrays.asList(mol.getAtomArray()));
        return mol;
    }

    /**
     * @return a new copy of the fragment: the CXSMILES of the value without its marks
     */
    protected Molecule createFragment() {
        try {
            // The marks and the "Radical:" part are stripped first, since they are not SMILES.
            return Formats.importCxSmiles(smiles(getValue()));
        } catch (MolFormatException e) {
            throw new RuntimeException("Invalid suffix " + name + ": " + getValue(), e);
        }
    }

    /**
     * @return the fragment the suffix adds, as made last
     */
    public Molecule getMol() {
        if (mol == null) {
            // The first use makes a fragment, which also records its atoms as generated.
            getCompleteStructure();
        }
        return mol;
    }

    /**
     * @return the atom of the fragment (as made last) that bonds to the parent: its first atom
     */
    public MolAtom getRadicalAtom() {
        return getMol().getAtom(0);
    }

    /**
     * @return the order of the bond to {@code parent}: the "Radical: n" of the value, else 0
     * (merge into the parent atom) for a first atom labelled mergeWithChain, else 3 for a value
     * starting with #, 2 for =, 1 otherwise
     */
    public int getRadical(Str parent) {
        String value = getValue() == null ? "" : getValue();
        Matcher m = RADICAL.matcher(value);
        if (m.find()) {
            // An explicit "Radical: n" wins over the marks, 0 included.
            return Integer.parseInt(m.group(1));
        }
        // Order 0 means the first atom becomes the parent atom itself.
        if (Str.hasKeyword(getRadicalAtom(), "mergeWithChain")) {
            return 0;
        }
        // Only a leading mark counts here, unlike create, which searches the whole value.
        return value.startsWith("#") ? 3 : value.startsWith("=") ? 2 : 1;
    }

    /**
     * @return the parent atom the suffix goes to when the name gives no locant: the parent's
     * default suffix point
     */
    public MolAtom getDefaultSuffixPoint(Str parent) {
        return parent.getDefaultSuffixPoint();
    }

    /**
     * @return the atoms the suffix has added to its parent
     */
    public List<MolAtom> getGeneratedAtoms() {
        return generated;
    }

    /**
     * @return the atom the locant names in the fragment the suffix added (e.g. the N of an
     * amide: the first added atom of the element of an atom locant without number or primes; before
     * the fragment is made, the atom labelled with the locant in a copy of it, a primed locant
     * naming a later copy), null if none
     */
    public MolAtom getLocantFromParent(Locant l) {
        // Only atom locants with index 0 are looked up.
        if (!(l instanceof AtomLocant) || ((AtomLocant) l).getLocantIndex() != 0) {
            return null;
        }
        // Ions and suffixes that add nothing have no copy to search; they fall through to the
        // generated atoms.
        if (generated.isEmpty() && !nothingToGenerate() && type != ION) {
            // not made yet (the parser asks whether the locant exists): the atom so labelled in
            // a copy of the fragment; each further copy gives it one more prime (N, N')
            for (MolAtom a : createFragment().getAtomArray()) {
                // A label matches as written, or without its primes while the primes stay below
                // the multiplicity: with multiplicity 2, N and N' both find the N atom.
                if (Str.hasKeyword(a, l.toString()) || l.getPrimes() < multiplicity && Str.hasKeyword(a, l.withoutPrimes().toString())) {
                    return a;
                }
            }
            return null;
        }
        // Once fragments exist, primed locants are not resolved.
        if (l.getPrimes() != 0) {
            return null;
        }
        for (MolAtom a : generated) {
            // Only atoms still part of their molecule count; the first of the locant's element
            // among them wins.
            if (a.getAtno() == ((AtomLocant) l).getAtno() && a.getParent() != null && a.getParent().indexOf(a) >= 0) {
                return a;
            }
        }
        return null;
    }

    /**
     * @return true if the suffix adds nothing to the structure (e.g. ane, [SALT], ylene)
     */
    public boolean nothingToGenerate() {
        // Either the type says so or the value holds no SMILES.
        return type == NO_CONNECTION_POINTS || smiles(getValue()).isEmpty();
    }

    /**
     * @return true if the suffix itself makes the structure a substituent (e.g. oyl)
     */
    public boolean includesRadical() {
        return isSubstituentEnding();
    }

    /**
     * @return true for the endings of substituent names (yl, oyl, ylene, ylidene, ylidyne)
     */
    public boolean isSubstituentEnding() {
        return name.endsWith("yl") || name.endsWith("ylene") || name.endsWith("ylidene") || name.endsWith("ylidyne");
    }

    /**
     * @return true if the suffix stays a separate fragment instead of bonding to its parent (a
     * value starting with the "." of a disconnected SMILES)
     */
    public boolean isSeparateFragment() {
        // A null value never counts as separate.
        return getValue() != null && getValue().startsWith(".");
    }

    /**
     * @return a copy whose locants can change independently of this one
     */
    @Override
    public Suffix clone() {
        Suffix res = (Suffix) super.clone();
        if (locant != null) {
            res.locant = locant.clone();
        }
        // The copy starts with no fragment and no generated atoms, so it never reports atoms this
        // suffix made.
        res.mol = null;
        res.generated = new ArrayList<>();
        return res;
    }

    @Override
    public String toString() {
        return (hasLocant() ? locant + "-" : "") + name;
    }
}
