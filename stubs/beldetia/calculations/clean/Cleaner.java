// Stand-in for the chemistry toolkit's beldetia.calculations.clean.Cleaner: coordinate generation (CDK layout).
package beldetia.calculations.clean;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

public final class Cleaner {
    private Cleaner() {
    }

    /** Computes coordinates in dimension {@code dim}; the options are not used. */
    public static void clean(Molecule m, int dim, String opts) {
        CdkBridge.clean(m, dim);
    }
}
