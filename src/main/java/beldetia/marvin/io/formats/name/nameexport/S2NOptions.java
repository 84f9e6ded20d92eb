package beldetia.marvin.io.formats.name.nameexport;

/**
 * Options of one structure-to-name job. The no-argument constructor gives the plain defaults
 * (no IUPAC strictness); {@link #IUPAC()} gives the preferred-name settings.
 */
public class S2NOptions {
    /** Time limit in seconds; 0 or less means no limit. */
    public int timeout = 20;
    /**
     * These all default to false.
     */
    public boolean common, all, casNumber, noDict;
    public boolean traditionalFullNames, traditionalGroups;
    public boolean unicode = true;
    public boolean indicateSubstitutedHydrogens, strictLocants, italicsSpecialForOrdering,
            minimizeSaturatedAtomsFirst, minimizeBrackets;

    /** @return options for IUPAC preferred names (mirrors the deprecated {@code Options.IUPAC()}) */
    public static S2NOptions IUPAC() {
        S2NOptions o = new S2NOptions();
        // The chained assignment sets all four flags to true.
        o.indicateSubstitutedHydrogens = o.strictLocants = o.italicsSpecialForOrdering = o.minimizeSaturatedAtomsFirst = true;
        o.traditionalGroups = o.traditionalFullNames = o.minimizeBrackets = false;
        return o;
    }

    /** Switches to traditional names (mirrors the deprecated {@code Options.traditional()}). */
    public void resetToTraditional() {
        // Only the naming-style flags change; timeout, unicode, common, all, casNumber and noDict
        // keep their values.
        indicateSubstitutedHydrogens = strictLocants = minimizeSaturatedAtomsFirst = false;
        italicsSpecialForOrdering = true;
        traditionalGroups = traditionalFullNames = minimizeBrackets = true;
    }
}
