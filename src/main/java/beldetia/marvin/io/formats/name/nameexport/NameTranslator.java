package beldetia.marvin.io.formats.name.nameexport;

/**
 * Turns the engine's internal notation into the output character set: with {@code unicode}
 * primes and Greek letter names become their Unicode characters, otherwise plain ASCII is kept.
 */
class NameTranslator {
    private NameTranslator() {
    }

    /**
     * Order matters: the triple prime comes before the double and the double before the single, or
     * "'''" would become three single primes.
     */
    private static final String[][] UNICODE = {{"'''", "\u2034"}, {"''", "\u2033"}, {"'", "\u2032"},
        {"{alpha}", "\u03b1"}, {"{beta}", "\u03b2"}, {"{gamma}", "\u03b3"}, {"{delta}", "\u03b4"}, {"{omega}", "\u03c9"}};

    static String translate(String name) {
        if (name == null)
            return null;
        boolean unicode = State.getOptions().unicode;
        for (String[] t : UNICODE)
            name = name.replace(t[0], unicode ? t[1] : t[0].startsWith("{") ? t[0].substring(1, t[0].length() - 1) : t[0]);
        return name;
    }
}
