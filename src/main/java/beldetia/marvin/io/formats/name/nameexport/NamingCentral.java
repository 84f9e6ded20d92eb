package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;
import beldetia.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamingCentral {

	/**
	 * Returns true when every chiral atom of the global molecule has stereo group type 2, and also
	 * when there are no chiral atoms at all.
	 */
	static boolean isAllRelativeStereo() {
		Molecule m = SubmoleculeBuilder.globalMolecule();
		int i = m.getAtomCount();
		while (--i >= 0) {
			MolAtom atom = m.getAtom(i);
			if (Chem.getChirality(atom) != 0) {
				int type = atom.getStereoGroupType();
				if ((type != 2))
					return false;
			}
		}
		return true;
	}
	
	
	
	String getName(Molecule m, State state) throws IUPACNamer.Error {
		// The state is set per thread or globally before naming, since getNameCore and the
		// analysers read options through State.
		State.setState(state);
		String name = getNameCore(m);
		name = NameTranslator.translate(name);
		
		return name;
	}
	
    String getNameCore(Molecule m) throws IUPACNamer.Error {
        S2NOptions options = State.getOptions();

        if (options.common) {
        	return TraditionalDictionaryFromStructure.getTraditionalName(m);
        }
        
        if (options.casNumber) {
            return CASNumberFromStructure.get(m);
        }

        // Checked after the common and CAS branches, so those lookups still see empty molecules.
        if (m.getAtomCount() == 0)
            return "";

        try {
            m = Canonicalizer.prepareForS2N(m);
            
            checkSupport(m);
            Compound compound = new Compound(analyse(m));
            String res = compound.getName();
            // Relative configurations are cited with the first cited stereocentre taken as R: when it
            // is S, the name is made again with every R and S reversed.
            Matcher first = FIRST_RS.matcher(res);
            if (first.find() && isAllRelativeStereo()) {
                State.getState().relativeStereoSwapRS = first.group(1).equals("S") ? -1 : 1;
                if (State.getState().relativeStereoSwapRS < 0)
                    res = new Compound(analyse(m)).getName();
            }
            // The "rel-" prefix is added only when the swap flag is set and all chiral centres
            // qualify.
            if (State.getState().relativeStereoSwapRS != 0 && isAllRelativeStereo()) {
            	res = "rel-" + res;
            }
            return res;
        }
        catch (RuntimeException e) {
            // On an algorithm failure the dictionary is tried with the prepared molecule; noDict
            // disables that fallback.
            if (!options.noDict) {
                String name = nameFromSmiles(m);
                if (name != null) {
                    return name;
                }
            }
            throw new IUPACNamer.Error("Name generation failed", e);
        } catch (Error e) {
            try {
                // Rethrows the same Error type with the molecule's SMILES added to the message; if
                // that type lacks a (String, Throwable) constructor or construction fails, the
                // original is rethrown.
                throw e.getClass().getConstructor(String.class, Throwable.class).newInstance("java.lang.Error thrown while generating name for " + Util.getDictionarySmiles(m), e);
            } catch (InstantiationException e1) {
                throw e;
            } catch (IllegalAccessException e1) {
                throw e;
            } catch (InvocationTargetException e1) {
                throw e;
            } catch (NoSuchMethodException e1) {
                throw e;
            }
        }
    }

    static String nameFromSmiles(Molecule m) {
        String smiles = Util.getDictionarySmiles(m);
        String name = TraditionalDictionary.getTraditionalName(smiles);
        if (logger.isLoggable(Level.FINEST))
        	logger.finest(smiles + " -> " + name);
        
        return name;
    }

    void checkSupport(Molecule m) {
        boolean foundRadical = false;
        int i = m.getAtomCount();
        while(--i >= 0) {
            MolAtom atom = m.getAtom(i);
            if (atom.getRadicalCount() > 0) {
                if (foundRadical)
                    throw new IUPACNamer.UnsupportedError("Multiple radicals are not supported");
                foundRadical = true;
            }
            if (atom.isLinkNode())
                throw new IUPACNamer.UnsupportedError("Link nodes are not supported");
        }
    }

    static Part[] analyseForUnitTesting(Molecule m) {
        // Uses default options rather than IUPAC ones, so results can differ from getNumbering.
        State.setStateWithOptions(new S2NOptions());
        return analyse(m);
    }

    static Part[] analyse(Molecule m) {
    	State state = State.getState();
    	// Stores the molecule in shared state; isAllRelativeStereo and SubmoleculeBuilder read it
    	// back.
    	state.globalMolecule = m;
    	state.topologyAnalyser = new TopologyAnalyser(m);
        return state.topologyAnalyser.analyse();
    }

    /**
     * Order matters: "methanoic acid" is replaced before "methanoate", and "methanal" last among
     * the methane forms, so longer stems are not broken by shorter matches.
     */
    static String rewrite(String name) {
        name = StringUtil.replaceAll(name, "methanoic acid", "formic acid");
        name = StringUtil.replaceAll(name, "ethanoic acid", "acetic acid");
        name = StringUtil.replaceAll(name, "methanoate", "formate");
        name = StringUtil.replaceAll(name, "ethanoate", "acetate");
        name = StringUtil.replaceAll(name, "methanamid", "formamid");
        name = StringUtil.replaceAll(name, "ethanamid", "acetamid");
        name = StringUtil.replaceAll(name, "methanenitrile", "formonitrile");
        name = StringUtil.replaceAll(name, "ethanenitrile", "acetonitrile");
        name = StringUtil.replaceAll(name, "methanehydrazid", "formohydrazid");
        name = StringUtil.replaceAll(name, "ethanehydrazid", "acetohydrazid");
        name = StringUtil.replaceAll(name, "methanal", "formaldehyde");
        name = StringUtil.replaceAll(name, "ethanal", "acetaldehyde");
        name = StringUtil.replaceAll(name, "phenylcarbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "benzenecarbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "benzene-1-carbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "benzen-1-ol", "phenol");
        name = StringUtil.replaceAll(name, "benzenol", "phenol");
        name = StringUtil.replaceAll(name, "-1,4-oxazine", "-oxazine");
        if (State.getOptions().traditionalGroups)
            name = rewriteTraditional(name);
        // A retained full name replaces the whole result after the substring rewrites.
        String translation = RetainedFullName.get(name);
        if (translation != null)
            return translation;
        return name;
    }


    static String rewriteTraditional(String name) {
        name = StringUtil.replaceAll(name, "benzene-1,2-dicarboxylate", "phthalate");
        return name;
    }

    /**
     * Returns a numbering for the atoms of the whole molecule.
     * @see #getNumbering(Molecule, boolean)
     * @param m The molecule to number
     * @return the numbering array, or null if some part of the molecule could not be numbered
     */    
    public static int[] getNumbering(Molecule m) {
    	return getNumbering(m, false);
    }

    /**
     * <p>Returns a numbering for the atoms of the whole molecule, taken from the best
     * numbering of each analysed part and its substituents.
     * </p> 
	 * <p>See {@link #numberMolecule(Molecule,boolean)} for an alternative.</p>
	 *
	 * @param m The molecule to number
	 * @param onlyFused if true, all parts are checked to be fused ring systems or
	 * benzo-heterocycles
	 * @return the numbering array, or null if the requirements are not satisfied or
	 * some part could not be numbered
     */
    public static int[] getNumbering(Molecule m, boolean onlyFused) {
        // A null license environment is passed, unlike the empty string used by the naming paths.
        IUPACNamer.checkLicense(null);
        
        State.setStateWithOptions(S2NOptions.IUPAC());
        State.getState().numberingOnly = true;
        State.getState().foreignCall = true;

        Part[] parts = analyse(m);
        if (onlyFused) {
            for (Part part : parts)
                if (!(part instanceof GeneralFusedRingSystem || part instanceof BenzoHeterocycle))
                    return null;
        }
        
        // Atoms never reached by any part keep number 0.
        int[] res = new int[m.getAtomCount()];
        int i = parts.length;
        while (--i >= 0)
            if (!setAtomNumbering(parts[i], res))
                return null;
        
        return res;
    }

    private static boolean setAtomNumbering(Part anyPart, int[] globalNumbering) {
    	if (!(anyPart instanceof SimplePart))
    		return false;
    	SimplePart part = (SimplePart) anyPart;
    	
        // Element [0][1] of the result is used as the atom numbering, indexed like the part's
        // atoms.
        int[][][] numberings = part.bestNumberings(true);
        if (numberings == null || numberings.length == 0)
            return false;
        
        int[] numbering = numberings[0][1];
        int i = part.getAtomCount();
        while (--i >= 0) {
            MolAtom atom = part.getAtom(i);
            globalNumbering[SubmoleculeBuilder.indexOf(atom)] = numbering[i];
        }

        // Substituent failures are ignored; only the main part's result decides success.
        if (part.modifiers.substituents != null) {
            // substituents that cannot be numbered are skipped
            for (Substituent substituent : part.modifiers.substituents)
                setAtomNumbering(substituent.part, globalNumbering);
        }
        return true;
    }

    /**
     * Writes the locants computed by {@link #getNumbering(Molecule)} back to the atoms of the molecule.
     * @param m the molecule
     * @param asAlias whether to write the locant as an alias, otherwise it is written as an extra label
     * @return true if successful
     */
    public static boolean numberMolecule(Molecule m, boolean asAlias) {
        // Array index equals atom index in m, so locants are written to the matching atoms.
        int numbering[] = getNumbering(m);
        if (numbering == null)
            return false;
        
        int i = numbering.length;
        while (--i >= 0) {
            String locant = Util.locant(numbering[i]);
            MolAtom atom = m.getAtom(i);
            if (asAlias)
                atom.setAliasstr(locant);
            else
                atom.setExtraLabel(locant);
        }
        return true;
    }

    /** The first R or S descriptor of a name: (2R, ,3S) or (R). */
    private static final Pattern FIRST_RS = Pattern.compile("[(,][0-9]*[a-z]?([RS])[,)]");

    private static final Logger logger = LoggingUtil.getLogger(NamingCentral.class);

}
