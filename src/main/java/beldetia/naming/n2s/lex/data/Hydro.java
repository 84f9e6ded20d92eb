package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Modifier;

/**
 * Hydrogen added to or removed from a structure: a hydro or dehydro prefix (no locants), or an
 * indicated hydrogen such as the 2H of 2H-pyran (with locants).
 */
public class Hydro extends Token implements Modifier<Str> {
    /** Type of a dehydro prefix. */
    public static final int DEHYDRO = 1;

    private LocantList locants;

    /**
     * An indicated hydrogen at the given locants.
     */
    public Hydro(LocantList locants) {
        super("H");
        this.locants = locants;
    }

    /**
     * @return the locants, null for a prefix without locants
     */
    public LocantList getLocants() {
        return locants;
    }

    public void setLocants(LocantList locants) {
        this.locants = locants;
    }

    /**
     * @return {@link #DEHYDRO} for dehydro, 0 otherwise
     */
    @Override
    public int getType() {
        return is("dehydro") ? DEHYDRO : 0;
    }

    /**
     * Adds (or removes) the hydrogens at the locants.
     */
    @Override
    public boolean apply(Str target, int phase) {
        throw new UnsupportedOperationException("Hydro modifiers are not there yet [n2s-structure]");
    }

    @Override
    public String toString() {
        return locants == null ? String.valueOf(name) : locants + String.valueOf(name);
    }
}
