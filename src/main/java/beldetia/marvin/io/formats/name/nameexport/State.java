package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/** The state of the naming job running on the current thread. */
class State {
    /**
     * One state per thread, so naming jobs on different threads never share options, the molecule
     * or the analyser.
     */
    private static final ThreadLocal<State> current = new ThreadLocal<>();

    final S2NOptions options;
    /**
     * Non-zero when the descriptors are cited relative (adds "rel-"): 1 as they are, -1 with R and S
     * reversed, so that the first cited stereocentre is R.
     */
    int relativeStereoSwapRS;
    Molecule globalMolecule;
    TopologyAnalyser topologyAnalyser;
    boolean numberingOnly;
    boolean foreignCall;

    State(S2NOptions options) {
        this.options = options;
    }

    static void setState(State state) {
        current.set(state);
    }

    /** @return the state of this thread; a default (IUPAC) one when none was set */
    static State getState() {
        State s = current.get();
        if (s == null) {
            // Stored so that later calls on this thread get this same object, and fields set on it
            // persist.
            s = new State(S2NOptions.IUPAC());
            current.set(s);
        }
        return s;
    }

    static S2NOptions getOptions() {
        return getState().options;
    }

    static void setStateWithOptions(S2NOptions options) {
        setState(new State(options));
    }
}
