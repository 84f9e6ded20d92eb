package beldetia.marvin.io.formats.name.dictionaries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Common language words that document extraction never takes as chemical names. The list is the
 * resource {@code common-words.txt} next to this class.
 */
public class Blacklist {
    private static final Set<String> common = new HashSet<>();
    private static final Set<String> vernacular = new HashSet<>();
    private static final Set<String> acronyms = new HashSet<>();

    static {
        try (InputStream in = Blacklist.class.getResourceAsStream("common-words.txt")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Words before any section header are common words. A header line must match exactly,
            // with no surrounding spaces.
            Set<String> section = common;
            for (String line; (line = r.readLine()) != null;) {
                // Only a '#' in the first column marks a comment.
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.equals("[vernacular]")) {
                    section = vernacular;
                } else if (line.equals("[acronyms]")) {
                    section = acronyms;
                } else {
                    // Each whitespace-separated token is its own entry; blank lines add nothing.
                    for (String word : line.trim().split("\\s+")) {
                        if (!word.isEmpty()) {
                            section.add(word);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError("Cannot read common-words.txt: " + e);
        }
    }

    /**
     * @param word a standardized word or phrase
     * @param vernacular everyday names of substances (water, salt, ...) are taken as chemical names
     * @param acronyms abbreviations (NSAID, ...) are taken as chemical names
     * @return true if the word is a common language word, not a chemical name
     */
    public static boolean isCommonLanguageWord(String word, boolean vernacular, boolean acronyms) {
        // Entries are matched as stored, so the file must hold them in lower case. Locale.ROOT
        // keeps the lowering independent of the default locale, such as the Turkish dotless i.
        word = word.toLowerCase(Locale.ROOT);
        // && binds tighter than ||. Common words always count; the other two lists count only when
        // their flag is off.
        return common.contains(word) || !vernacular && Blacklist.vernacular.contains(word)
                || !acronyms && Blacklist.acronyms.contains(word);
    }
}
