/*
 * Holds one lexed name fragment that can become a structure: either a SMILES string in value,
 * possibly with a cxsmiles extension, or, when wrap is set, a parsed Structure to be built later.
 * Parsing attaches suffixes, substituents, locants, stereo descriptors and hydro words to it.
 * Locants enter through addLocantsBefore, which tries tryAddLocantsBefore and then the single
 * substituent, and each candidate is checked by hasLocant. hasLocant bounds numbers by the atom
 * count, or uses a locant map read lazily from the value's |$...$| section and dropped by
 * setValue. cloneMe hands out the token itself on first use and copies on later uses, tracked
 * through cloneOf.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.StructureLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Annulene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MonoCyclicSpiroSytem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PhenoIneSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyRingSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Store a value which is convertable to a structure.
 * It can have suffixes and substituents.
 */
public class StructureToken extends Token implements Cloneable {
    /**
     * SMILES of the structure; other methods search it for markers such as "|$", "Substituent:" or
     * "AminoAcid", so any text after the SMILES matters.
     */
    private String value;
    

    /**
     * @param name name of the token (might be more descriptive than the value)
     * @param struc SMILES of the structure
     */
    public StructureToken(String name, String struc) {
        this.name = name;
        this.value = struc;
    }

	/**
     * Create a token which needs to be parsed later.
	 * @param structure the structure
	 */
	public StructureToken(Structure structure) {
		// A wrapped token leaves value unset, so isChain and isCyclic fall back to the type of
		// this structure.
		this.structure = structure;
		this.name = structure.toString();
		this.wrap = true;
	}
	
	public boolean wrap = false;
    
