package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.StringRewriter;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.util.LoggingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Standardize {
	/**
	 * @param name a name to standardize
	 * @return the standardized name
	 */
	public static String get(String name) {
		return get(name, true);
	}
	
	/**
	 * @param name a name to standardize
	 * @param decodeHTML set to true if HTML entities and tags are to be dealt with
	 * @return the standardized name
	 */
	public static String get(String name, boolean decodeHTML) {
		return get(name, decodeHTML, true);
	}

	/**
	 * @param name a name to standardize
	 * @param decodeHTML set to true if HTML entities and tags are to be dealt with
	 * @param trimQualifiers set to true if short bracketed qualifiers _at the end_ of the name are to be trimmed 
	 * @return the standardized name
	 */
	public static String get(String name, boolean decodeHTML, boolean trimQualifiers) {
		// HTML is decoded first so that entities such as &nbsp; and &plusmn; reach the rewriters
		// below as plain characters.
		if (decodeHTML) {
			name = decodeHTML(name);
		}
		// Qualifiers are removed before trim, so a trailing space after "(TM)" stops that suffix
		// from matching.
		name = removeQualifiers(name, trimQualifiers);
		name = name.trim();
		name = fastRewriter.rewrite(name);
		// Lowercasing runs before fastRewriter2 and rewriter because their patterns such as
		// ".alpha." and "alpha" are lower case only.
		name = toLowerCase(name);
		name = fastRewriter2.rewrite(name);
		name = rewriter.rewrite(name).trim();
		// A leading "a-" or "b-" is read as a Greek prefix: "b-carotene" becomes "β-carotene".
		// Only the first character is replaced.
		if (name.startsWith("a-") || name.startsWith("A-")) {
			name = "α" + name.substring(1);
		}
		if (name.startsWith("b-") || name.startsWith("B-")) {
			name = "β" + name.substring(1);
		}
		return name;
	}

	private static AutomatonRewriter fastRewriter = new AutomatonRewriter(
			"\u0092", "'", // &rsquo;
			"\u0094", "\"", // &rdquo;
			"\u2032", "'", // &prime;
			"\u2033", "\"", // &Prime;
			"\u2034", "'''", // &tprime;
			"\u2057", "\"\"", // &qprime;
			"\u2019", "'", // &rsquo;
			"\u2010", "-", // &hyphen;
			"\u2013", "-", // &ndash;
			"\u2014", "-", // &mdash;
			"•TFA", ".TFA", // &bull;
			"»TFA", ".TFA", // &raquo;
			"»HCl", ".HCl", // &raquo;
			"<plusmn/>", "±" //+-
	);
	
	private static AutomatonRewriter fastRewriter2 = new AutomatonRewriter(
			".alpha.", "α",
			".beta.", "β",
			"ß", "β",
			".gamma.", "γ",
			".omega.", "ω"
	);
	
	private static StringRewriter rewriter = getRewriter();

	private static StringRewriter getRewriter() {
		StringRewriter res = new StringRewriter();
		
		res.replaceAll("alpha([^a-z]|$)", "α$1");
		res.replaceAll("beta([^a-z]|$)", "β$1");
		res.replaceAll("omega([^a-z]|$)", "ω$1");
		
		// collapse runs of spaces
		res.replaceAll(" +", " ");
		
		return res;
	}

	/**
	 * Decodes HTML entities. This method is simple and supports only a few entities.
	 */
	public static String decodeHTML(String name) {
		name = decodeHTMLNumeric(name);
		name = HTMLrewriter.rewrite(name);
		name = removeITag.matcher(name).replaceAll("$1");
		return name;
	}

	private static final Pattern removeITag = Pattern.compile("<[iI]>([^<]*)</[iI]>");

	/** Converts &#<decimal>; and &#x<hexa>; to characters */ 
	private static String decodeHTMLNumeric(String name) {
		// Without "&#" the input is returned unchanged with no copying.
		int entityIndex = name.indexOf("&#");
		if (entityIndex == -1) {
			return name;
		}
		StringBuilder res = new StringBuilder(name.substring(0, entityIndex));
		entityIndex += 2;
		while (true) {
			int endEntity = name.indexOf(';', entityIndex);
			if (endEntity == -1) {
				// A reference with no closing ';' makes the whole input come back undecoded,
				// including references already decoded.
				return name;
			} else {
				String entity = name.substring(entityIndex, endEntity);
				int base = 10;
				if (entity.startsWith("x")) {
					entity = entity.substring(1);
					base = 16;
				}
				try {
					int val = Integer.parseInt(entity, base);
					// The value is cast to char, so code points above 0xFFFF are truncated to 16
					// bits.
					res.append((char) val);
				} catch (NumberFormatException e) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Ignoring invalid numeric character reference in '"+name+"'");
					}
					// One malformed reference, e.g. "&#xZZ;", leaves the whole name undecoded.
					return name;
				}
				
				endEntity++;
				entityIndex = name.indexOf("&#", endEntity);
				if (entityIndex == -1) {
					res.append(name.substring(endEntity));
					return res.toString();
				}
				res.append(name.substring(endEntity, entityIndex));

				entityIndex += 2;
			}
		}
	}

	private static final AutomatonRewriter HTMLrewriter = new AutomatonRewriter(
			"&alpha;", "α",
			"&Alpha;", "α",
			"&beta;", "β",
			"&Beta;", "β",
			"&gamma;", "γ",
			"&Gamma;", "γ",
			"&delta;", "δ",
			"&Delta;", "δ",
			"&lambda;", "λ",
			"&lt;", "<",
			"&gt;", ">",
			"&laquo;", "«",
			"&raquo;", "»",
			"&prime;", "'",
			"&lpar;", "(",
			"&rpar;", ")",
			"&lcub;", "{",
			"&rcub;", "}",
			"&hyphen;", "-",
			"&sol;", "/",
			"&nbsp;", " ",
			"&thinsp;", " ",
			"&plusmn;", "±"
	);

	private static String toLowerCase(String name) {
		int len = name.length();
		// Names of up to 3 characters, or 4 characters not shaped like "Xxxx", are left as they
		// are.
		if (len <= 3 || (len == 4 && !firstUpperOnly(name))) {
			// likely an element symbol or an abbreviation, keep it as it is
		} else {
			TextState state = analyze(name);
			// Names with many mid-word capitals keep their case.
			if (state == TextState.ManyUpperAfterLower) {
				return name;
			} else if (mostlyNumeric(name)) {
				return name;
			} else if (isDashedPeptide(name)) {
				// skip three letter codes of amino acids separated by dashes
				return name;
			} else {
				// buff stays null until the first character that really changes, so names that
				// need no lowercasing are returned without copying.
				StringBuffer buff = null;
				for (int i = 0; i < len; i++) {
					char c = name.charAt(i);
					int keepUnchanged = keepCharsUnchanged(c, i, len, name);
					if (keepUnchanged > 0) {
						if (buff != null) {
							buff.append(name.substring(i, i + keepUnchanged));
						}
						// Skips the other characters kept unchanged; the loop increment adds the
						// last one.
						i += keepUnchanged - 1;
					} else {
						if (buff == null) {
							buff = new StringBuffer(name.substring(0, i));
						}
						buff.append(Character.toLowerCase(c));
					}
				}
				
				if (buff == null) {
					return name;
				} else {
					return buff.toString();
				}
			}
		}
		return name;
	}
	
	private static boolean firstUpperOnly(String name) {
		if (name.length() == 0) {
			return false;
		}
		if (!Character.isUpperCase(name.charAt(0))) {
			return false;
		}
		for (int i = name.length(); --i >= 1;) {
			if (!Character.isLowerCase(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	enum TextState {
		AllUpper, ManyUpperAfterLower, Mixed
	}

	private static TextState analyze(String name) {
		int len = name.length();
		if (len == 0) {
			return TextState.Mixed;
		}
		boolean hasSeenLower = false;
		boolean currentWordHadLower = false;
		int numUpperAfterLower = 0; // capitals following lowercase letters in the same word
		char prev1=name.charAt(0);
		for (int i = 1; i < len; i++) {
			char curChar = name.charAt(i);
			// A lowercase letter counts only when it is not between two brackets or dashes, so
			// "(2-d)"-style letters are ignored; charAt returns 0 past the end.
			if (Character.isLowerCase(curChar) && (!isPunctuation(prev1) || !isPunctuation(charAt(name, i+1)))) { 
				// a single lowercase letter between punctuation does not count
				hasSeenLower = true;
				currentWordHadLower = true;
			} else if (curChar == ' ') {
				currentWordHadLower = false;
			} else if (currentWordHadLower && Character.isUpperCase(curChar) && 
					prev1!=',' && prev1!='-' && prev1!='(' && !Character.isDigit(prev1) && 
					!isRomanNumeral(curChar, i, len, name)) {
				numUpperAfterLower++;
			}
			prev1 = curChar;
		}
		// At least one such capital per 10 characters, e.g. 3 in a 30-character name, counts as
		// ManyUpperAfterLower.
		if (numUpperAfterLower * 10 >= len) {
			return TextState.ManyUpperAfterLower;
		} else if (!hasSeenLower) {
			return TextState.AllUpper;
		} else {
			return TextState.Mixed;
		}
	}
	
	private static char charAt(String name, int i) {
		if (i >= name.length()) {
			return 0;
		} else {
			return name.charAt(i);
		}
	}
	
	private static boolean isPunctuation(char c) {
		return c=='-' || c=='(' || c==')' || c=='[' || c==']';
	}

	private static boolean mostlyNumeric(String name) {
		int len = name.length();
		int numeric = 0;
		for (int i = len; --i >= 0;) {
			char c = name.charAt(i);
			if (Character.isDigit(c)) {
				numeric++;
			}
		}
		// Half or more digits counts as numeric; e.g. "12ab" has 2 of 4.
		return numeric * 2 >= len;
	}

	private static boolean isDashedPeptide(String name) {
		int len = name.length();
		// Only lengths 3, 7, 11 and so on fit "Xxx" codes joined by '-', e.g. "Gly-Ala" has 7.
		if (len % 4 != 3) {
			return false;
		}
		int i = 0;
		while (true) {
			char c = name.charAt(i++);
			if (c < 'A' || c > 'Z') {
				return false;
			}
			c = name.charAt(i++);
			if (c < 'a' || c > 'z') {
				return false;
			}
			c = name.charAt(i++);
			if (c < 'a' || c > 'z') {
				break;
			}
			if (i == len) {
				return true;
			}
			c = name.charAt(i++);
			if (c != '-') {
				break;
			}
		}
		return false;
	}

	/**
	 * @param i position of c
	 * @return 0 if it should be converted to lowercase, otherwise number of characters which should remain unchanged
	 */
	static int keepCharsUnchanged(char c, int i, int len, String name) {
		if (!Character.isUpperCase(c)) {
			return 1;
		} else {
			// Fusion locants and letters such as "4aB-" or "[b,C]" are lowercased on purpose;
			// these tests must run before the rules that keep letters.
			if (isUppercaseFusionLocant(c, i, len, name)) {
				return 0;
			}
			if (isUppercaseFusionLetter(c, i, len, name)) {
				return 0;
			}
			if (isSingle(c, i, len, name)) {
				return 1;
			}
			if (isDoubleUpper(c, i, len, name)) {
				return 2; // keep two letter abbreviations like AT and BN
			}
			if (isUpperAfterLocant(c, i, len, name)) {
				return 1;
			}
			if (isRomanNumeral(c, i, len, name)) {
				return 1;
			}
			if (isCasNameVersion(c, i, len, name)) {
				return 3; // CI and the following separator
			}
			int res = countUpperThenNumber(i, len, name);
			if (res != 0) {
				return res;
			}
			return 0;
		}
	}

	private static boolean isUppercaseFusionLocant(char c, int i, int len, String name) {
		// Only A to D count as fusion locants, e.g. the A in "2A-".
		if (c < 'A' || c >= 'E') {
			return false;
		}
		if (i == 0) {
			return false; // no locant before
		} else if (!Character.isDigit(name.charAt(i-1))) {
			return false;
		} else if (i == len - 1) {
			return false; // no separator after
		} else {
			char next = name.charAt(i+1);
			if (next != ',' && next != '-') {
				return false;
			}
		}
		return true;
	}

	private static boolean isUppercaseFusionLetter(char c, int i, int len, String name) {
		if (c < 'A' || c > 'Z') {
			return false;
		}
		if (i == 0 || i == len - 1) {
			return false; // separator before or after is needed
		} else {
			char prev = name.charAt(i-1);
			if (prev != '[') {
				// After a comma, the letter counts only if a '[' appears earlier, as in the C of
				// "[b,C]".
				if (prev != ',' || !name.substring(0, i).contains("[")) {
					return false;
				}
			}
			char next = name.charAt(i+1);
			if (next != ',' && next != ']') {
				return false;
			}
		}
		return true;
	}

	static boolean isSingle(char c, int i, int len, String name) {
		// A lone capital with no letter on either side, e.g. "N" in "N,N-", is kept.
		if (i != 0 && Character.isLetter(name.charAt(i-1))) {
			return false;
		} else if (i + 1 != len && Character.isLetter(name.charAt(i+1))) {
			return false;
		} else {
			return true;
		}
	}

	static boolean isDoubleUpper(char c, int i, int len, String name) {
		if (i+1 >= len) {
			return false; // not two letters
		}
		// YL, OL and DI- at a word start are parts of upper-case words, not abbreviations, so they
		// are lowercased.
		if (c == 'Y' && name.substring(i).startsWith("YL")) {
			// part of a word like -YL
			return false;
		}
		if (c == 'O' && name.substring(i).startsWith("OL")) {
			// part of a word like -OL
			return false;
		}
		if (c == 'D' && name.substring(i).startsWith("DI-")) {
			// multiplying prefix DI-
			return false;
		}
		
		if (i != 0 && Character.isLetter(name.charAt(i-1))) {
			return false; // not an abbreviation: end of previous word
		} else if (!Character.isUpperCase(name.charAt(i+1))) {
			return false; // not two consecutive upper letters
		} else if (i + 2 == len) { 
			return true; // at the end, no need to see a separator
		} else if (Character.isLetter(name.charAt(i+2))) {
			return false;
		} else {
			return true;
		}
	}

	static boolean isUpperAfterLocant(char c, int i, int len, String name) {
		if (i < 2) {
			return false;
		} else {
			// A capital after a digit and a lowercase letter, as in "4aH", is kept.
			return Character.isDigit(name.charAt(i-2)) && Character.isLowerCase(name.charAt(i-1));
		}
	}

	static boolean isRomanNumeral(char c, int i, int len, String name) {
		if (!isRomanNumeral(c)) {
			return false;
		} else {
			// The whole run of I, V and X up to a space or bracket must be numerals: "(IV)" is
			// kept, "IVY" is not.
			for (int j = i; --j >= 0;) {
				char prev = name.charAt(j);
				if (prev == ' ' || prev == '(') {
					break;
				} else if (!isRomanNumeral(prev)) {
					return false;
				}
			}
			for (int j = i; ++j < len;) {
				char next = name.charAt(j);
				if (next == ' ' || next == ')') {
					break;
				} else if (!isRomanNumeral(next)) {
					return false;
				}
			}
			return true;
		}
	}

	static boolean isRomanNumeral(char c) {
		return c == 'I' || c == 'V' || c == 'X';
	}
	
	static boolean isCasNameVersion(char c, int i, int len, String name) {
		if (c != 'C') {
			return false;
		} else if (i == 0 || i >= len - 2) {
			// a digit before and two characters after are needed
			return false;
		} else if (!Character.isDigit(name.charAt(i-1)) || name.charAt(i+1) != 'I' ||
				(name.charAt(i+2) != ')' && name.charAt(i+2) != ',')) {
			return false;
		}
		return true;
	}
	
	/**
	 * Counts capitals from i up to the first digit, so "NH2" keeps "NH" (2). Returns 0 when a
	 * non-capital non-digit or the end of the string comes first.
	 */
	static int countUpperThenNumber(int i, int len, String name) {
		for (int res = 1; i+res < len; res++) {
			char c = name.charAt(i+res);
			if (Character.isDigit(c)) {
				return res;
			} else if (!Character.isUpperCase(c)) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * qualifiers to remove from the end of the name
	 */
	private static String[] qualifiers = // suffixes
		new String []{"(USAN)", "®", "(R)", "\u2122", "(TM)"};

	private static String removeQualifiers(String name, boolean trimQualifiers) {
		for (String qual : qualifiers) {
			// Only the first matching suffix is removed, and the bracket checks below are then
			// skipped.
			if (name.endsWith(qual)) {
				return name.substring(0, name.length() - qual.length());
			}
		}
		
		if (!trimQualifiers) {
			return name;
		}

		// like [Butyric ANHYDRIDE]
		if (name.endsWith("]")) {
			int start = name.lastIndexOf(" [");
			// Removes a trailing " [...]" of at most 12 characters, counting the space, e.g. "
			// [USP]". Longer bracketed text stays.
			if (start != -1 && name.length() - start <= 12) {
				return name.substring(0, start);
			}
		}
		if (name.endsWith(")")) {
			int start = name.lastIndexOf("(");
			if (start != -1) {
				String end = name.substring(start + 1, name.length() - 1);
				// "german" matches in any case; "VAN" matches only in upper case.
				if (end.equalsIgnoreCase("german") || end.equals("VAN")) {
					return name.substring(0, start).trim();
				}
			}
		}

		return name;
	}
	
	public static String normalize(String name) {
		name = name.replaceAll(" +", " ");
		name = name.replace("( ", "(");
		name = name.replace(" )", ")");
		name = name.replace(" -", "-");
		name = name.replace("- ", "-");
		return name;
	}

	private static final Logger logger = LoggingUtil.getLogger(Standardize.class);
}
