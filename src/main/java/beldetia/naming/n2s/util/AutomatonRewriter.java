package beldetia.naming.n2s.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces many literal patterns in one left-to-right pass. At each position the longest pattern
 * that starts there is replaced; text that matches no pattern is copied.
 */
public class AutomatonRewriter {
	/** A trie node; {@code replacement} is set where a pattern of {@code length} characters ends. */
	private static class Node {
		final Map<Character, Node> next = new HashMap<Character, Node>();
		String replacement;
		int length;
	}

	private final Node root = new Node();

	/**
	 * @param rules pattern, replacement, pattern, replacement, ...; a later pair with the same
	 * pattern wins, empty patterns are ignored
	 */
	public AutomatonRewriter(String... rules) {
		// Rules come in pairs; an odd count would leave a pattern without a replacement.
		if (rules.length % 2 != 0) {
			throw new IllegalArgumentException("Odd number of rewrite rule strings: " + rules.length);
		}
		for (int i = 0; i < rules.length; i += 2) {
			add(rules[i], rules[i + 1]);
		}
	}

	/**
	 * @param rules a flat list of pairs as in {@link #AutomatonRewriter(String...)}
	 */
	public AutomatonRewriter(List<String> rules) {
		this(rules.toArray(new String[0]));
	}

	private void add(String pattern, String replacement) {
		if (pattern.isEmpty()) {
			return;
		}
		Node n = root;
		for (int i = 0; i < pattern.length(); i++) {
			// Patterns with a common prefix share the nodes of that prefix.
			n = n.next.computeIfAbsent(pattern.charAt(i), c -> new Node());
		}
		// A later pair with the same pattern overwrites the replacement here.
		n.replacement = replacement;
		n.length = pattern.length();
	}

	/**
	 * @return the node of the longest pattern starting at {@code start}, or null
	 */
	private Node match(CharSequence s, int start) {
		Node res = null;
		Node n = root;
		for (int i = start; i < s.length(); i++) {
			n = n.next.get(s.charAt(i));
			// No pattern goes on with this character, so the last full match found stands.
			if (n == null) {
				break;
			}
			if (n.replacement != null) {
				// The scan goes on past a full match, so the longest pattern wins.
				res = n;
			}
		}
		return res;
	}

	/**
	 * Replaces non-overlapping matches: scanning goes on after the replaced text.
	 *
	 * @return the rewritten text, or {@code s} itself if nothing matched
	 */
	public String rewrite(String s) {
		// The builder is made only on the first match, so text without any match is returned
		// uncopied.
		StringBuilder res = null;
		int copied = 0;
		for (int i = 0; i < s.length();) {
			Node m = match(s, i);
			if (m == null) {
				i++;
				continue;
			}
			if (res == null) {
				res = new StringBuilder(s.length());
			}
			res.append(s, copied, i).append(m.replacement);
			// Jumps past the match: replacements never overlap and are never scanned again.
			copied = i += m.length;
		}
		if (res == null) {
			return s;
		}
		return res.append(s, copied, s.length()).toString();
	}

	/**
	 * Like {@link #rewrite}, but a match may share its first character with the last character of
	 * the previous replacement (of a pattern longer than one character): scanning goes on at that
	 * character of the rewritten text. So "-l-l-" becomes "-1-1-" with the rule "-l-" -> "-1-".
	 *
	 * @return the rewritten text, or {@code s} itself if nothing matched
	 */
	public String rewriteOverlapping(String s) {
		StringBuilder res = null;
		CharSequence text = s;
		for (int i = 0; i < text.length();) {
			Node m = match(text, i);
			if (m == null) {
				i++;
				continue;
			}
			if (res == null) {
				res = new StringBuilder(s);
				// From here on matching reads the rewritten text, so a replacement can start the
				// next match.
				text = res;
			}
			String replacement = m.replacement;
			res.replace(i, i + m.length, replacement);
			// The text left after the scan position gets shorter with every step, so this ends.
			int shared = m.length > 1 ? 1 : 0;
			// Backs up one character after a multi-character pattern. For "-l-l-", "-l-" at 0
			// becomes "-1-" and the scan resumes at 2 on "-l-". The max keeps an empty replacement
			// from moving the scan back.
			i = Math.max(i, i + replacement.length() - shared);
		}
		return res == null ? s : res.toString();
	}
}