    /**
     * @return the SMILES stored in this token
     */
    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        // Drops the cached locant map so the next hasLocant call re-parses it from the new value.
        locants = null;
    }

    public ArrayList<Suffix> suffixes = null;
    
    public void addSuffix(Suffix suffix)
    {
    	// A bare "ane" adds nothing, but "ane" with a locant is kept because it marks a position.
    	if (suffix.getName().equals("ane") && !suffix.hasLocant()) {
    		//ane without locant can be ignored
			return;
		}
    	// A hydrazide after an existing "sulfonic acid" suffix merges into that suffix instead of
    	// becoming a second one.
    	if (suffix.is("hydrazide")) {
    		Suffix sulfonicAcid = getSuffix("sulfonic acid");
			if (sulfonicAcid != null) {
    			sulfonicAcid.setName("sulfonic acid hydrazide");
    			sulfonicAcid.setValue("S(=O)(=O)NN");
    			return;
    		}
    	}
    	if (is("aceton") && (suffix.is("at") || suffix.is("ato"))) {
    		throw new NameImportException.ParseException("acetonate is not supported yet");
    	}
        // For "ate" without a locant, the parent acid is looked up as name+"ic acid" or name+"oic
        // acid", and its singly bonded oxygens are stripped to give the anion skeleton, e.g. a
        // plain SMILES "CC(O)=O" becomes "CC=O". If nothing can be stripped the name is rejected.
        if (suffix.is("at") && !suffix.hasLocant()) {
            String acid = StructureLexer.getDict().get(this.name + "ic acid");
            if (acid == null) {
                acid = StructureLexer.getDict().get(this.name + "oic acid");
            }
            if (acid != null) {
                String ate = removeAllO(acid);
                if (ate == null || acid.equals(ate)) {
                    throw new NameImportException.ParseException("Unhandled acid: "+this.name+"ate");
                }
                this.value = ate;
            }
        }
        if (this.suffixes == null) {
            this.suffixes = new ArrayList<Suffix>();
        }
        // Suffixes on isopropyl default to position 2 and a twofold suffix on androst to 3,17, so
        // later locant assignment skips them.
        if (is("isopropyl") && !suffix.hasLocant()) {
        	suffix.setLocant(new SimpleLocant(2));
        }
        if (is("androst") && !suffix.hasLocant() && suffix.getMultiplicity() == 2) {
        	suffix.setLocant(LocantList.simpleList(3,17));
        }
        this.suffixes.add(suffix);
    }
    
    /**
	 * Distributes the given locants on the proper places.
	 * This function does not consider punctuation, so the caller should
	 * handle the surrounding punctuation.
	 * @param locants locants to be handled
	 * @param cautious if true, locants should not be assigned to suffixes like "yl"
	 * @return true if all locants are assigned false if there was an error
	 */
	public boolean tryAddLocantsBefore(LocantList locants, boolean cautious) {
		// Order matters: numeric/Greek lists go to the parent position first, then to the first
		// suitable suffix, and only then become locantsBefore for values with default-locant
		// markers.
		if (addNumGreekLocants(locants)) {
			return true;
		}
		if (useLocantsForSuffixes(locants, cautious)) {
			return true;
		}
		if (hasDefaultLocants()) {
			locantsBefore = locants;
			return true;
		}
		return false;
	}

	/**
	 * Only the first such list is kept; a second one returns false so the caller can place it
	 * elsewhere.
	 */
	private boolean addNumGreekLocants(LocantList locants) {
		if (!locants.isAllNumGreek()) {
			return false;
		}
		if (locantInParent != null) {
			return false;
		}
		locantInParent = locants;
		return true;
	}

	/**
	 * Suffixes are walked in order; those starting with "an" or already located are skipped. The
	 * first suffix whose multiplicity equals the expanded list size takes it, e.g. "1,4" on a
	 * twofold suffix, but only if this token has those locants. With cautious set, an unlocated
	 * "yl" aborts the search.
	 */
	private boolean useLocantsForSuffixes(LocantList locants, boolean cautious) {
		if (suffixes == null) {
			return false;
		}
		for (Suffix s : suffixes) {
			if (s.getName().startsWith("an")) {
				continue;
			}
			if (cautious && s.getName().startsWith("yl") && !s.hasLocant()) {
				return false;
			}
			if (s.hasLocant()) {
				continue;
			}
			LocantList ll = locants.expandOMP(s.getMultiplicity());
			if (s.getMultiplicity() != ll.size()) {
				continue;
			}
			if (!hasLocants(ll)) {
				return false;
			}
			s.setLocant(ll);
			return true;
		}
		return false;
	}

	/**
	 * Decides where a locant should be stored and takes the appropriate actions.
	 * @param locants locants to be stored
	 * @return true for success, false for error
	 */
	public boolean addLocantsBefore(LocantList locants) {
    	// Locants before androst are dropped without further checks.
    	if (is("androst")) {
    		//locants before androst are accepted and ignored
    		return true;
    	}
		if (tryAddLocantsBefore(locants, false)) {
			return true;
		}
		// A token with exactly one substituent lets that substituent try the locants before
		// falling back to the parent position.
		if (substituents != null
				&& substituents.size() == 1
				&& substituents.get(0).addLocantsBefore(locants)) {
			return true;
		}
		if (locantInParent != null) {
			return false;
		}
		locantInParent = locants;
		return true;
	}

    /**
     * Locants before names describe the position of the name in the parent structure
     */
    public LocantList locantsBefore = new LocantList();
    
    /**
	 * add a locant which is before the name
	 * locant might be skipped
	 * @param l actual locant
	 */
	public void setLocantBefore(Locant l) {
		// tryAddLocant may leave the locant out, so callers can't rely on it being stored.
		locantsBefore.tryAddLocant(l);
	}

    /**
     * Substituents are object names next to prefixes (alkyls and ethers)
     */
    public ArrayList<StructureToken> substituents = null;

    public LocantList locantInParent = null;

    /**
     * Set to this on the first cloneMe call; a non-null value means the token is already in use
     * and must be copied.
     */
    public StructureToken cloneOf;
    
    /**
     * intermediate result for substructure parsing.
     */
	public Structure structure;
 	
	/**
	 * Stereo descriptors collected for this token.
	 */
    public LocantList stereos;
 	
 	/**
	 * Temporary storage of "hydro" words seen so far in a group.
	 */
	public ArrayList<Hydro> hydros;                

    /**
     * Adds a substituent to this token.
     * @param locant position of the substituent, might be null
     * @param substituent added substituent
     */
    public void addSubstituent(Locant locant, StructureToken substituent) {
        // The && binds tighter than ||, so the sulfan case needs a "yl" suffix. For oxy, sulfanyl
        // and thio that already carry one substituent and no non-standard valence, a new
        // substituent nests inside the existing one, as in 6-N-acetylamino.
        if (substituents == null) {
            substituents = new ArrayList<StructureToken>();
        } else if (is("oxy")
        		|| is("sulfan") && hasSuffix("yl")
        		|| is("thio")) {
        	if (substituents.size() == 1 && hasStandardValence()) {
        		//see 6-N-acetylamino
        		substituents.get(0).addSubstituent(locant, substituent);
                return;
        	}
        }
        // The locant becomes the substituent's single-entry locantInParent, replacing any earlier
        // value.
        if (locant != null) {
        	substituent.locantInParent = LocantList.simpleList(locant);
        }
        substituents.add(substituent);
    }
    
    /**
     * Returns false as soon as any suffix's first locant is a NonStdValenceLocant; no suffixes
     * counts as standard.
     */
    boolean hasStandardValence() {
		if (suffixes == null) {
			return true;
		}
		for (Suffix s : suffixes) {
			LocantList l = s.getLocant();
			if (l.hasLocant() && l.getLocant(0) instanceof NonStdValenceLocant) {
				return false;
			}
		}
		return true;
	}

	public StructureToken cloneMe() {
		return cloneMe(true);
	}

    /**
     * On first use the token itself is returned; with alwaysDeep its substituent and suffix lists
     * are still replaced by fresh lists. Later calls make an Object.clone copy with a cloned
     * structure. Substituents are cloned with alwaysDeep false, so first-time substituents are
     * reused as they are. The suffix list is a new list, but the Suffix objects inside it are
     * shared.
     */
    public StructureToken cloneMe(boolean alwaysDeep) {
    	StructureToken res;
    	if (cloneOf == null) {
    		cloneOf = this;
    		res = this;
    		if (!alwaysDeep) {
    			return this;
    		}
    	} else {
    		try {
                res = (StructureToken) clone();
                if (structure != null) {
                	res.structure = res.structure.cloneStructure();
                }
            } catch (CloneNotSupportedException e) {
                throw new NameImportException.Failure(e);
            }
    	}
        if (substituents != null) {
            ArrayList<StructureToken> subs = new ArrayList<StructureToken>(res.substituents.size());
            for (StructureToken sub : res.substituents) {
                subs.add(sub.cloneMe(false));
            }
            res.substituents = subs;
        }
        if (res.suffixes != null) {
        	res.suffixes = new ArrayList<Suffix>(res.suffixes);
        }
        
        return res;
    }
    
    /**
     * Like cloneMe, but the first call returns this with its lists untouched, and substituents are
     * copied recursively with the same rule.
     */
    public StructureToken OLDcloneMe() {
    	if (cloneOf == null) {
    		cloneOf = this;
    		return this;
    	}
        try {
            StructureToken res = (StructureToken) clone();
            if (structure != null) {
            	res.structure = res.structure.cloneStructure();
            }
            if (substituents != null) {
                ArrayList<StructureToken> subs = new ArrayList<StructureToken>(res.substituents.size());
                for (StructureToken sub : res.substituents) {
                    subs.add(sub.OLDcloneMe());
                }
                res.substituents = subs;
            }
            if (res.suffixes != null) {
            	res.suffixes = new ArrayList<Suffix>(res.suffixes);
            }
            return res;
        } catch (CloneNotSupportedException e) {
            throw new NameImportException.Failure(e);
        }
    }

	/**
	 * The first list is adopted as the stored object itself; later ones are merged into it.
	 */
	public void addStereo(LocantList l) {
		if (stereos == null) {
			stereos = l;
		} else {
			stereos.tryAddLocant(l);
		}
	}

	public void addHydro(Hydro hydro) {
		if (hydros == null) {
			hydros = new ArrayList<Hydro>();
		}
		hydros.add(hydro);
	}

	/**
	 * One clone of the hydro template is made per locant; every entry must be a SimpleLocant or
	 * the cast fails.
	 */
	public void addHydros(LocantList ll, Hydro hydro) {
		for (Locant l : ll.getLocantsList()) {
			Hydro h = hydro.cloneToken();
			h.setLocant((SimpleLocant) l);
			addHydro(h);
		}
	}

	/**
     * @return the simplified SMILES of the value
     */
	private String basicSmiles() {
		return Util.basicSmiles(value);
	}

    /**
     * Decided from the name alone: endings "ate", "ite" or " acid".
     */
    public boolean isAcid() {
        if (name.endsWith("ate") || name.endsWith("ite")) {
            return true;
        }
        if (name.endsWith(" acid")) {
            return true;
        }
        return false;
	}
    
    /**
     * @return true if this structure can be the acid part of an ester
     */
    public boolean isEsterParent() {
		// Checked before isAcid because "hydrate" also ends in "ate".
		if (is("hydrate")) {
    		return false;
    	}
    	if (isAcid()) {
    		return true;
    	}
    	if (value != null && value.indexOf("AminoAcid") != -1 && value.indexOf("SpaceAttach:") != -1) {
    		return true;
    	}
		if (suffixes != null) {
			for (Suffix s : suffixes) {
				// A suffix of type 4, or one whose name ends in " acid", also makes the token an
				// ester parent.
				if (s.getType() == 4
						|| s.getName().endsWith(" acid")) {
					return true;
				}
			}
		}
    	return false;
	}

	public boolean isSalt() {
		// True only when the single suffix is "salt"; extra suffixes make it false.
		if (suffixes != null && suffixes.size() == 1) {
			if (suffixes.get(0).getName().equals("salt")) {
				return true;
			}
		}
		return false;
	}

	public boolean isCyclic() {
        // A ring-closure digit '1' in the simplified SMILES marks a ring; wrapped tokens count as
        // cyclic when their structure is one of the listed ring-system types.
        if (basicSmiles().indexOf('1') != -1) {
            return true;
        }
        if (wrap) {
        	if (structure instanceof HantzschWidmanSystem
        			|| structure instanceof FusedSystem
        			|| structure instanceof Annulene
                    || structure instanceof BenzoFusedSystem
                    || structure instanceof MonoCyclicSpiroSytem
                    || structure instanceof MultipliedSpiroSystem
                    || structure instanceof PhenoIneSystem
                    || structure instanceof PolyCyclicSpiroSystem
                    || structure instanceof PolyRingSystem
                    || structure instanceof VonBaeyerSystem) {
        		return true;
        	}
        }
        return false;
    }

    public boolean isMonoAtomic() {
    	String smiles = basicSmiles();
    	// A trailing "|" is removed so that, e.g., "C|" still counts as one character.
    	if (smiles.endsWith("|")) { //strip trailing cxsmiles separator
    		smiles = smiles.substring(0, smiles.length()-1);
    	}
        if (smiles.length() == 1) {
            return true;
        }
        if (smiles.equals("Cl") || smiles.equals("Br")) {
        	return true;
        }
        // Matches one bracket atom with optional H and digit, e.g. "[Fe]" or "[SH2]".
        if (smiles.matches("\\[[A-Z][a-z]?H?\\d?\\]")) {
        	return true;
        }
        return false;
    }

    public boolean isChain() {
    	// Wrapped tokens delegate to their structure; "carbin" and "isobut" are fixed exceptions
    	// before the general SMILES test.
    	if (wrap) {
    		return structure.isChain();
    	}
        if (value == null) {
			return false;
		}
        if (is("carbin")) {
        	return false;
    	}
        if (is("isobut")) {
			return true;
		}
        return Util.isChain(value);
    }

    public boolean needsLocant() {
        // Only cyclic tokens that carry a "yl" ending, substituents or suffixes need an explicit
        // locant.
        if (isCyclic() && (hasSuffix("yl") || substituents != null || suffixes != null)) {
            return true;
        }
        return false;
    }
    
    /**
     * Any of these markers means the value already defines where substituents attach.
     */
    public boolean hasDefaultLocants() {
		if (value == null) {
			return false;
		}
		return value.indexOf("Substituent:") != -1
				|| value.indexOf("RGroups:") != -1
				|| value.indexOf("AtomsToReplace:") != -1
				|| value.indexOf("ConnectionPoint:") != -1;
	}

    /**
     * Same test without "ConnectionPoint:".
     */
    boolean hasOneDefaultLocant() {
		if (value == null) {
			return false;
		}
		return value.indexOf("Substituent:") != -1
				|| value.indexOf("RGroups:") != -1
				|| value.indexOf("AtomsToReplace:") != -1;
	}

	/**
	 * Strips bond symbols, brackets, hyphens and H so the remaining length roughly counts atoms,
	 * e.g. "CC#N" gives "CCN", 3. Two-letter symbols and digits count per character.
	 */
	static String smilesAtoms(String smiles) {
		return smiles.replaceAll("[=#\\[\\]\\-H]", "");
	}

	/**
	 * No value gives no upper bound for numeric locants in hasLocant.
	 */
	int getNumberOfAtoms() {
		if (value == null) {
			return Integer.MAX_VALUE;
		}
		if (isMonoAtomic()) {
			return 1;
		}
		return smilesAtoms(basicSmiles()).length();
	}

	boolean spaceSeparated = false;

	/**
	 * If true, name cannot be split to suffix and prefix,
	 * but has to be treated as only one token.
	 * eg. "trioxo" splits to "trio" "xo", but it should be treated as a whole
	 */
	public boolean explicitSingle = false;
    
	public boolean isRoot = false;
	
	public int multiplicity = 1;
	
	public boolean getSpaceSeparated() {
		return spaceSeparated;
	}
	
	public void setSpaceSeparated(boolean value) {
		spaceSeparated = value;
	}
    
    /**
     * Locants listed in the value's |$...$| section; stays null when there is none.
     */
    private HashMap<Locant, Boolean> locants;

	/**
	 * Greek letters map to numbers only on non-cyclic tokens, and acids shift by one: if the
	 * letter maps to 2, an acid gets 3.
	 */
	Locant reinterpretLocantAsNumber(Locant l) {
		if (l.isGreekLetter()
				&& !isCyclic()) {
			int n = Util.greekLetterToNumbering(l.getValue());
			if (isAcid()) {
				n++;
			}
			return new SimpleLocant(n);
		}
		return l;
	}
	
	@Override
	public boolean hasLocant(Locant l) {
		// Ortho/meta/para needs a ring, and sulfonyl accepts no locants.
		if (l.isOrthoMetaPara()
				&& !isCyclic()) {
			return false;
		}
		if (is("sulfonyl")) {
			return false;
		}
		// Without a locant map, numbers are checked against the atom count; with one, membership
		// in the map decides.
		computeLocants();
		if (this.locants == null) {
			l = reinterpretLocantAsNumber(l);
			if (l.isGreekLetter()) {
				return false;
			}
			if (l instanceof SimpleLocant
					|| l instanceof StereoNumber) {
				if (is("amine")) {
					return false;
				}
				int value = l.getValue();
				// For "CCC" there are 3 atoms, so locant 4 is refused.
				if (value > getNumberOfAtoms()) {
					return false;
				}
				// Locant 1 on a single atom is refused unless it is empty, the token is "meth", or
				// it is a non-standard valence.
				if (value == 1
						&& !l.isEmpty()
						&& isMonoAtomic()
						&& !is("meth")
						&& !(l instanceof NonStdValenceLocant)) {
					return false;
				}
			}
			if (l instanceof AtomLocant) {
				AtomLocant al = (AtomLocant) l;
				// An atom locant is accepted if its symbol appears in the value or in a suffix
				// value.
				return smilesAtoms(basicSmiles()).contains(al.getAtomSymbol()) //check atom molecule value
						|| suffixesHave(al); //check atoms in suffixes
			}
			return true;
		} else {
			if (l instanceof AtomLocant) {
				if (suffixesHave((AtomLocant) l)) {
					return true;
				}
				// Both outcomes return true, so any atom locant is accepted when a map exists.
				return true; //it is enough, if the name does not cause contradiction
			}
			//TODO add any locants found in substituents
			if (locants.containsKey(l)) {
				return true;
			}
			// A Greek letter not found as is gets one more try after conversion to a number.
			if (l.isGreekLetter()) {
				l = reinterpretLocantAsNumber(l);
				return locants.containsKey(l);
			}
			return false;
		}
	}

	boolean suffixesHave(AtomLocant locant) {
		if (suffixes != null) {
			for (Suffix s : suffixes) {
				if (smilesAtoms(s.getValue()).contains(locant.getAtomSymbol())) {
					return true;
				}
			}
		}
		// An amino substituent also supplies an N for N-locants.
		if ("N".equals(locant.getAtomSymbol()) && substituents != null) {
			for (StructureToken s : substituents) {
				if (s.is("amino")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null list passes; otherwise every locant must pass hasLocant.
	 */
	public boolean hasLocants(LocantList locants) {
		if (locants == null) {
			return true;
		}
		for (Locant l : locants.getLocantsList()) {
			if (!hasLocant(l)) {
				return false;
			}
		}
		return true;
	}

    /**
     * Parses the text between the last "|$" and the following "$|", split on ';' or ',', with
     * empty entries skipped. For example "|$1;;2'$|" gives keys 1 and 2'. Without "|$" the map
     * stays null, so the search repeats on each call.
     */
    private void computeLocants() {
        if ((this.locants == null) && (value != null)) {
            String smiles = value;
            if (smiles.indexOf("|$") == -1) {
                //locants - when used - are indicated in SMILES after the |$
                return;
            }
            this.locants = new HashMap<Locant, Boolean>();
            String map = smiles.substring(smiles.lastIndexOf("|$") + 2, smiles.indexOf("$|"));
            String[] locants = map.split("[;,]");
            for (int i = 0; i < locants.length; i++) {
                if (locants[i].length() > 0) {
                    this.locants.put(parseLocant(locants[i]), Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Trailing ' add one prime each and trailing " add two, with all ' stripped before any ", e.g.
     * "3''" becomes 3 with 2 primes.
     */
    SimpleLocant parseLocant(String loc) {
        int primes = 0;
        while (loc.endsWith("'")) {
            primes++;
            loc = loc.substring(0, loc.length() - 1);
        }
        while (loc.endsWith("\"")) {
            primes += 2;
            loc = loc.substring(0, loc.length() - 1);
        }
        return new SimpleLocant(Util.stringToLocant(loc), primes);
    }

	public boolean hasSuffix(String name) {
		// For "yl", a name ending in "yl" counts even without a stored suffix.
		if ("yl".equals(name) && getName().endsWith("yl")) {
			return true;
		}
		return getSuffix(name) != null;
	}

	public Suffix getSuffix(String name) {
		if (suffixes == null) {
			return null;
		}
		for (Suffix s : suffixes) {
			if (Util.isName(s.getName(), name)) {
				return s;
			}
		}
		return null;
	}

	public boolean removeSuffix(String name) {
		Suffix s = getSuffix(name);
		if (s == null) {
			return false;
		}
		suffixes.remove(s);
		return true;
	}

	/**
	 * The value is imported and its first atom must have an implicit hydrogen; a value that can't
	 * be parsed is treated as substitutable.
	 */
	public boolean firstAtomSubstituable() {
		try {
			return MolImporter.importMol(value).getAtom(0).getImplicitHcount() > 0;
		} catch (MolFormatException e) {
			return true;
		}
	}

	/**
	 * Scanning down from the last possible start, the first position with a "[O-]" at or after it
	 * is the start of the last occurrence, which is then replaced. Index 0 is never tried, so an
	 * anion only at the very start is left as is.
	 */
	public boolean replaceLastO(String string) {
		for (int i = value.length()-4; i >= 1; i--) {
			if (value.indexOf("[O-]", i) != -1) {
				value = value.substring(0, i) + string + value.substring(i+4);
				return true;
			}
		}
		return false;
	}

	/**
	 * With a cxsmiles extension, every oxygen with exactly one single bond is removed. Indices are
	 * walked downward so a removal doesn't shift atoms still to be visited. The result is null if
	 * there were none. Plain SMILES only lose literal "(O)" groups.
	 */
	static String removeAllO(String smiles) {
		if (smiles.indexOf("|$") != -1) {
			try {
				Molecule m = MolImporter.importMol(smiles, "cxsmiles");
				boolean foundOne = false;
				for (int i = m.getAtomCount(); --i>=0;) {
					MolAtom a = m.getAtom(i);
					// singly bonded oxygen
					if (a.getAtno() == 8
							&& a.getBondCount() == 1
							&& a.getBond(0).getType() == 1) {
						foundOne = true;
						m.removeAtom(a);
					}
				}
				if (!foundOne) {
					return null;
				}
				return m.exportToFormat("cxsmiles");
			} catch (MolFormatException e) {
				throw new NameImportException.Failure(e);
			} catch (IOException e) {
				throw new NameImportException.Failure(e);
			}
		}
		return smiles.replaceAll("\\(O\\)", "");
	}

	public boolean nameEndsWith(String string) {
		return name != null && name.endsWith(string);
	}

	/**
	 * Chains, hetero chains and rings accept "ane". A single atom accepts it only when its
	 * periodic column is 13 to 17.
	 */
	public boolean acceptsAne() {
		if (isChain() || structure instanceof HeteroChain) {
			return true;
		}
		if (isMonoAtomic()) {
			String basicSmiles = basicSmiles();
			try {
				int atno = MolImporter.importMol(basicSmiles, "smiles").getAtom(0).getAtno();
				int col = PeriodicSystem.getColumn(atno);
				return col >= 13 && col <= 17;
			} catch (MolFormatException e) {
				throw new RuntimeException(e);
			}
		}
		if (isCyclic()) {
			return true;
		}
		return false;
	}
}
