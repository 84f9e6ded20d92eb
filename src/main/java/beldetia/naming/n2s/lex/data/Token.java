package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

/**
 * One item of a lexed name: a locant list, a separator, a bracket, a number, a structure... The
 * lexer produces a list of tokens and the parser rewrites that list until one structure is left.
 * A token has a name (the morpheme as written, or a label) and a value (its payload, e.g. the
 * structure of a fragment or the ending string).
 */
public abstract class Token implements Cloneable, Part {

    /**
     * Null when built with the no-argument constructor; is, endsWith and toString all allow for
     * that.
     */
    protected String name;
    /** Empty, not null, for tokens without payload. */
    private String value = "";
    /** 1-based index in the lexed list, 0 while not set. */
    private int position = 0;

    public Token() {
    }

    public Token(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Replaces the value and forgets everything that was worked out from the old one. Tokens
     * that cache nothing just take the new value.
     */
    public void resetValue(String value) {
        setValue(value);
    }

    /**
     * True if the value equals the given text.
     */
    public boolean isVal(String value) {
        String v = getValue();
        // A value set to null matches nothing, not even null.
        return v != null && v.equals(value);
    }

    /**
     * True if the name equals the given text.
     */
    @Override
    public boolean is(String name) {
        return this.name != null && this.name.equals(name);
    }

    /**
     * Null-safe form of {@link #is(String)}: false for a missing token.
     */
    public static boolean is(Token t, String name) {
        return t != null && t.is(name);
    }

    public boolean endsWith(String end) {
        // Tests the name, not the value.
        return name != null && name.endsWith(end);
    }

    /**
     * Kind code of the token; its meaning depends on the class. 0 when the class has no kinds.
     */
    public int getType() {
        return 0;
    }

    public String getTypeInString() {
        return Integer.toString(getType());
    }

    public void setPosition(int position) {
        this.position = position;
    }

    protected int getPosition() {
        return position;
    }

    /**
     * The structure this token stands for once it is the only token left. Only structures and
     * the few endings that stand alone have one.
     */
    public Str toStructure() {
        // Every token that does not override this throws a ParseException, so the parser fails on
        // a list that reduces to something other than a structure.
        throw new NameImportException.ParseException("Could not parse: " + this + " is not a structure");
    }

    public boolean cannotBeParent() {
        return false;
    }

    public boolean isEsterParent() {
        return false;
    }

    /**
     * True if the locant can be found on this token. Only structures have locants.
     */
    public boolean hasLocant(Locant l) {
        return false;
    }

    /**
     * Multi-line view of the token and what it holds, for debugging.
     */
    public String display() {
        StringBuilder res = new StringBuilder();
        display("", res);
        return res.toString();
    }

    public void display(String prefix, StringBuilder res) {
        // By default the prefix and toString go on one line, with no line break.
        res.append(prefix).append(this);
    }

    @Override
    public Token clone() {
        try {
            // This cannot fail, since Token implements Cloneable. The copy is shallow: fields of
            // subclasses that refer to objects are shared with the original.
            return (Token) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // A nameless token prints as "?".
        return name == null ? "?" : name;
    }
}
