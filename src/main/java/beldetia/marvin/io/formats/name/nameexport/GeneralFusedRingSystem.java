package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/** A fused polycyclic ring system named and numbered by its fusion rules (naphthalene, anthracene, ...). Its perception and numbering come with [s2n-numbering]. */
class GeneralFusedRingSystem extends SimplePart {
    GeneralFusedRingSystem(MolAtom[] atoms) {
        super(new MolAtom[0], true, null, 0, TopologyAnalyser.NONE);
        throw new UnsupportedOperationException("GeneralFusedRingSystem is not there yet [s2n-numbering]");
    }
}
