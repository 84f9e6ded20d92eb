package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts names of ions: named anions and cations ({@code chloride}, {@code ammonium},
 * {@code hydrogen sulfate}), element cations with a charge or oxidation number
 * ({@code sodium(1+)}, {@code iron(III)}), each optionally followed by {@code ion}; {@code sodium ion}
 * gives the charge of the group for the metals of groups 1 and 2. Unless the options convert ions a
 * recognised ion is a {@link NameFormatException.FilteredCase}.
 */
public class IonConverter implements NameConverter {
    /** Ion names and their structures. */
    private static final String[] IONS = {
        "hydride", "[H-]", "fluoride", "[F-]", "chloride", "[Cl-]", "bromide", "[Br-]", "iodide", "[I-]",
        "oxide", "[O-2]", "sulfide", "[S-2]", "selenide", "[Se-2]", "telluride", "[Te-2]",
        "nitride", "[N-3]", "phosphide", "[P-3]", "arsenide", "[As-3]",
        "ammonium", "[NH4+]", "oxonium", "[OH3+]", "hydroxide", "[OH-]", "peroxide", "[O-][O-]",
        "cyanide", "[C-]#N", "cyanate", "[O-]C#N", "thiocyanate", "[S-]C#N", "azide", "[N-]=[N+]=[N-]",
        "nitrate", "[O-][N+]([O-])=O", "nitrite", "[O-]N=O",
        "sulfate", "[O-]S([O-])(=O)=O", "hydrogen sulfate", "OS([O-])(=O)=O",
        "sulfite", "[O-]S([O-])=O", "hydrogen sulfite", "OS([O-])=O", "thiosulfate", "[O-]S([O-])(=O)=S",
        "phosphate", "[O-]P([O-])([O-])=O", "hydrogen phosphate", "OP([O-])([O-])=O",
        "dihydrogen phosphate", "OP(O)([O-])=O",
        "carbonate", "[O-]C([O-])=O", "hydrogen carbonate", "OC([O-])=O", "borate", "[O-]B([O-])[O-]",
        "perchlorate", "[O-]Cl(=O)(=O)=O", "chlorate", "[O-]Cl(=O)=O", "chlorite", "[O-]Cl=O",
        "hypochlorite", "[O-]Cl", "bromate", "[O-]Br(=O)=O", "iodate", "[O-]I(=O)=O",
        "periodate", "[O-]I(=O)(=O)=O", "permanganate", "[O-][Mn](=O)(=O)=O",
        "chromate", "[O-][Cr]([O-])(=O)=O", "dichromate", "[O-][Cr](=O)(=O)O[Cr]([O-])(=O)=O",
    };
    private static final Map<String, String> STRUCTURES = new HashMap<String, String>();
    static {
        // IONS alternates name and SMILES, so it must keep an even length.
        for (int i = 0; i < IONS.length; i += 2) {
            STRUCTURES.put(IONS[i], IONS[i + 1]);
            // A name with a space also gets a key without it, e.g. hydrogensulfate next to
            // hydrogen sulfate.
            if (IONS[i].indexOf(' ') > 0) {
                // the 2005 recommendations write them as one word
                STRUCTURES.put(IONS[i].replace(" ", ""), IONS[i + 1]);
            }
        }
    }

    /** A charge number such as (2+) or (1-), or an oxidation number such as (III), at the end. */
    private static final Pattern CHARGE = Pattern.compile("(.+?)\\s?\\((?:(\\d*)([+\\-\u2212])|([IVX]+))\\)");
    private static final List<String> ROMAN = Arrays.asList("I", "II", "III", "IV", "V", "VI", "VII", "VIII");

    /**
     * Kept per thread, so concurrent conversions each keep their own prefix mode.
     */
    private final ThreadLocal<Boolean> prefixMode = ThreadLocal.withInitial(() -> false);

    @Override
    public Molecule convert(String name) throws NameFormatException {
        // The four characters of " ion" are cut off; "ion" without a preceding space is left in
        // the name.
        boolean ionWord = name.endsWith(" ion");
        Molecule res = find(ionWord ? name.substring(0, name.length() - 4) : name, ionWord);
        if (res == null) {
            // Only a name that matches no ion on its own is reported as a prefix. For example
            // hydrogen finds nothing, but hydrogen sulfate starts with "hydrogen ".
            if (prefixMode.get() && STRUCTURES.keySet().stream().anyMatch(n -> n.startsWith(name + " "))) {
                throw new NamePrefixException(name);
            }
            return null;
        }
        // The option is tested only after recognition, so names that are not ions are never
        // filtered here.
        if (!N2S.getOptions().convertIons) {
            throw new NameFormatException.FilteredCase("Ion not converted: " + name);
        }
        return res;
    }

    /**
     * @param ion the name without "ion"
     * @param ionWord whether the name ended in "ion"
     * @return the ion, or null if the name is none
     */
    private static Molecule find(String ion, boolean ionWord) {
        Matcher m = CHARGE.matcher(ion);
        boolean charged = m.matches();
        String base = charged ? m.group(1) : ion;
        int charge = !charged ? 0 : m.group(4) != null ? ROMAN.indexOf(m.group(4)) + 1
                : (m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2))) * (m.group(3).equals("+") ? 1 : -1);
        String smiles = STRUCTURES.get(base);
        if (smiles != null) {
            Molecule res;
            try {
                // A table structure that cannot be read is an internal Failure, not a fault of the
                // name.
                res = Util.parseSmilesOrAny(smiles);
            } catch (MolFormatException e) {
                throw new NameImportException.Failure(e);
            }
            // a charge number must be the charge of the named ion
            return charged && charge != Util.getCharge(res) ? null : res;
        }
        int atno = ElementConverter.atomicNumber(base);
        if (atno == 0) {
            return null;
        }
        if (!charged) {
            // "sodium ion": the elements of groups 1 and 2 have the charge of their group
            int group = PeriodicSystem.getColumn(atno);
            // A bare element name without "ion" is no ion, and groups above 2 get no default
            // charge.
            if (!ionWord || group > 2) {
                return null;
            }
            charge = group;
        }
        // A charge of 0, e.g. from (IX) or (0+), gives no ion.
        return charge == 0 ? null : ElementConverter.atom(atno, charge);
    }

    /**
     * In prefix mode the first words of a longer ion name (e.g. {@code hydrogen} of
     * {@code hydrogen sulfate}) are reported with a {@link NamePrefixException}.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode.set(prefixMode);
        return true;
    }
}
