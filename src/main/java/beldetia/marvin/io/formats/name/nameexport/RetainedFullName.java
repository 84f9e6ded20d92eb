package beldetia.marvin.io.formats.name.nameexport;

/** Retained names that replace a whole systematic name when traditional full names are asked for. */
class RetainedFullName {
    private RetainedFullName() {
    }

    /** Systematic names as the engine gives them (propanone with traditional, propan-2-one with IUPAC options). */
    private static final String[][] TRADITIONAL = {{"methylbenzene", "toluene"}, {"propanone", "acetone"},
        {"propan-2-one", "acetone"}, {"benzenamine", "aniline"}, {"methoxybenzene", "anisole"},
        {"ethenylbenzene", "styrene"}, {"1-phenylethan-1-one", "acetophenone"}, {"diphenylmethanone", "benzophenone"},
        {"benzenecarboxylic acid", "benzoic acid"}, {"benzenecarbaldehyde", "benzaldehyde"},
        {"benzenecarbonitrile", "benzonitrile"}, {"benzenecarboxamide", "benzamide"}};

    /** @return the retained name for the systematic one, or null */
    static String get(String systematicName) {
        // Null means the caller keeps the systematic name, so traditional names appear only with
        // this option.
        if (!State.getOptions().traditionalFullNames)
            return null;
        // Only an exact match of the whole name counts, so any substituted or longer name gets
        // null.
        for (String[] t : TRADITIONAL)
            if (t[0].equals(systematicName))
                return t[1];
        return null;
    }
}
