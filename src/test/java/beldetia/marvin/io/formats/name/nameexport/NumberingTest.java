package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Atom numbering, fused ring systems and the dictionary options, run behind the licence check. */
class NumberingTest {
    /** What {@link NamingCentral#getNumbering(Molecule, boolean)} does after its licence check. */
    private static int[] numbering(Molecule m, boolean onlyFused) throws Exception {
        State.setStateWithOptions(S2NOptions.IUPAC());
        State.getState().numberingOnly = true;
        State.getState().foreignCall = true;
        Part[] parts = NamingCentral.analyse(m);
        if (onlyFused)
            for (Part part : parts)
                if (!(part instanceof GeneralFusedRingSystem || part instanceof BenzoHeterocycle))
                    return null;
        Method set = NamingCentral.class.getDeclaredMethod("setAtomNumbering", Part.class, int[].class);
        set.setAccessible(true);
        int[] res = new int[m.getAtomCount()];
        for (int i = parts.length; --i >= 0; )
            if (!(Boolean) set.invoke(null, parts[i], res))
                return null;
        return res;
    }

    private static String labels(String smiles) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int n : numbering(Util.moleculeFromSmiles(smiles), true))
            sb.append(sb.length() > 0 ? "," : "").append(Util.locant(n));
        return sb.toString();
    }

    private static String name(String smiles, S2NOptions options) throws IUPACNamer.Error {
        options.timeout = 0;
        return S2NTask.generateName(Util.moleculeFromSmiles(smiles), options);
    }

    @Test
    void getNumberingBehindTheLicence() throws Exception {
        Molecule ethanol = Util.moleculeFromSmiles("CCO");
        assertThrows(LicenseException.class, () -> NamingCentral.getNumbering(ethanol, true));
        assertThrows(LicenseException.class, () -> NamingCentral.numberMolecule(ethanol, true));
        String branched = Arrays.toString(numbering(Util.moleculeFromSmiles("CC(C)C"), false));
        assertTrue(branched.equals("[1, 2, 1, 3]") || branched.equals("[3, 2, 1, 1]"), branched);
        assertArrayEquals(new int[] {2, 1, 0}, numbering(ethanol, false));
        assertNull(numbering(ethanol, true));
        assertEquals("2,3,4,4a,5,6,7,8,8a,1", labels("c1ccc2ccccc2c1"));
        assertEquals("5,6,7,7a,1,2,3,3a,4", labels("c1ccc2[nH]ccc2c1"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"Oc1ccc2ccccc2c1|naphthalen-2-ol", "c1ccc2ncccc2c1|quinoline"})
    void namesFusedParents(String smiles, String expected) throws Exception {
        assertEquals(expected, name(smiles, S2NOptions.IUPAC()));
    }

    @ParameterizedTest(name = "{0}: {1}")
    @CsvSource(delimiter = '|', value = {
        "fusion carbon atoms take letters, a and b in a row|c1ccc2c(c1)Cc1ccccc1-2|2,3,4,4a,9a,1,9,8a,8,7,6,5,4b",
        "fusion carbon atoms lowest|c1cccc2cccc2c1|7,6,5,4,3a,3,2,1,8a,8",
        "heteroatoms lowest|c1ccc2cnccc2c1|6,7,8,8a,1,2,3,4,4a,5",
        "heteroatoms before fusion atoms|c1ccc2c(c1)oc1ccccc12|3,2,1,9b,4a,4,5,5a,6,7,8,9,9a",
        "fusion heteroatoms take numbers|c1ccn2cccc2c1|7,6,5,4,3,2,1,8a,8",
        "retained numbering|c1ccc2cc3ccccc3cc2c1|2,3,4,4a,10,10a,5,6,7,8,8a,9,9a,1"})
    void fusionNumberingRules(String rule, String smiles, String expected) throws Exception {
        assertEquals(expected, labels(smiles), rule);
    }

    @ParameterizedTest(name = "{0}: {1}")
    @CsvSource(delimiter = '|', value = {
        "indicated hydrogen lowest|CC1=CCc2ccccc12|3-methyl-1H-indene",
        "prefixes before indicated hydrogen|Clc1ccc2[nH]ccc2c1|5-chloro-1H-indole",
        "substituted ring nitrogen|Cn1ccc2ccccc21|1-methyl-1H-indole",
        "ketone at indicated hydrogen|O=C1C=Cc2ccccc12|1H-inden-1-one",
        "retained numbering in names|Nc1c2ccccc2nc2ccccc12|acridin-9-amine",
        "fused substituent|OCc1ccc2ccccc2c1|(naphthalen-2-yl)methanol",
        "substituent through the ring nitrogen|OC(=O)CCn1ccc2ccccc21|3-(1H-indol-1-yl)propanoic acid",
        "more rings senior|c1ccc(cc1)-c1ccc2ccccc2c1|2-phenylnaphthalene",
        "nitrogenous ring senior|c1ccc2ccccc2c1-c1ccc2ncccc2c1|6-(naphthalen-1-yl)quinoline",
        "benzo name|C1=CC=C2OC=CC2=C1|1-benzofuran",
        "benzo name of a Hantzsch-Widman ring|c1ccc2ocnc2c1|1,3-benzoxazole",
        "benzo name with indicated hydrogen|C1Oc2ccccc2O1|2H-1,3-benzodioxole"})
    void namesFusedSystems(String rule, String smiles, String expected) throws Exception {
        assertEquals(expected, name(smiles, S2NOptions.IUPAC()), rule);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"O=C1CCc2ccccc12|hydro prefixes", "c1cc2ccc3cccc4ccc(c1)c2c34|peri-fused",
        "c1ccc2c(c1)oc1ccccc12|without a retained name", "c1ccc2c(c1)ccc1c2ccc2ccccc12|this arrangement of fused rings"})
    void unsupportedFusedSystems(String smiles, String reason) {
        IUPACNamer.Error e = assertThrows(IUPACNamer.Error.class, () -> name(smiles, S2NOptions.IUPAC()));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    @Test
    void casNumberAndDictionaryFallback() throws Exception {
        S2NOptions cas = S2NOptions.IUPAC();
        cas.casNumber = true;
        assertThrows(IUPACNamer.Error.class, () -> name("c1ccc2ccccc2c1", cas));
        // after an engine failure the dictionary is asked unless -dict (noDict) is set
        Logger log = Logger.getLogger(NamingCentral.class.getName());
        List<String> lookups = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                lookups.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        log.setLevel(Level.FINEST);
        log.addHandler(handler);
        try {
            S2NOptions dict = S2NOptions.IUPAC(), noDict = S2NOptions.IUPAC();
            dict.traditionalFullNames = true;
            noDict.noDict = true;
            assertThrows(IUPACNamer.Error.class, () -> name("C1CCNCC1", dict));
            assertThrows(IUPACNamer.Error.class, () -> name("C1CCNCC1", noDict));
        } finally {
            log.removeHandler(handler);
            log.setLevel(null);
        }
        assertEquals(List.of("C1CCNCC1 -> null"), lookups);
    }
}
