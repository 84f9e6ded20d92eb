package beldetia.naming.n2s;

import beldetia.naming.n2s.util.AutomatonRewriter;

/**
 * OCR related rules 
 * like l to 1, () to 0, rn to m, 
 *
 */
public class OcrCorrector {
	private static final AutomatonRewriter stage1 = new AutomatonRewriter(
			"lH-", "1H-",
			"lS", "1S",
			"lR", "1R",
			"(l-", "(1-", "(l,", "(1,", "[l,", "[1,", "(l ,", "(1,", "(l -", "(1-", "( l -", "(1-", "(-l", "(1-", "-l-", "-1-", "-l -", "-1-", "-l ,", "-1,", "- l -", "-1-", "-l,", "-1,", "-l(", "-1(", ",l-", ",1-", ",l ", ",1", 
			"I H", "1H",
			"IH-", "1H-",
			"(I ", "(1 ", 
			"lE","1E", 
			"lZ","1Z",
			"yI", "yl", "y I)", "yl)", "y l", "yl", "y\\", "yl", "y1", "yl",
			"|H", "1H", "|", "l",
			"fIuor", "fluor",
			"\u039br", // Greek capital lambda followed by r
			"N", "- -", "-", "-- ", "-"
			); 

	/**
	 * Corrects OCR errors.
	 * The most common errors, like replacing l with 1, I with l
	 */
	public static String correctOCRerrors(String name) {
		// Overlapping rewrite, so replacements may apply where patterns share characters.
		name = stage1.rewriteOverlapping(name);
		// A leading l locant is not covered by the rule table, which matches only after a bracket,
		// dash or comma; "l -x" becomes "1-x" and the space is dropped.
		if (name.startsWith("l-") || name.startsWith("l -")) {
			name = "1-" + name.substring(name.indexOf('-') + 1);
		}
		return name;
	}

	private static final AutomatonRewriter stage2 = new AutomatonRewriter(
			"l H", "1H",
			"-y)", "-yl",
			"-y]", "-yl",
			"ethy)", "ethyl",
			"ethy]", "ethyl",
			"rn", "m", "hn", "im", " 1 ", "1", "d1Hydro", "dihydro", "()", "0",
			"[phi]", "rp"
	);
	/**
	 * Corrects OCR errors.
	 * The most common errors, like rn to m, () to 0
	 */
	public static String correctOCRerrorsStage2(String name) {
		return stage2.rewrite(name);
	}


	private static final AutomatonRewriter stage3 = new AutomatonRewriter(
			"- ", "", 
			"-S-", "-5-", "-s-", "-5-");
	/**
	 * Corrects OCR errors.
	 * Deletes the first of two equal leading digits, a trailing "o" of longer names,
	 * and turns a leading "(i)-" into "(±)-".
	 */
	public static String correctOCRerrorsStage3(String name) {
		name = stage3.rewrite(name);
		// Two equal leading nonzero digits are read as one doubled locant digit, e.g. "22-methyl..."
		// becomes "2-methyl...". Zero is excluded, so "10-..." stays as it is, and so does "12-...".
		if (name.length() >= 2) {
			char c1 = name.charAt(0);
			char c2 = name.charAt(1);
			if (c1 >= '1' && c1 <= '9' &&
				c2 == c1) {
				name = name.substring(1);
			}
		}
		// Only names of 10 or more characters lose a trailing "o", so short names are left alone.
		if (name.endsWith("o") && name.length() >= 10) {
			name = name.substring(0, name.length() - 1);
		}
		if (name.length() >= 10 && name.startsWith("(i)-")) {
			// substring(4) drops exactly the four characters "(i)-".
			name = "(±)-" + name.substring(4);
		}
		return name;
	}
}
