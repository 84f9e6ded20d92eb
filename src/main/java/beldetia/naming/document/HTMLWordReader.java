package beldetia.naming.document;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Word reader that replaces HTML tags with spaces and starts a new sentence
 * at block level and line break tags.
 */
public class HTMLWordReader extends WordReader {

	/**
	 * U+2008 is the Unicode punctuation space.
	 */
	static final char breakChar = '\u2008';

	public HTMLWordReader(Reader in) {
		super(in);
	}
	
	@Override
	int read() throws IOException {
		// Each tag is replaced by one space; its contents are never returned.
		int res = super.read();
		if (res == '<') {
			String tagName = "";
			while ((res = super.read()) != '>')  {
				// A '<' with no closing '>' before the end of input ends the stream.
				if (res == -1) return -1;
				tagName += (char)res;
			}
			// Only the bare name is looked up: the '/' of an end tag, attributes and the '/' of an
			// empty tag such as <br/> are dropped.
			tagName = tagName.replaceFirst("^/", "").split("[\\s/]", 2)[0];
			if (breaksSentences(tagName)) {
				newSentence = true;
			}
			res = ' ';
		}
		return res;
	}

	static final HashSet<String> sentenceBreakers = getSentenceBreakers();

	static HashSet<String> getSentenceBreakers() {
		HashSet<String> res = new HashSet<>();
		res.addAll(Arrays.asList(
			"ADDRESS",
			"BLOCKQUOTE",
			"CENTER",
			"DIR",
			"DIV",
			"DL",
			"FIELDSET",
			"FORM",
			"H1",
			"H2",
			"H3",
			"H4",
			"H5",
			"H6",
			"HR",
			"ISINDEX",
			"MENU",
			"NOFRAMES",
			"NOSCRIPT",
			"OL",
			"P",
			"PRE",
			"TABLE",
			"UL",
			"DD",
			"DT",
			"FRAMESET",
			"LI",
			"TBODY",
			"TD",
			"TFOOT",
			"TH", 
			"THEAD",
			"TR",
			"A",
			"ARTICLE",
			"ASIDE",
			"DETAILS",
			"SUMMARY",
			"FIGURE",
			"FIGCAPTION",
			"FOOTER",
			"HEADER",
			"HGROUP",
			"NAV",
			"SECTION",
			"BR"));
		return res;
	}

	static boolean breaksSentences(String tagName) {
		// Tag names are matched in upper case, so case does not matter.
		return sentenceBreakers.contains(tagName.toUpperCase());
	}

}
