package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.naming.n2s.Dictionary;
import beldetia.struc.Molecule;
import beldetia.util.MultiMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Structure to name, run behind the licence check (S2NTask), and the paths that stop at it. */
class StructureToNameTest {
    private static String name(String smiles, S2NOptions options) throws IUPACNamer.Error {
        options.timeout = 0;
        return S2NTask.generateName(Util.moleculeFromSmiles(smiles), options);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "CCO|ethanol", "CC(=O)O|acetic acid", "CC(=O)C|propan-2-one", "CCN|ethanamine", "CC#N|acetonitrile",
        "c1ccccc1|benzene", "OC1CCCCC1|cyclohexanol"})
    void namesSimpleCompounds(String smiles, String expected) throws Exception {
        assertEquals(expected, name(smiles, S2NOptions.IUPAC()));
    }

    @ParameterizedTest(name = "{0}: {1}")
    @CsvSource(delimiter = '|', value = {
        "longest chain|CCCCC(CC)CCC|4-ethyloctane",
        "most substituted chain|CCC(C(C)C)CCC|3-ethyl-2-methylhexane",
        "first cited prefix lowest|CC(Br)CC(Cl)C|2-bromo-4-chloropentane",
        "first cited prefix lowest|Clc1cccc(C)c1|1-chloro-3-methylbenzene",
        "suffix before multiple bonds, e elided before a vowel|C=CC(O)C|but-3-en-2-ol",
        "multiple bonds before prefixes|C1CCC=CC1C|3-methylcyclohex-1-ene",
        "ene and yne|C#CCC=C|pent-1-en-4-yne",
        "acid over nitrile|N#CCCC(=O)O|3-cyanopropanoic acid",
        "nitrile over alcohol|CC(C)(C#N)O|2-hydroxy-2-methylpropanenitrile",
        "alcohol over amine|NCCO|2-aminoethanol",
        "ketone on a ring substituent|CC(=O)c1ccc(C(=O)O)cc1|4-acetylbenzene-1-carboxylic acid",
        "ring suffix forms|NC(=O)C1CCCCC1|cyclohexanecarboxamide",
        "ester with two alkyl words|CCOC(=O)CC(=O)OCC|diethyl propanedioate",
        "ester of a ring acid|COC(=O)c1ccccc1|methyl benzenecarboxylate",
        "acyloxy prefix|OC(=O)COC(C)=O|(acetyloxy)acetic acid",
        "alkoxy prefix|COCCO|2-methoxyethanol",
        "nitro and halogen prefixes|O=[N+]([O-])c1ccc(Br)cc1|1-bromo-4-nitrobenzene",
        "bis and brackets|OCC(CO)(CO)CO|2,2-bis(hydroxymethyl)propane-1,3-diol",
        "nested brackets|CC(C)Cc1ccc(cc1)C(C)C(=O)O|2-[4-(2-methylpropyl)phenyl]propanoic acid",
        "substituent chain through the free valence|CCC(C)c1ccccc1|(butan-2-yl)benzene",
        "alkenyl and cycloalkyl|C=CC1CCCCC1|ethenylcyclohexane",
        "elision and euphonic a|C=CC=C|buta-1,3-diene",
        "e kept before a consonant|OCCO|ethane-1,2-diol",
        "methane takes no locants|ClC(Cl)Cl|trichloromethane",
        "monosubstituted ethane|ClCC|chloroethane",
        "substituted acetic acid|FC(F)(F)C(=O)O|trifluoroacetic acid",
        "ring with one double bond|C1=CCCCC1|cyclohexene",
        "locants kept with two features|OC1C=CCCC1|cyclohex-2-en-1-ol",
        "Kekule benzene and explicit hydrogens|[H]OC([H])([H])C1=CC=CC=C1|phenylmethanol",
        "several components|CCO.CC|ethanol; ethane"})
    void followsTheNamingRules(String rule, String smiles, String expected) throws Exception {
        assertEquals(expected, name(smiles, S2NOptions.IUPAC()), rule);
    }

    /** Further rules; "traditional" rows take the traditional options, "common" rows the dictionary. */
    @ParameterizedTest(name = "{0}: {1}")
    @CsvSource(delimiter = '|', value = {
        "phenol|Oc1ccccc1|phenol",
        "substituted phenol|Oc1ccc(Cl)cc1|4-chlorophenol",
        "ring C=O next to a ring heteroatom|O=C1C=Cc2ccccc2O1|2H-1-benzopyran-2-one",
        "acyl group on a ring N|CC(=O)n1ccc2ccccc21|1-(1H-indol-1-yl)ethan-1-one",
        "prefix locant on acetamide|ClCC(N)=O|2-chloroacetamide",
        "enclosing marks between prefixes without locants|OC(C(=O)O)c1ccccc1|hydroxy(phenyl)acetic acid",
        "benzoyl ordered as benzoyl|OC(=O)c1ccc(cc1Cl)C(=O)c1ccccc1|4-benzoyl-2-chlorobenzene-1-carboxylic acid",
        "one-carbon acyl prefix enclosed|O=C(C1CCCCC1)c1ccc(C(=O)O)cc1|4-(cyclohexylcarbonyl)benzene-1-carboxylic acid",
        "common name, not the CAS number listed first|C=O|formaldehyde",
        "traditional full name|CC(C)=O|acetone",
        "traditional propane, a ring on C2 keeps its locant|CC(c1ccccc1)C(=O)O|2-phenylpropanoic acid",
        "traditional propane, a group joined through O keeps its locant|CC(Oc1ccccc1)C(=O)O|2-phenoxypropanoic acid",
        "retained nitrogen heteromonocycle|c1ccncc1|pyridine",
        "indicated hydrogen on a heteromonocycle|c1cc[nH]c1|1H-pyrrole",
        "retained heteromonocycle|c1ccsc1|thiophene",
        "Hantzsch-Widman heteromonocycle, O before N|c1cocn1|1,3-oxazole",
        "retained ring of two nitrogen atoms, indicated hydrogen lowest|c1c[nH]cn1|1H-imidazole",
        "heteroatom lowest, then the prefix|Cc1ccccn1|2-methylpyridine",
        "heteromonocycle with a ring suffix|OC(=O)c1cccnc1|pyridine-3-carboxylic acid",
        "heterocycle senior to benzene|Clc1ccc(cc1)-c1ccccn1|2-(4-chlorophenyl)pyridine",
        "rings joined without a written bond|c1ccccc1c1ccccn1|2-phenylpyridine",
        "traditional, indicated hydrogen of a substituted atom left out|Cn1cccc1|1-methylpyrrole",
        "traditional, indicated hydrogen of an unsubstituted atom kept|Cc1ccc[nH]1|2-methyl-1H-pyrrole",
        "N-substituted amine, senior chain the parent|CCNCC|N-ethylethanamine",
        "N-prefixes multiplied|CN(C)C|N,N-dimethylmethanamine",
        "N-substituted amide|CNC(C)=O|N-methylacetamide",
        "N-substituted ring carboxamide|CNC(=O)C1CCCCC1|N-methylcyclohexanecarboxamide",
        "N-prefixes in alphanumerical order on a ring amine|CCN(C)c1ccccc1|N-ethyl-N-methylbenzenamine",
        "numeric prefix locants beside N-prefixes|CNCc1ccccc1|N-methyl-1-phenylmethanamine",
        "CIP descriptor with its locant|C[C@H](O)CC|(2S)-butan-2-ol",
        "double bond descriptor|C/C=C/C|(2E)-but-2-ene",
        "descriptors in locant order|C[C@@H](O)[C@H](C)Cl|(2R,3S)-3-chlorobutan-2-ol",
        "R lowest when the numbering is otherwise free|C[C@@H](O)[C@H](C)O|(2R,3S)-butane-2,3-diol",
        "descriptor in a substituent prefix|C[C@H](CC)c1ccccc1|[(2R)-butan-2-yl]benzene",
        "relative configuration, first centre taken as R|'C[C@H](O)[C@@H](C)Cl |o1:1,3|'|rel-(2R,3S)-3-chlorobutan-2-ol"})
    void followsFurtherRules(String rule, String smiles, String expected) throws Exception {
        S2NOptions options = S2NOptions.IUPAC();
        if (rule.startsWith("traditional"))
            options.resetToTraditional();
        options.common = rule.startsWith("common");
        Field dictionary = Dictionary.class.getDeclaredField("smilesToNames");
        dictionary.setAccessible(true);
        if (options.common) {
            MultiMap<String, String> names = new MultiMap<String, String>();
            String key = Util.getDictionarySmiles(Util.moleculeFromSmiles(smiles));
            names.put(key, "50-00-0");
            names.put(key, expected);
            dictionary.set(null, names);
        }
        try {
            assertEquals(expected, name(smiles, options), rule);
        } finally {
            dictionary.set(null, null);
        }
    }

    @Test
    void traditionalOptionsGiveRetainedNamesAndDropForcedLocants() throws Exception {
        S2NOptions t = S2NOptions.IUPAC();
        t.resetToTraditional();
        assertEquals("toluene", name("Cc1ccccc1", t));
        assertEquals("propene", name("C=CC", t));
        assertEquals("methylpropanoic acid", name("CC(C)C(=O)O", t));
        assertEquals("propan-2-ol", name("CC(O)C", t));
        assertEquals("dimethyl phthalate", name("COC(=O)c1ccccc1C(=O)OC", t));
    }

    @Test
    void errorPathsBehindTheLicence() throws Exception {
        // an unsupported structure is an IUPACNamer.Error, which generateName(m, t, false, env) turns into "NO NAME: "
        IUPACNamer.Error e = assertThrows(IUPACNamer.Error.class, () -> name("C1CCNCC1", Options.create()));
        assertTrue(e.getMessage().contains("hydro prefixes"), e.getMessage());
        assertEquals("", S2NTask.generateName(new Molecule(), S2NOptions.IUPAC()));
        S2NOptions common = S2NOptions.IUPAC();
        common.common = true;
        assertThrows(IUPACNamer.NoCommonName.class, () -> name("CCO", common));
        // a large dendritic alkane takes seconds: a limit of 1 s stops it
        String smiles = "C";
        for (int i = 0; i < 9; i++)
            smiles = "C(" + smiles + ")" + smiles;
        S2NOptions limited = S2NOptions.IUPAC();
        limited.timeout = 1;
        Molecule big = Util.moleculeFromSmiles(smiles);
        IUPACNamer.TimeoutError timeout = assertThrows(IUPACNamer.TimeoutError.class, () -> S2NTask.generateName(big, limited));
        assertEquals(1, timeout.timeout);
    }

    @Test
    void startsStopAtTheLicenceCheck() {
        Molecule m = Util.moleculeFromSmiles("CCO");
        assertThrows(LicenseException.class, () -> IUPACNamer.generateName(m, 20, false, ""));
        assertThrows(LicenseException.class, () -> MolExporter.exportToFormat(m, "name"));
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("((\nCCO\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            assertThrows(LicenseException.class, () -> IUPACNamer.main(new String[] {"-smiles"}));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("Invalid SMILES string\n", printed.toString().replace("\r", ""));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = NameExportModule.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void exportModuleOptions() throws Exception {
        NameExportModule module = new NameExportModule();
        module.open("t,timeout=5,ascii,ignoreErrors", null);
        S2NOptions o = (S2NOptions) field(module, "options");
        assertEquals(5, o.timeout);
        assertFalse(o.unicode);
        assertFalse(o.strictLocants);
        assertTrue((Boolean) field(module, "ignoreErrors"));

        module.open("u,source", null);
        o = (S2NOptions) field(module, "options");
        assertTrue(o.unicode && o.strictLocants);
        assertFalse((Boolean) field(module, "ignoreErrors"));
        Molecule m = Util.moleculeFromSmiles("CCO");
        m.setName("stored");
        assertEquals("stored\n", module.convert(m));
        module.open("u", null);
        assertThrows(LicenseException.class, () -> module.convert(m));

        NameExportModule plain = new NameExportModule();
        plain.open(null, null);
        assertEquals("\n", plain.convert(new Molecule()));
        assertThrows(LicenseException.class, () -> plain.convert(m));
        assertThrows(Exception.class, () -> plain.open("timeout=x", null));
    }
}
