package beldetia.marvin.io.formats.name.nameexport;

/** A named unit of the analysed molecule: a parent hydride with its modifiers. */
abstract class Part {
    /** @return the name of this part as a whole compound (one component of the molecule) */
    abstract String getName();
}
