/*
 * Token for a name ending, holding its ending string and a type derived from that string once in
 * the constructor. Leading = and # alone give a bond ending, any | gives a radical ending, and the
 * text [SALT] gives a salt ending. A name ending in acid overrides all of these with an acid
 * ending. A hydrate ending turns into a water structure.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;

public class EndingToken extends Token {

    /**
     * Type codes; 3 has no constant here, but getTypeInString names it ION_ENDING.
     */
    public static final int NOT_SET = 0;
    public static final int SALT_ENDING = 1;
    public static final int ACID_ENDING = 2;
    public static final int AMINE_ENDING = 4;
    public static final int RADICAL_ENDING = 5;
    public static final int BOND_ENDING = 6;

    private static final int MAXTYPE = 6;

    private String ending;
    private int type = NOT_SET;

    public EndingToken(String name, String ending) {
        this.name = name;
        // Trailing dots are stripped before typing, so "ate." and "ate" get the same type.
        while (ending.endsWith(".")) {
            ending = ending.substring(0, ending.length() - 1);
        }
        this.ending = ending;
        setTypes(ending);
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getValue() {
        return ending;
    }

    @Override
    public void setValue(String value) {
        this.ending = value;
    }

    @Override
    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case SALT_ENDING:
                return "SALT_ENDING";
            case ACID_ENDING:
                return "ACID_ENDING";
            case AMINE_ENDING:
                return "AMINE_ENDING";
            case RADICAL_ENDING:
                return "RADICAL_ENDING";
            case BOND_ENDING:
                return "BOND_ENDING";
            case 3:
                return "ION_ENDING";
            default:
                return "ERROR " + type;
        }
    }

    private void setTypes(String ending) {
        // An empty ending stays NOT_SET unless the name ends in acid.
        if (ending.length() < 1 && !name.endsWith("acid")) {
            return;
        }
        type = ending.startsWith("|") ? RADICAL_ENDING : NOT_SET;
        // Example: "=|" loses both marks, and the | gives RADICAL_ENDING, which the empty
        // remainder does not replace; "=" alone would give BOND_ENDING.
        while (ending.startsWith("=") || ending.startsWith("#") || ending.startsWith("|")) {//BONDS
            if (ending.startsWith("|")) {
                type = RADICAL_ENDING;
            }
            ending = ending.substring(1);
        }
        if (ending.length() == 0 && type != RADICAL_ENDING) {
            type = BOND_ENDING;
        }

        if (ending.equals("[SALT]")) {
            type = SALT_ENDING;
        }

        // Checked last, so acid names override every other type.
        if (name.endsWith("acid")) {
            type = ACID_ENDING;
        }
    }

    public boolean equalsName(String name) {
        return UtilLegacy.isName(this.name, name);
    }

    @Override
    public Str toStructure() {
        if (is("hydrate")) {
            return new StructureToken("hydrate", "O");
        }
        return super.toStructure();
    }


}
