package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocantListTest {

    private static LocantList omp(int value) {
        // The flag true marks an ortho/meta/para locant, which is what isOrthoMetaPara checks.
        return LocantList.simpleList(new SimpleLocant(value, true));
    }

    @Test
    void expandOMPGivesThePositionsForTheMultiplier() {
        // Meta (3) with multiplier 2 gives positions 1 and 3.
        assertEquals("1,3", omp(3).expandOMP(2).toString());
        // one position: the ortho/meta/para locant itself
        LocantList para = omp(4);
        // With multiplier 1 the same list object comes back, not a copy.
        assertSame(para, para.expandOMP(1));

        assertEquals("1,3,5", LocantList.simpleList(SpecialLocant.sym).expandOMP(3).toString());
        assertEquals("1,2,4", LocantList.simpleList(SpecialLocant.asym).expandOMP(3).toString());
        assertEquals("1,2,3", LocantList.simpleList(SpecialLocant.vicinal).expandOMP(3).toString());
        // sym with two positions is left to the caller (loc1, loc2)
        assertEquals(1, LocantList.simpleList(SpecialLocant.sym).expandOMP(2).size());

        // numbers are not expanded; the caller sees the size mismatch
        LocantList plain = LocantList.simpleList(2);
        assertSame(plain, plain.expandOMP(2));
        assertTrue(omp(3).isOrthoMetaPara());
        assertFalse(LocantList.simpleList(1, 3).isOrthoMetaPara());
    }

    @Test
    void typeComesFromTheKindOfLocants() {
        LocantList ring = LocantList.create(new RingNumber(2), new RingNumber(2), new RingNumber(1));
        // getType codes: ring numbers 0, complex 3, ion 4, fused 5, plain numbers 12.
        assertEquals(0, ring.getType());
        assertEquals(3, LocantList.create(new ComplexLocant(new SimpleLocant(2), new SimpleLocant(3))).getType());
        assertEquals(4, LocantList.create(new IonNumber(-2)).getType());
        assertEquals(5, LocantList.create(new FusedLocant(2, 3, 'b')).getType());
        assertEquals(12, LocantList.simpleList(1, 2).getType());

        LocantList mixed = LocantList.simpleList(1);
        // addLocant takes a locant of another kind without complaint, but the list's type then
        // becomes -1.
        mixed.addLocant(new RingNumber(2));
        assertEquals(-1, mixed.getType());
    }

    @Test
    void tryAddLocantOnlyAddsLocantsOfTheSameKind() {
        LocantList l = LocantList.simpleList(1, 1);
        // Only a locant of the list's own kind is added; anything else, null included, gives false
        // and leaves the list unchanged.
        assertTrue(l.tryAddLocant(new SimpleLocant(1)));
        assertFalse(l.tryAddLocant(new RingNumber(2)));
        assertFalse(l.tryAddLocant(new StereoNumber(2, 'S', false, false)));
        assertFalse(l.tryAddLocant((Locant) null));
        assertEquals("1,1,1", l.toString());

        LocantList stereo = LocantList.create(new StereoNumber(2, 'R', false, false));
        assertTrue(stereo.tryAddLocant(LocantList.create(new StereoNumber(3, 'S', false, false))));
        // all or nothing
        LocantList half = LocantList.create(new StereoNumber(4, 'E', false, false), new SimpleLocant(5));
        // One non-stereo locant makes the whole list be rejected, so 4E is not added either.
        assertFalse(stereo.tryAddLocant(half));
        assertEquals("2R,3S", stereo.toString());
        assertTrue(stereo.isStereo());
    }

    @Test
    void perAndPrimedLocants() {
        assertTrue(LocantList.simpleList(SimpleLocant.Per).is(SimpleLocant.Per));
        assertFalse(LocantList.simpleList(0).is(SimpleLocant.Per));

        LocantList primed = LocantList.create(new SimpleLocant(2, 1), new SimpleLocant(3, 2));
        // SimpleLocant(2, 1) is 2 with one prime. withoutPrimes returns a list without them, while
        // the original keeps 2',3''.
        assertEquals("2,3", primed.withoutPrimes().toString());
        assertEquals("2',3''", primed.toString());
    }

    @Test
    void emptyDescriptorsTakeTheirPositionsFromALocantList() {
        LocantList stereo = LocantList.create(StereoNumber.cis, new StereoNumber(1, 'S', false, true));
        assertTrue(stereo.getLocant(1).isEmpty());
        // Two descriptors cannot share a single position, so this call gives false.
        assertFalse(stereo.addLocantsToStereo(LocantList.simpleList(2)));
        // cis takes 2 and the empty S takes 3.
        assertTrue(stereo.addLocantsToStereo(LocantList.simpleList(2, 3)));
        assertEquals("2-cis,3S", stereo.toString());
        // the shared descriptor is not changed
        assertNotSame(StereoNumber.cis, stereo.getLocant(0));
        assertTrue(StereoNumber.cis.isEmpty());
    }

    @Test
    void setChiralityOnlyOnStereoCentres() throws Exception {
        Molecule m = MolImporter.importMol("CC(O)CC");
        // A chirality value set on the centre can later be replaced by the other; atom 0, a
        // methyl, takes neither.
        assertTrue(StereoNumber.setChirality(m, m.getAtom(1), 8));
        assertEquals(8, m.getChirality(1));
        assertTrue(StereoNumber.setChirality(m, m.getAtom(1), 16));
        assertEquals(16, m.getChirality(1));
        assertFalse(StereoNumber.setChirality(m, m.getAtom(0), 8));
    }
}
