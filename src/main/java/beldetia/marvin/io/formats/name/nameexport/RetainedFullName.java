package beldetia.marvin.io.formats.name.nameexport;

/** Retained names that replace a whole systematic name when traditional full names are asked for. */
class RetainedFullName {
    private RetainedFullName() {
    }

    private static final String[][] TRADITIONAL = {{"methylbenzene", "toluene"}};

    /** @return the retained name for the systematic one, or null */
    static String get(String systematicName) {
        if (!State.getOptions().traditionalFullNames)
            return null;
        for (String[] t : TRADITIONAL)
            if (t[0].equals(systematicName))
                return t[1];
        return null;
    }
}
