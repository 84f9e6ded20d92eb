package beldetia.naming.n2s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** Ring names and CAS inverted names behind the licence check, as N2S converts them. */
class RingNamesTest {
    @Test
    @SuppressWarnings("unchecked")
    void ringNamesAndCasInvertedNames() throws Exception {
        String[] cases = {"cyclohexanol", "OC1CCCCC1", "cyclohexa-1,3-diene", "C1CC=CC=C1",
            "naphthalen-2-ol", "Oc1ccc2ccccc2c1", "1H-indole", "c1ccc2[nH]ccc2c1", "quinoline", "c1ccc2ncccc2c1",
            "2H-1-benzopyran", "C1C=Cc2ccccc2O1", "furo[3,2-b]pyridine", "c1cnc2ccoc2c1",
            "bicyclo[2.2.1]heptane", "C1CC2CCC1C2", "bicyclo[2.2.2]oct-2-ene", "C1CC2CCC1C=C2",
            "spiro[4.5]decane", "C1CCC2(C1)CCCCC2", "1,3-oxazole", "c1cocn1", "1,3-thiazolidine", "C1CSCN1",
            "2H-pyran", "C1OC=CC=C1", "10H-phenothiazine", "c1ccc2c(c1)Nc1ccccc1S2",
            "[10]annulene", "C1=CC=CC=CC=CC=C1", "2,2'-bipyridine", "c1ccc(nc1)-c1ccccn1",
            "1,1'-biphenyl-4-ol", "Oc1ccc(cc1)-c1ccccc1", "Benzenamine, 4-methyl-", "Cc1ccc(N)cc1",
            "1,4-dihydro-1,4-methanonaphthalene", "C1C2C=CC1c1ccccc21"};
        Field state = N2S.class.getDeclaredField("state");
        state.setAccessible(true);
        // The array holds pairs of ring name and SMILES.
        for (int i = 0; i < cases.length; i += 2) {
            ((ThreadLocal<N2S.State>) state.get(null)).set(new N2S.State(new Options(null, false, false, 5, true, false)));
            String smiles = N2S.importSingleName(cases[i]).toFormat("smiles:u");
            assertEquals(MolImporter.importMol(cases[i + 1]).toFormat("smiles:u"), smiles, cases[i]);
            // Each ring name must be converted by the systematic converter, which records this in
            // the State.
            assertTrue(N2S.getState().systematic, cases[i]);
        }
    }
}
