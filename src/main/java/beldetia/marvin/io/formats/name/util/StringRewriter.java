package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of regular-expression replacements, applied in the order they were added.
 */
public class StringRewriter {
    /**
     * The two lists are parallel: index i of each belongs to the same rule.
     */
    private final List<Pattern> patterns = new ArrayList<Pattern>();
    private final List<String> replacements = new ArrayList<String>();

    /**
     * Adds a rule that replaces every match of {@code regex} by {@code replacement} (which may
     * refer to groups as $1).
     */
    public void replaceAll(String regex, String replacement) {
        patterns.add(Pattern.compile(regex));
        replacements.add(replacement);
    }

    /**
     * @return the text after all rules, or {@code s} itself if no rule matched
     */
    public String rewrite(String s) {
        for (int i = 0; i < patterns.size(); i++) {
            Matcher m = patterns.get(i).matcher(s);
            // Each rule works on the output of the rules before it, so the order of adding
            // matters. When nothing matches, s is kept unchanged.
            if (m.find()) {
                s = m.replaceAll(replacements.get(i));
            }
        }
        return s;
    }
}
