package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Converts element names and symbols into single atoms. Unless the options convert elements
 * ({@link Options.OnOffDefault#On}) an element is a {@link NameFormatException.FilteredCase}, so the
 * dictionaries and converters after this one do not turn it into a structure either; the user
 * dictionary comes first and decides for itself.
 */
public class ElementConverter implements NameConverter {
    /** Element names in the order of atomic numbers (other spellings are added below). */
    private static final String NAMES = "hydrogen helium lithium beryllium boron carbon nitrogen oxygen fluorine neon"
            + " sodium magnesium aluminium silicon phosphorus sulfur chlorine argon potassium calcium scandium"
            + " titanium vanadium chromium manganese iron cobalt nickel copper zinc gallium germanium arsenic selenium"
            + " bromine krypton rubidium strontium yttrium zirconium niobium molybdenum technetium ruthenium rhodium"
            + " palladium silver cadmium indium tin antimony tellurium iodine xenon caesium barium lanthanum cerium"
            + " praseodymium neodymium promethium samarium europium gadolinium terbium dysprosium holmium erbium"
            + " thulium ytterbium lutetium hafnium tantalum tungsten rhenium osmium iridium platinum gold mercury"
            + " thallium lead bismuth polonium astatine radon francium radium actinium thorium protactinium uranium"
            + " neptunium plutonium americium curium berkelium californium einsteinium fermium mendelevium nobelium"
            + " lawrencium rutherfordium dubnium seaborgium bohrium hassium meitnerium darmstadtium roentgenium"
            + " copernicium nihonium flerovium moscovium livermorium tennessine oganesson";
    /**
     * Index i holds element i + 1, so the order of NAMES is the atomic number.
     */
    private static final String[] NAME_LIST = NAMES.split(" ");
    private static final int ELEMENT_COUNT = NAME_LIST.length;
    private static final Map<String, Integer> ATOMIC_NUMBERS = new HashMap<String, Integer>();
    static {
        for (int i = 0; i < ELEMENT_COUNT; i++) {
            ATOMIC_NUMBERS.put(NAME_LIST[i], i + 1);
        }
        // Other spellings map to the same atomic numbers; they are added after the loop and do not
        // change ELEMENT_COUNT.
        ATOMIC_NUMBERS.put("aluminum", 13);
        ATOMIC_NUMBERS.put("sulphur", 16);
        ATOMIC_NUMBERS.put("cesium", 55);
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        // Names are tried first and in any case; the case-sensitive symbol lookup only runs when
        // no name matched.
        int atno = atomicNumber(name);
        if (atno == 0) {
            // a symbol in its exact case (CO is no cobalt); pseudo atoms such as R are no elements
            atno = MolAtom.numOf(name);
        }
        // Only 1 to ELEMENT_COUNT is converted; anything else goes on to the next converter
        // unfiltered.
        if (atno == 0 || atno > ELEMENT_COUNT) {
            return null;
        }
        // Off and Default both filter; only On converts. Recognition comes first, so a name that
        // is not an element is never filtered here.
        if (N2S.getOptions().convertElements != Options.OnOffDefault.On) {
            throw new NameFormatException.FilteredCase("Element not converted: " + name);
        }
        return atom(atno, 0);
    }

    /**
     * @return the atomic number of an element name (any case), 0 if it is none
     */
    static int atomicNumber(String name) {
        Integer atno = ATOMIC_NUMBERS.get(name.toLowerCase());
        return atno == null ? 0 : atno;
    }

    /**
     * @return a molecule of one atom with the given charge and no hydrogens
     */
    static Molecule atom(int atno, int charge) {
        Molecule m = Util.newMolecule();
        MolAtom a = new MolAtom(atno);
        a.setCharge(charge);
        // With valence property 0 the atom gets no implicit hydrogens, so sodium gives a bare Na
        // atom rather than NaH.
        a.setValenceProp(0);
        m.add(a);
        return m;
    }

    /**
     * Element names are single words, so there is no prefix to report.
     */
    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }

    /**
     * Records that a name found elsewhere (e.g. in a dictionary) stands for a lone element that
     * the options do not convert.
     */
    public static void reportNonConversion(String name) {
        logger.fine("Element not converted: " + name);
    }

    private static final Logger logger = LoggingUtil.getLogger(ElementConverter.class);
}
