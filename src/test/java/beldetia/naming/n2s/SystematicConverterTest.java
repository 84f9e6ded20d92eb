package beldetia.naming.n2s;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Systematic names behind the licence check, and the rules the job rests on. */
class SystematicConverterTest {
    @TempDir
    Path dir;

    /** The options of the name import format plus the given ones. */
    private static Options options(String... extra) {
        Options o = new Options(null, false, false, 5, true, false);
        for (String option : extra) {
            assertTrue(NameImport.applyOption(option, o), option);
        }
        return o;
    }

    /** What N2S.importName does after the licence check: a fresh State for the options. */
    @SuppressWarnings("unchecked")
    private static void state(Options o) throws Exception {
        Field state = N2S.class.getDeclaredField("state");
        state.setAccessible(true);
        ((ThreadLocal<N2S.State>) state.get(null)).set(new N2S.State(o));
    }

    /**
     * Methods are matched by name and parameter count, not by types, so null arguments still work.
     * If two methods share a name and arity, the one getDeclaredMethods lists first is called.
     */
    private static Object call(Class<?> c, Object target, String method, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** N2S.importName after the licence check: components, state properties, the name. */
    private static Molecule convert(String name, Options o) throws Exception {
        // importName reads the State of the current thread, so it is set first.
        state(o);
        return (Molecule) call(N2S.class, null, "importName", name);
    }

    private static String smiles(String s) throws Exception {
        return MolImporter.importMol(s).toFormat("smiles:u");
    }

    @Test
    void systematicNames() throws Exception {
        String[] cases = {"ethanol", "CCO", "2-methylpropane", "CC(C)C", "acetic acid", "CC(O)=O",
            "propan-2-one", "CC(C)=O", "ethyl acetate", "CCOC(C)=O", "diethyl ether", "CCOCC",
            "sodium acetate", "CC([O-])=O.[Na+]", "N-methylacetamide", "CNC(C)=O", "acetic anhydride",
            "CC(=O)OC(C)=O", "(2E)-but-2-enoic acid", "C/C=C/C(O)=O", "1,2-dichloroethane", "ClCCCl",
            "ethane-1,2-diol", "OCCO", "propanoyl chloride", "CCC(Cl)=O", "benzoic acid", "OC(=O)c1ccccc1",
            "N,N-dimethylformamide", "CN(C)C=O"};
        for (int i = 0; i < cases.length; i += 2) {
            // Each name gets a fresh State, so flags from the previous name do not leak into the
            // next.
            state(options());
            Molecule m = N2S.importSingleName(cases[i]);
            // The type property is read only after setStateProperties has run on the molecule.
            N2S.setStateProperties(m);
            assertEquals(smiles(cases[i + 1]), m.toFormat("smiles:u"), cases[i]);
            assertEquals("systematic", m.getProperty("type"), cases[i]);
        }
    }

    /** Names found wrong by use: the lexer, parser, vocabulary, salt, ion and option faults. */
    @Test
    void namesFoundWrongByUse() throws Exception {
        // name, options, SMILES (null: refused)
        String[] cases = {"thiolane", "", "C1CCSC1", "thiole", "", "c1ccsc1",
            "7-oxabicyclo[2.2.1]heptane", "", "C1CC2CCC1O2", "2,5,8-trioxanonane", "", "COCCOCCOC",
            "3-azabicyclo[3.2.1]octane", "", "C1CC2CC1CNC2",
            "propanone", "", "CC(C)=O", "butanone", "", "CCC(C)=O", "3-methylbutanone", "", "CC(C)C(C)=O",
            "1-hydroxypropanone", "", "OCC(C)=O", "butanedione", "", "CC(=O)C(C)=O",
            "propenoic acid", "", "C=CC(O)=O", "propenal", "", "C=CC=O", "butenone", "", "CC(=O)C=C",
            "dimethylpropane", "", "CC(C)(C)C", "butene", "", "C=CCC",
            "phenylethanone", "", "CC(=O)c1ccccc1", "cyclohexanone", "", "O=C1CCCCC1",
            "sodium butanedioate", "", "[Na+].[Na+].[O-]C(=O)CCC([O-])=O",
            "disodium butanedioate", "", "[Na+].[Na+].[O-]C(=O)CCC([O-])=O",
            "aluminium butanedioate", "",
            "[Al+3].[Al+3].[O-]C(=O)CCC([O-])=O.[O-]C(=O)CCC([O-])=O.[O-]C(=O)CCC([O-])=O",
            "N,N-dimethylpropan-1-amine", "", "CCCN(C)C", "N-ethyl-N-methylpropan-1-amine", "", "CCCN(C)CC",
            "pyrrolidin-2-one", "", "O=C1CCCN1", "propanoic anhydride", "", "CCC(=O)OC(=O)CC",
            "benzofuran", "", "c1ccc2occc2c1", "1-benzofuran", "", "c1ccc2occc2c1",
            "1-methyl-1H-pyrrole", "", "Cn1cccc1", "2-methyl-1H-pyrrole", "", "Cc1ccc[nH]1",
            "benzimidazole", "", "c1ccc2[nH]cnc2c1", "1H-1,3-benzodiazole", "", "c1ccc2[nH]cnc2c1",
            "N,N'-dimethylethane-1,2-diamine", "", "CNCCNC", "N,N,N',N'-tetramethylethane-1,2-diamine", "", "CN(C)CCN(C)C",
            "N,N,N'-trimethylethane-1,2-diamine", "", "CNCCN(C)C", "N,N'-diethylethane-1,2-diamine", "", "CCNCCNCC",
            "N,N'-dimethylbenzene-1,4-diamine", "", "CNc1ccc(NC)cc1", "N,N'-dimethylbutanediamide", "", "CNC(=O)CCC(=O)NC",
            "N'-methylethane-1,2-diamine", "", "CNCCN", "N-ethyl-N'-methylethane-1,2-diamine", "", "CCNCCNC",
            "acetic propanoic anhydride", "", "CC(=O)OC(=O)CC", "benzoic propanoic anhydride", "", "CCC(=O)OC(=O)c1ccccc1",
            "acetic benzoic anhydride", "", "CC(=O)OC(=O)c1ccccc1",
            "acetone", "", null,
            "calcium acetate", "", "CC(=O)[O-].CC(=O)[O-].[Ca+2]", "Acetic acid, sodium salt", "", "CC(=O)[O-].[Na+]",
            "iron(2+)", "", "[Fe+2]", "chloride(1-)", "", "[Cl-]", "chloride(2-)", "", null,
            "iron(3+) chloride", "", "[Fe+3].[Cl-].[Cl-].[Cl-]",
            "pyridinium", "", "c1cc[nH+]cc1", "pyridinium chloride", "", "c1cc[nH+]cc1.[Cl-]",
            "pyridinium acetate", "", "c1cc[nH+]cc1.CC(=O)[O-]", "1-methylpyridin-1-ium iodide", "", "C[n+]1ccccc1.[I-]",
            "1,1-dimethylpiperidin-1-ium", "", "C[N+]1(C)CCCCC1", "1H-imidazol-3-ium", "", "N1C=[NH+]C=C1",
            "butan-1-ide", "", "CCC[CH2-]", "sodium ethynide", "", "[Na+].[C-]#C", "methanide", "", "[CH3-]",
            "methoxide", "", "C[O-]", "sodium ethoxide", "", "CC[O-].[Na+]", "diethyl oxide", "", "CCOCC",
            "potassium tert-butoxide", "", "CC(C)(C)[O-].[K+]", "sodium phenoxide", "", "[O-]c1ccccc1.[Na+]",
            "sodium ethanolate", "", "CC[O-].[Na+]", "sodium 2-methylpropan-2-olate", "", "CC(C)(C)[O-].[Na+]",
            "sodium phenolate", "", "[O-]c1ccccc1.[Na+]",
            "ethyl cyclohexanecarboxylate", "", "CCOC(=O)C1CCCCC1", "pyrimidin-4-amine", "", "Nc1ccncn1",
            "3-methylpyridazine", "", "Cc1cccnn1", "pyrimidine", "", "c1cncnc1",
            "chloride", "-ions", null, "sodium ion", "-ions", null, "sodium acetate", "-ions", "CC(=O)[O-].[Na+]",
            "ethyl", "groups,rgroups", "CC*", "ethyl", "groups", "CC"};
        // thiolane and thiole once never returned
        assertTimeoutPreemptively(Duration.ofMinutes(2), () -> {
            // The array holds triples: the name, options separated by commas ("" for none), and
            // the SMILES, or null where the name must be refused.
            for (int i = 0; i < cases.length; i += 3) {
                // Splitting "" would yield one empty option, which applyOption rejects. An empty
                // string therefore maps to no options.
                Options o = options(cases[i + 1].isEmpty() ? new String[0] : cases[i + 1].split(","));
                String name = cases[i];
                if (cases[i + 2] == null) {
                    assertThrows(NameFormatException.class, () -> convert(name, o), name);
                    continue;
                }
                Molecule m = convert(name, o);
                // The options are part of the message because some names, such as ethyl and sodium
                // acetate, appear with different options.
                assertEquals(smiles(cases[i + 2]), m.toFormat("smiles:u"), name + " " + cases[i + 1]);
                // the attachment point is appended last
                assertEquals(cases[i + 2].endsWith("*"), m.getAtom(m.getAtomCount() - 1).getAtno() == 138, name);
            }
        });
    }

    @Test
    void startsStopAtTheLicenceCheck() {
        // Both public entry points stop at the licence check. The other tests reach the converters
        // through the State and reflection instead.
        assertThrows(LicenseException.class, () -> N2S.main(new String[] {"ethanol"}));
        assertThrows(LicenseException.class, () -> MolImporter.importMol("ethanol", "name"));
    }

    @Test
    void componentsSplitOnSemicolons() throws Exception {
        Path dict = dir.resolve("names.smi");
        Files.writeString(dict, "O\twater\n");
        // Components are split at ";" and the results are joined as fragments, while the name is
        // kept whole. "water" resolves through the user dictionary.
        Molecule m = convert("ethanol; water", options("dict=" + dict));
        assertEquals(smiles("CCO.O"), m.toFormat("smiles:u"));
        assertEquals(2, m.getFragCount());
        assertEquals("systematic", m.getProperty("type"));
        assertEquals("ethanol; water", m.getName());
    }

    @Test
    void filterDropsGroupsAndShortExemplifiedNames() throws Exception {
        String[] names = {"ethyl", "ethanol", "2,2-dimethylbutan-1-ol"};
        // Rows follow the option sets and columns follow the names. -groups drops only ethyl,
        // while exemplified also drops ethanol but keeps the longer name.
        boolean[][] dropped = {{true, false, false}, {true, true, false}};
        Options[] options = {options("-groups"), options("exemplified")};
        for (int i = 0; i < options.length; i++) {
            for (int j = 0; j < names.length; j++) {
                Molecule m = convert(names[j], options[i]);
                // filter returns true for a molecule it drops.
                assertEquals(dropped[i][j], call(N2S.class, null, "filter", m, options[i]), names[j]);
            }
        }
    }

    @Test
    void ambiguousInterpretationsFollowTheLevel() throws Exception {
        NameImport in = new NameImport();
        Field f = NameImport.class.getDeclaredField("options");
        f.setAccessible(true);
        for (String option : new String[] {"ambiguous", "ambiguous=0"}) {
            in.setOptions(option);
            Options o = (Options) f.get(in);
            // A bare "ambiguous" means level 10. Only levels 0 and 10 are accepted.
            assertEquals(option.endsWith("0") ? 0 : 10, o.ambiguitySettings.level);
        }
        assertThrows(RuntimeException.class, () -> in.setOptions("ambiguous=3"));
        // a substituent without locant is connected only when a missing locant is allowed
        Molecule m = convert("chloropropane", options());
        // A name read with a missing locant is marked with the property value "ambiguous".
        assertEquals("ambiguous", m.getProperty("Ambiguous"));
        assertEquals(smiles("CCCCl"), m.toFormat("smiles:u"));
        Options none = options();
        // Level 0 forbids a missing locant, so "chloropropane" is refused.
        none.setAmbiguous(0);
        assertThrows(NameFormatException.class, () -> convert("chloropropane", none));
        // A fully located name gets no Ambiguous property.
        assertNull(convert("2-methylpropane", options()).getProperty("Ambiguous"));
    }

    @Test
    void failuresOfTheConverter() throws Exception {
        state(options());
        SystematicConverter c = new SystematicConverter();
        assertTrue(c.setPrefixMode(true));
        // getParsed gives the longest part read, here "2-methyl" of "2-methylpro".
        assertEquals("2-methyl", assertThrows(NamePrefixException.class, () -> c.convert("2-methylpro")).getParsed());
        // An unknown token reports the text before it as its prefix.
        assertEquals("2-methyl", assertThrows(UnknownTokenException.class, () -> c.convert("2-methylfoobarane")).getPrefix());
        NameFormatException e = assertThrows(NameFormatException.class, () -> c.convert("di ethanol"));
        assertTrue(e.getMessage().contains("Could not parse"), e.getMessage());
        // A failed conversion leaves the systematic flag false.
        assertFalse(N2S.getState().systematic);
    }

    @Test
    void checkFixesNOxidesAndRefusesValenceErrors() throws Exception {
        state(options());
        Molecule oxide = MolImporter.importMol("CN(C)(C)=O");
        // check changes the molecule in place. The five-bonded N=O becomes the charge-separated N+
        // and O−.
        SystematicConverter.check(oxide);
        assertEquals(smiles("C[N+](C)(C)[O-]"), oxide.toFormat("smiles:u"));
        // A carbon with five bonds is refused.
        assertThrows(NameFormatException.class, () -> SystematicConverter.check(MolImporter.importMol("CC(C)(C)(C)C")));
        state(options("-valencecheck"));
        // With -valencecheck the same molecule passes without an exception.
        SystematicConverter.check(MolImporter.importMol("CC(C)(C)(C)C"));
    }

    @Test
    void nameImportOptionsAndFields() throws Exception {
        NameImport in = new NameImport();
        // f_id names the second tab-separated field "_id".
        in.setOptions("-systematic,groups,f_id");
        Field f = NameImport.class.getDeclaredField("options");
        f.setAccessible(true);
        Options o = (Options) f.get(in);
        assertEquals(Boolean.FALSE, o.systematic);
        assertTrue(o.convertGroups);
        Molecule mol = new Molecule();
        // readData returns the first field as the name. The unnamed third field, index 2, is
        // stored as "field_2".
        assertEquals("ethanol", call(NameImport.class, in, "readData", "ethanol\t42\tx", mol));
        assertEquals("42", mol.getProperty("_id"));
        assertEquals("x", mol.getProperty("field_2"));
    }
}
