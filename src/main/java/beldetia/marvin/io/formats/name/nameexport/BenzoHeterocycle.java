package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/** A benzo-fused heterocycle with its retained numbering (quinoline, indole, benzofuran, ...). Its perception and numbering come with [s2n-numbering]. */
class BenzoHeterocycle extends SimplePart {
    BenzoHeterocycle(MolAtom[] atoms) {
        super(new MolAtom[0], true, null, 0, TopologyAnalyser.NONE);
        throw new UnsupportedOperationException("BenzoHeterocycle is not there yet [s2n-numbering]");
    }
}
