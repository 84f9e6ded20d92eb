/*
 * Keeps the naming flags as static, process-wide fields. The static block sets them to their
 * defaults when the class loads. IUPAC and traditional set the seven style flags to opposite
 * presets, and create copies all twelve flags into a new S2NOptions.
 */
package beldetia.marvin.io.formats.name.nameexport;

/**
 @deprecated Use the {@link S2NOptions} class instead.
 */
@Deprecated
public class Options {

	public static boolean indicateSubstitutedHydrogens;
	public static boolean strictLocants;
	public static boolean italicsSpecialForOrdering;
	public static boolean minimizeSaturatedAtomsFirst;
	public static boolean unicode;
	public static boolean traditionalGroups;
	public static boolean traditionalFullNames;
	public static boolean noDict;
	public static boolean minimizeBrackets;
    public static boolean common;
    public static boolean all;
    
    /**
     * Package-private, unlike the other flags, so only code in this package can set it.
     */
    static boolean casNumber;
    
    static {
    	resetToDefault();
    }
    
    public static void resetToDefault() {
    	// IUPAC sets the seven style flags first, and the lines after it clear the five remaining
    	// flags, with unicode turned on.
    	IUPAC();
    	unicode = true;
        common = false;
        all = false;
        noDict = false;
        casNumber = false;
    }
    
    public static void IUPAC() {
    	indicateSubstitutedHydrogens = true;
    	strictLocants = true;
    	italicsSpecialForOrdering = true;
    	minimizeSaturatedAtomsFirst = true;
    	traditionalGroups = false;
    	traditionalFullNames = false;
    	minimizeBrackets = false;
    }
    
    /**
     * Changes only the style flags, so unicode, common, all, noDict and casNumber keep their
     * values.
     */
    public static void traditional() {
    	indicateSubstitutedHydrogens = false;
    	strictLocants = false;
    	italicsSpecialForOrdering = true;
    	minimizeSaturatedAtomsFirst = false;
    	traditionalGroups = true;
    	traditionalFullNames = true;
    	minimizeBrackets = true;
    }
    
	/**
	 * The copy is a snapshot, so later changes to the static fields do not reach it. The timeout
	 * is not set here; callers set it on the result.
	 */
	public static S2NOptions create() {
		S2NOptions res = new S2NOptions();
		res.all = all;
		res.common = common;
		res.indicateSubstitutedHydrogens = indicateSubstitutedHydrogens;
		res.italicsSpecialForOrdering = italicsSpecialForOrdering;
		res.minimizeBrackets = minimizeBrackets;
		res.minimizeSaturatedAtomsFirst = minimizeSaturatedAtomsFirst;
		res.noDict = noDict;
		res.strictLocants = strictLocants;
		res.traditionalFullNames = traditionalFullNames;
		res.traditionalGroups = traditionalGroups;
		res.unicode = unicode;
		res.casNumber = casNumber;
		return res;
	}
}
