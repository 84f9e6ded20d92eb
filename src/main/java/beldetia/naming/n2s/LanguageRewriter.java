/*
 * Rewrites names with a rule-based AutomatonRewriter when the license flag is set, and otherwise
 * returns the name unchanged. Rules are read once, from a file in the config directory if it
 * exists or else from a bundled resource, as alternating pattern and replacement strings. A
 * "#option:refresh" line in the rules makes every later rewrite rebuild them. The license flag is
 * cached statically and refreshed only by reloadLicenses.
 */
package beldetia.naming.n2s;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chinese name rewriter: rewrites Chinese names into English ones.
 *
 * <p>It loads rewrite rules from the "$(configdir)/naming/rewrite-rules.txt" file if it exists
 * or falls back on built-in rules.</p>
 */
public class LanguageRewriter {
    /**
     * Rewrites the name using the loaded rewrite rules (if licensed) and records
     * the English name in the current state when it differs from the input.
     */
    public static String rewrite(String name) {
        String englishName = languageRewrite(name);
        // This is a reference comparison: the unlicensed path returns the same object, so nothing
        // is recorded then. N2S later reads the recorded value as the English name.
        if (englishName != name) {
            N2S.getState().englishName = englishName;
        }
        return englishName;
    }

    private static boolean hasCN2SLicense;
    static { reloadLicenses(); }

    public static void reloadLicenses() {
        // Cached at class load; call this again after license changes, since rewrite reads only
        // the flag.
        hasCN2SLicense = LicenseHandler.getInstance().isLicensed("Chinese Name to Structure");
    }

    private static String languageRewrite(String name) {
        if (!hasCN2SLicense) {
            return name;
        }
        return RulesLoader.getLanguageRewriter().rewrite(name);
    }

    /**
     * Holder class: the rules are first loaded when getLanguageRewriter is first called, not when
     * LanguageRewriter loads, so unlicensed use never reads them.
     */
    private static class RulesLoader {
        static AutomatonRewriter languageRewriter;
        private static boolean refresh;

        static {
            // Must come before reload: loading may set refresh to true, and an assignment placed
            // after it would overwrite that.
            refresh = false;
            reload();
        }

        static void reload() {
            languageRewriter = new AutomatonRewriter(loadRules());
        }

        static AutomatonRewriter getLanguageRewriter() {
            // Once a rule source has set refresh, it stays true, so every call rereads and
            // rebuilds the rules.
            if (refresh) {
                reload();
            }
            return languageRewriter;
        }

        static List<String> loadRules() {
            File rulesFile = DotfileUtil.getDotFile("/naming/rewrite-rules.txt");
            // Rules from the user's config file take precedence; if opening the file fails, the
            // bundled rules are used.
            if (rulesFile.exists()) {
                try {
                    return loadRules(new FileInputStream(rulesFile), rulesFile.getName(), false);
                } catch (FileNotFoundException e) {
                    // fall back on the built-in rules
                }
            }
            // the built-in rules are encoded
            return loadRules(LanguageRewriter.class.getResourceAsStream("/beldetia/naming/n2s/table3.dat"), "internal", true);
        }

        /**
         * Returns a flat list in which entries 2k and 2k+1 are a pattern and its replacement. An
         * I/O error is logged and the pairs read so far are returned.
         */
        private static List<String> loadRules(InputStream in, String sourceName, boolean encoded) {
            List<String> res = new ArrayList<String>(100);
            try {
                log.fine("Loading " + sourceName);
                BufferedReader r = new BufferedReader(new InputStreamReader(in, IO.UTF8));
                String line;
                while ((line = r.readLine()) != null) {
                    // Empty lines are skipped before decoding, while comments are recognized after
                    // decoding, so encoded sources can carry options too.
                    if (line.length() == 0) {
                        continue;
                    }
                    if (encoded) {
                        line = NamingDataLoader.read(line);
                    }
                    if (line.startsWith("#")) {
                        if (line.toLowerCase().startsWith("#option:refresh")) {
                            refresh = true;
                        }
                        continue;
                    }
                    String[] fields = TextUtils.split(line, '\t');
                    // A line must split into exactly two tab-separated fields; any other line is
                    // logged and skipped.
                    if (fields.length != 2) {
                        log.warning("Invalid line: " + line);
                        continue;
                    }
                    res.add(fields[0]);
                    res.add(fields[1]);
                }
                r.close();
            } catch (IOException e) {
                log.log(Level.WARNING, "I/O Exception while loading " + sourceName + " rewrite rules", e);
            }
            return res;
        }
    }

    public static void reportMissingLicense(String token) {
        // The license check runs only when the flag is off and the token looks CJK; every other
        // token passes silently.
        if (!hasCN2SLicense && isChinese(token)) {
            LicenseHandler.getInstance().checkLicense("Chinese Name to Structure");
        }
    }

    private static boolean isChinese(String token) {
        if (token.length() == 0) {
            return false;
        }
        // Only the first and last characters are tested, so a token that is CJK only in the middle
        // does not count.
        return isChinese(token.charAt(0)) || isChinese(token.charAt(token.length() - 1));
    }

    private static boolean isChinese(char c) {
        // Shortcut: characters up to 256 cannot fall in the CJK Unified Ideographs block.
        if (c <= 256) {
            return false;
        }
        return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }


    private static final Logger log = LoggingUtil.getLogger(LanguageRewriter.class);
}
