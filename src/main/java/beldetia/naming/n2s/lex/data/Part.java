package beldetia.naming.n2s.lex.data;

/**
 * A named piece of a name that a bond can be made for: a structure or a suffix. Bond making only
 * asks it for its name.
 */
public interface Part {

    /**
     * True if the part has this name.
     */
    boolean is(String name);
}
