package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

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
     * Makes the suffix for a lexed ending.
     */
    public static Suffix create(EndingToken ending, LocantList locants, int multiplicity) {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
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
     * Sets the locants, resolved against the structure the suffix belongs to.
     */
    public void setLocant(LocantList locants, Str parent) {
        throw new UnsupportedOperationException("Suffix locants are not there yet [n2s-structure]");
    }

    /**
     * @return true if the suffix, still without locants, takes {@code locants} given before its
     * parent
     */
    public boolean wantsLocants(Str parent, LocantList locants) {
        throw new UnsupportedOperationException("Suffix locants are not there yet [n2s-structure]");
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
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * Connects one copy of the suffix to its parent at {@code connectionPoint}.
     *
     * @return true if it was connected
     */
    public boolean connect(Str parent, MolAtom connectionPoint) {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return a new copy of the fragment the suffix adds
     */
    public Molecule getCompleteStructure() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return the fragment the suffix adds, as made last
     */
    public Molecule getMol() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return the atom of the fragment that bonds to the parent
     */
    public MolAtom getRadicalAtom() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return the order of the bond to {@code parent}, 0 if the fragment merges into the parent
     * atom
     */
    public int getRadical(Str parent) {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return the parent atom the suffix goes to when the name gives no locant
     */
    public MolAtom getDefaultSuffixPoint(Str parent) {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return the atoms the suffix has added to its parent
     */
    public List<MolAtom> getGeneratedAtoms() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return the atom the locant names in the fragment the suffix added (e.g. the N of an
     * amide), null if none
     */
    public MolAtom getLocantFromParent(Locant l) {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return true if the suffix adds nothing to the structure (e.g. ane)
     */
    public boolean nothingToGenerate() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return true if the suffix itself makes the structure a substituent (e.g. oyl)
     */
    public boolean includesRadical() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return true for the endings of substituent names (yl, ylidene...)
     */
    public boolean isSubstituentEnding() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
    }

    /**
     * @return true if the suffix stays a separate fragment instead of bonding to its parent
     */
    public boolean isSeparateFragment() {
        throw new UnsupportedOperationException("Suffixes are not there yet [n2s-structure]");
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
        return res;
    }

    @Override
    public String toString() {
        return (hasLocant() ? locant + "-" : "") + name;
    }
}
