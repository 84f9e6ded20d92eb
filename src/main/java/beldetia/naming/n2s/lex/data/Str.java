/*
 * Builds a chemical structure from a parsed name part, together with its substituents, suffixes
 * and modifiers. getParentMol asks the subclass for the bare skeleton and records how many atoms
 * and bonds it has. getMol then runs generate once. generate applies modifiers in three phases and
 * connects suffixes, then substituents, then parks stereo data. Locant labels live as
 * comma-separated alias strings on atoms and are indexed lazily in a locant map, which is rebuilt
 * whenever it is nulled. The radical atom and bond order are stored as molecule properties, and a
 * parent reads them when it bonds this part in.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.BondSuffix;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.HydrazideSuffix;
import beldetia.naming.n2s.parse.Modifier;
import beldetia.naming.n2s.parse.Radical;
import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Molecules or fragments, can have substituents and suffixes, can be modified,
 * must have structure.
 *
 */
abstract public class Str extends Token {
	
	/** Property marking a molecule already returned by getCompleteStructure */
	private static final String GET_COMPLETE_STRUCTURE = "getCompleteStructure";
	/**
	 * Molecule property keys under which setRadical records the atom a parent should bond to and
	 * the bond order. clearAll removes both.
	 */
	private static final String RADICAL_ATOM = "radicalAtom";
	private static final String RADICAL_BOND = "radicalBond";

	/**
	 * Modifiers collected while parsing, including hydro ones. generate applies them in phases 0,
	 * 1 and 2 and then fails if any are still unapplied.
	 */
	private Modifier.Set<Str> modifiers = new Modifier.Set<Str>();
	
	public void add(Modifier<Str> mod) {
		modifiers.add(mod);
	}
	
	/**
	 * Child parts in name order. The list is null until the first addSubstituent, so
	 * hasSubstituents and substituentCount treat null as empty. Each added child's parent field
	 * points back here.
	 */
	public List<Str> substituents = null;

	public boolean hasSubstituents() {
		return substituents != null;
	}

	/**
	 * Where this part attaches in its parent. addLocantsBefore also parks locants here when
	 * nothing else takes them. getConnectionPoints may consume it for a suffix.
	 */
	public LocantList locantInParent = null;
	/**
	 * Stereodescriptors of this part. The first list passed to addStereo is kept, and later lists
	 * are merged into it.
	 */
	public LocantList _stereos;
	/**
	 * Set only when every locant of a list is a numbered Greek one; handleAlphaBeta reads it after
	 * generation.
	 */
	private LocantList numGreekLocants;
	/**
	 * Set through setMultiple. fixNoLocSubstituentToEster leaves a candidate alone when this is
	 * above 1.
	 */
	private int multiple;
	
	public Str(){
	}

	public Str(String name){
		super(name);
	}

	public void setMultiple(int d) {
		multiple = d;
	}

	final public void addSubstituent(Str s) {
		addSubstituent(null,s);
	}

	final public void addSubstituent(Locant l,Str s){
		addSubstituent(l, s, false);
	}

	/**
	 * An unlocated hydrazide on an acid becomes a HydrazideSuffix instead of a child. With order
	 * true the child is put first rather than appended.
	 */
	public void addSubstituent(Locant l, Str s,boolean order){
		if(s.is("hydrazide") && isAcid() && l == null){
			addSuffix(new HydrazideSuffix(s, null, s.multiplicity));
			return;
		}
		if(substituents == null) {
			substituents = new ArrayList<Str>();
		}else
		//an oxy, sulfanyl or thio bridge with a single substituent passes new substituents on to it
		if((is("oxy") || (is("sulfan") && hasSuffixName("yl")) || is("thio") )
			&& substituents.size() == 1 && hasStandardValence()){
			substituents.get(0).addSubstituent(l, s);
			return;
		}
		if(l != null){
			// A given locant replaces the child's locantInParent with a one-element list. A null
			// locant leaves the child's existing value untouched.
			s.locantInParent = LocantList.simpleList(l);
		}
		if(order){
			substituents.add(0,s);
		}else{
			substituents.add(s);
		}
		s.parent = this;
	}

	public void removeSubstituent(Str sub){
		substituents.remove(sub);
	}

	public void removeSubstituent(int index) {
		substituents.remove(index);
	}

	public int substituentCount() {
		if(substituents == null) return 0;
		return substituents.size();
	}

	boolean hasLocant(){
		return locantInParent != null;
	}

	public void setLocantInParent(LocantList l){
		// Refuses to overwrite a list that already holds a locant. A null or locant-free previous
		// value may be replaced.
		if(locantInParent != null && locantInParent.hasLocant()){
			throw new RuntimeException("Setting locantInParent twice");
		}
		locantInParent = l;
	}

	/**
	 * Unlike the LocantList overload, this one replaces without any check; null clears the value.
	 */
	public void setLocantInParent(Locant l) {
		if(l == null) {
			locantInParent = null;
		} else {
			locantInParent = LocantList.simpleList(l);
		}
	}
	/**
	 * Type predicates that subclasses override; the base class reports false for each of them.
	 */
	public boolean isCyclic(){
		return false;
	}
	
	public boolean isMonoAtomic(){
		return false;
	}
	
	public boolean isElement(){
		return false;
	}
	
	public boolean isComplexMetal() {
		if(is("vanadyl")) return true;
		return false;
	}

	/**
	 * True for an onate or onato suffix, or for the acetylacetone, acetylacetonate and
	 * acetylacetonato names themselves.
	 */
	public boolean hasComplex() {
		if(hasSuffixName("onate")) return true;
		if(hasSuffixName("onato")) return true;
		if(is("acetylacetonate")) return true;
		if(is("acetylacetonato")) return true;
		if(is("acetylacetone")) return true;
		return false;
	}
	
	public boolean isMarkush(){
		return false;
	}

	public final boolean isAcid(){
		return isAcid(false);
	}

	/**
	 * Name endings 'ate' and 'ite', or a suffix of type ACID, count in both modes. The loose mode
	 * also accepts ' acid' or 'ic ' at the end of the name or of any suffix name. Example: a name
	 * ending in 'ic ' is an acid only when strict is false.
	 */
	public boolean isAcid(boolean strict) {
		if(name.endsWith("ate") || name.endsWith("ite")) return true;
		if (!strict && (name.endsWith(" acid") || name.endsWith("ic "))) return true;
		if(suffixes != null){
			for(Suffix s: suffixes){
				if(s.getType() == Suffix.ACID) return true;
				if (!strict && (s.getName().endsWith(" acid")
					|| s.getName().endsWith("ic "))) return true;
			}
		}
		return false;
	}

	public boolean isAlcohol(){
		return getSuffix("ol") != null;
	}

	public boolean isAmine(){
		return is("amine") || getSuffix("amine") != null;
	}

	public boolean isYlene(){
		if(getName().endsWith("ylene")) return true;
		if(hasSuffixName("ylene")) return true;
		return false;
	}

	/**
	 * Only a part with exactly one suffix can be a salt. A salt or ide suffix next to any other
	 * suffix gives false.
	 */
	public boolean isSalt(){
		if(suffixes != null && suffixes.size() == 1){
			Suffix s = suffixes.get(0);
			if(s.is("salt") || s.is("ide")){
				return true;
			}
		}
		return false;
	}

	/**
	 * isSaltIde and hasSaltSuffix split the 'ide' suffix by class: a SaltEnding instance is a salt
	 * suffix, and any other ide suffix is a plain ide. Both return false without an ide suffix.
	 */
	public boolean isSaltIde() {
		Suffix ide = getSuffix("ide");
		if(ide == null) return false;
		if(ide instanceof SaltEnding) return false;
		return true;
	}

	public boolean hasSaltSuffix(){
		Suffix ide = getSuffix("ide");
		if(ide == null) return false;
		if(ide instanceof SaltEnding) return true;
		return false;
	}

	@Override
	final public boolean isEsterParent(){
		return isEsterParent(false);
	}

	public boolean isEsterParent(boolean strict) {
		if(isAcid(strict)) return true;
		return false;
	}

	public boolean isChain(){
		return false;
	}

	/**
	 * Only cyclic parts need a locant, and only when they carry a yl suffix, any child or any
	 * suffix.
	 */
	public boolean needsLocant(){
		if(isCyclic()){
			if(hasSuffixName("yl") || substituents != null || suffixes != null) return true;
		}
		return false;
	}

	public boolean firstAtomSubstituable(){
		return false;

	}

	public boolean nameEndsWith(String end){
		return name != null && name.endsWith(end);
	}

	/**
	 * Suffixes in order of addition, null until the first one. radical holds the last Radical
	 * suffix added, and removeSuffix clears it when that suffix is removed.
	 */
	public ArrayList<Suffix> suffixes = null;
	public Radical radical = null;

	public int suffixCount() {
		if(suffixes == null) return 0;
		return suffixes.size();
	}

	public Suffix getSuffix(int index){
		return suffixes.get(index);
	}

	public void addSuffix(Suffix suffix) {
		// The suffix registers itself as a modifier before any of the checks below can throw.
		suffix.addAsModifier(this);
		if(suffixes == null){
			suffixes = new ArrayList<Suffix>();
		}else if(is("phen")){
			Suffix ylene = getSuffix("ylene");
			if(ylene != null){
				suffixes.remove(ylene);
				if(ylene.hasLocant()){
					suffix.setLocant(ylene.getLocant().expandOMP(suffix.getMultiplicity()));
				}
			}
		}
		// An unlocated 'one' right after an unlocated 'ol' is refused with the message 'olone'.
		if(suffix.is("one") && !suffix.hasLocant() && !suffixes.isEmpty()){
			Suffix s = suffixes.get(suffixes.size() - 1);
			if(s.is("ol") && !s.hasLocant()){
				throw new RuntimeException("olone");
			}
		}
		if(suffix instanceof Radical){
			radical = (Radical)suffix;
		}
		// For 'meth' with no radical yet, a suffix that neither brings a radical nor is ylene
		// registers the first skeleton atom as locant '1', so later lookups of '1' find it.
		if(radical == null && is("meth")
			&& !suffix.includesRadical()
			&& !suffix.is("ylene")){
			getLocantMap().put("1", getParentMol().getAtom(0));
		}
		suffixes.add(suffix);
	}

	public void addSuffixes(List<Suffix> s) {
		if(s == null) {
			return;
		}
		for(Suffix x: s) {
			addSuffix(x);
		}
	}

	public boolean removeSuffixName(String name){
		Suffix s = getSuffix(name);
		if(s == null) return false;
		removeSuffix(s);
		return true;
	}
	
	public void removeSuffix(Suffix toRemove){
		suffixes.remove(toRemove);
		if(radical == toRemove){
			radical = null;
		}
	}

	/**
	 * Unlike removeSuffix, this also deletes the atoms the suffix generated, except those marked
	 * 'merged', which now carry the parent's bonds. It returns right after the removal, so the
	 * loop never advances over the changed list. The radical field is not cleared.
	 */
	public boolean remove(Suffix toRemove){
		for(Suffix s: suffixes){
			if(s != toRemove) continue;
			suffixes.remove(s);
			for(MolAtom a: toRemove.getGeneratedAtoms()){
				if(a.containsPropertyKey("merged")) continue;
				getMol().removeAtom(a);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the first suffix whose name matches by UtilLegacy.isName, or null when there are no
	 * suffixes.
	 */
	public Suffix getSuffix(String name){
		if(suffixes == null) return null;
		for(Suffix s: suffixes){
			if(UtilLegacy.isName(s.getName(), name)){
				return s;
			}
		}
		return null;
	}

	/**
	 * Checks in order: a radical on the first skeleton atom, a name ending in 'yl' (but not
	 * biphenyl) without suffixes, oxy or hydroxy, then a radical suffix. The first check builds
	 * the parent molecule if it does not exist yet.
	 */
	public boolean hasExplicitRadical(){
		if(getParentMol().getAtom(0).getRadical() > 0) return true;
		if(getName().endsWith("yl") && !is("biphenyl") && suffixCount() == 0) return true;
		if(is("oxy") || is("hydroxy")) return true;
		return radical != null;
	}

	public Str getSubstituent(String string) {
		if(substituents == null) return null;
		for(Str s: substituents){
			if(UtilLegacy.isName(s.getName(), string)){
				return s;
			}
		}
		return null;
	}

	public boolean hasSuffixName(String string) {
		// A name ending in 'yl' counts as carrying the yl suffix, except biphenyl. Callers
		// therefore need not tell the suffix form from the name form.
		if("yl".equals(string) && getName().endsWith("yl") && !is("biphenyl")) return true;
		return getSuffix(string) != null;
	}

	public void addHydro(Hydro hydro){
		modifiers.add(hydro);
	}

	public void addHydros(LocantList ll,Hydro hydro){
		hydro.setLocants(ll);
		addHydro(hydro);
	}

	public LocantList getStereos() {
		return _stereos;
	}

	/**
	 * The first list is stored by reference. Later lists are merged into it with tryAddLocant.
	 */
	public void addStereo(LocantList stereos){
		if(_stereos == null){
			_stereos = stereos;
		}else{
			_stereos.tryAddLocant(stereos);
		}
	}

	/**
	 * Offers the locants in this order: as an all-numbered-Greek list, to a suffix, then as
	 * locantsBefore when the part has default locants. Only hasDefaultLocants, which is false here
	 * and may be overridden, allows the last step. False means nothing took them.
	 */
	public boolean tryAddLocantsBefore(LocantList locants,boolean aminoFriendly){
		if(addNumGreekLocants(locants)) return true;
		if(useLocantsForSuffixes(locants, aminoFriendly)) return true;
		if(hasDefaultLocants()){
			locantsBefore = locants;
			return true;
		}
		return false;
	}
	
	boolean isCis() {
		return getStereos() != null && getStereos().hasCis();
	}

	boolean isTrans() {
		return getStereos() != null && getStereos().hasTrans();
	}


	/**
	 * Null when there are no stereodescriptors. Otherwise only the non-empty bond stereo numbers
	 * are returned.
	 */
	public List<StereoNumber> getBondStereos() {
		if(getStereos() == null) return null;
		List<StereoNumber> res = new ArrayList<StereoNumber>();
		for(Locant s: getStereos().getLocantsList()){
			if(s instanceof StereoNumber){
				StereoNumber sn = (StereoNumber)s;
				if(sn.isBondStereo() && !sn.isEmpty()){
					res.add(sn);
				}
			}
		}
		return res;
	}

	private boolean addNumGreekLocants(LocantList locants) {
		if(!locants.isAllNumGreek()) return false;
		numGreekLocants = locants;
		return true;
	}

	/**
	 * Suffixes are walked in order, and the first that accepts takes the list. A suffix that asks
	 * through wantsLocants takes the list as it is. Otherwise 'an…' suffixes are skipped, an ide
	 * ends the search, and with aminoFriendly so does a 'yl…' suffix. Example: a suffix of
	 * multiplicity 2 gets the list only if expandOMP yields two locants and both exist here. If
	 * one is missing, the search stops.
	 */
	protected boolean useLocantsForSuffixes(LocantList locants, boolean aminoFriendly) {
		if(suffixes == null) return false;
		for(Suffix s: suffixes){
			if(!s.getLocant().hasLocant() && s.wantsLocants(this, locants)){
				s.setLocant(locants);
				return true;
			}
			if (s.getName().startsWith("an")) {
				continue;
			}
			if (s.is("ide")) {
				return false;
			}
			if (aminoFriendly && s.getName().startsWith("yl")) {
				return false;
			}
			if(s.hasLocant()) continue;
			LocantList ll = locants.expandOMP(s.getMultiplicity());
			if(s.getMultiplicity() != ll.size()) continue;
			if(!hasLocants(ll)) return false;
			s.setLocant(ll,this);
			return true;
		}
		return false;
	}

	public boolean addLocantsBefore(LocantList locants){
		return addLocantsBefore(locants,true);
	}

	/**
	 * 'androst' accepts any locants without storing them. Otherwise this part tries first, then a
	 * single child tries recursively down a chain of single children. Last, the locants become
	 * locantInParent unless that is already set.
	 */
	private boolean addLocantsBefore(LocantList locants,boolean recursion){
		if(is("androst")) return true;
		if(tryAddLocantsBefore(locants,false)) return true;
		if(substituents != null && substituents.size() == 1 && recursion){
			if(substituents.get(0).addLocantsBefore(locants, true)) return true;
		}
		if(locantInParent != null) {
			return false;
		}else{
			locantInParent = locants;
		}
		return true;
	}
	
	/**
	 * Locants written before the name. The list starts empty. generate may null it after moving a
	 * single locant to the radical, and setRadical reads a radical position from it.
	 */
	public LocantList locantsBefore = new LocantList();
	
	public void setLocantBefore(Locant l){
		locantsBefore.tryAddLocant(l);
	}
	
	public LocantList getLocantsBefore(){
		if(locantsBefore != null && locantsBefore.hasLocant()){
			return locantsBefore;
		}
		return locantInParent;
	}

	@Override
	public String getValue(){
		return "";
	}

	public boolean acceptsAne(){
		if(isCyclic()) return true;
		return false;
	}

	public boolean hasLocants(LocantList locants){
		// A null list or the Pers list is accepted without any atom lookup.
		if(locants == null || locants == SimpleLocant.Pers) return true;
		for(Locant l: locants.getLocantsList()){
			if(!hasLocant(l)) return false;
		}
		return true;
	}
	
	public boolean hasDefaultLocants(){
		return false;
	}

	/**
	 * Only the first locant of each suffix is checked: a NonStdValenceLocant there means a
	 * non-standard valence.
	 */
	boolean hasStandardValence(){
		if(suffixes == null) return true;
		for(Suffix s: suffixes){
			LocantList l = s.getLocant();
			if(l.hasLocant()){
				if(l.getLocant(0) instanceof NonStdValenceLocant){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The part was written apart from its parent. Connection lookup then prefers an ester oxygen,
	 * and default placement skips the part.
	 */
	public boolean spaceSeparated = false;
	public boolean isSpaceSeparated(){
		return spaceSeparated;
	}

	public void setSpaceSeparated(boolean spaceSeparated) {
		this.spaceSeparated = spaceSeparated;
	}

	/**
	 * Lets getEsterificationWithLocant search one bond further and keep an atom that has no ester
	 * label.
	 */
	public boolean mustBeEster = false;
	
	/**
	 * Passed on as the mono flag of getConnectionPoint, which then offers a single ester point
	 * instead of a pair.
	 */
	public boolean explicitSingle = false;

	public boolean isExplicitSingle() {
		return explicitSingle;
	}

	public void setExplicitSingle(boolean explicitSingle) {
		this.explicitSingle = explicitSingle;
	}
	
	public boolean isRoot = false;

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}
	/**
	 * How many copies of this part the name calls for. getConnectionCount adds it up for each
	 * child.
	 */
	public int multiplicity = 1;
	
	/**
	 * Field names of data Sgroups. applyStereo only parks descriptors in these groups;
	 * handleDelayedActions resolves or checks them once the whole structure exists.
	 */
	private static final String STEREO_CANDIDATE = "stereo_candidate";
	private static final String STEREO_DELAYED = "stereo_delayed";
	private static final String STEREO_BOND_CANDIDATE = "stereo_bond_candidate";
	private static final String STEREO_BOND_SINGLE_CANDIDATE = "stereo_bond_single_candidate";

	/**
	 * Working molecule. getParentMol sets it to the bare skeleton, and generate then grows it in
	 * place. Null means nothing is built yet.
	 */
	private Molecule _mol;

	public static MolAtom getRadical(Molecule m) {
		return (MolAtom)m.properties().getObject(RADICAL_ATOM);
	}

	/**
	 * Substituents and suffixes are deep-copied, and the copies point to the new parent. The copy
	 * keeps no molecule of this one; it builds its own.
	 */
	@Override
	public Str clone(){
		Str res = (Str)super.clone();
		// Resetting the build state makes the copy build a molecule of its own on its next getMol
		// call.
		res._mol = null;
		res._locantMap = null;
		res.generated = false;
		res.generating = false;
		if(substituents != null){
			res.substituents = new ArrayList<Str>(substituents.size());
			for(Str s: substituents){
				Str cloned = s.clone();
				cloned.parent = res;
				res.substituents.add(cloned);
			}
		}
		if(suffixes != null){
			res.suffixes = new ArrayList<Suffix>(suffixes.size());
			for(Suffix s: suffixes){
				res.suffixes.add(s.clone());
			}
		}
		modifiers = modifiers.clone();
		if(locantsBefore != null){
			res.locantsBefore = locantsBefore.clone();
		}
		return res;
	}
	
	final public Str cloneMe() {
		return clone();
	}

	public Molecule getCompleteStructure() {
		// A molecule already handed out is marked, so a second call drops it and rebuilds.
		// generating must be reset as well, or getMol would skip generate and return a bare
		// skeleton.
		if(_mol != null && Util.getProperty(_mol,GET_COMPLETE_STRUCTURE) != null) {
			_mol = null;
			_locantMap = null;
			generated = false;
			generating = false;
		}
		checkState(getMol());

		// setRadical must run after getMol, because it reads labels and atoms of the generated
		// molecule and stores the radical on it.
		setRadical();
		checkState(_mol);
		_mol.setProperty(GET_COMPLETE_STRUCTURE, "called");
		return _mol;
	}

	private void checkState(Molecule mol) {
		// Runs doCheckState only when assertions are enabled; doCheckState itself reports true.
		assert(doCheckState(mol));
	}

	private boolean doCheckState(Molecule mol) {
		return true;
	}

	public Molecule getCompleteStructureClear() {
		// Finishes a top-level structure. It adds an optional attachment point, applies 'b' Greek
		// inversions, resolves parked stereo data and checks that all locants were used. It then
		// sets the absolute stereo flag, refuses a partly aromatic result, strips working labels,
		// and cleans coordinates when there are any.
		Molecule res = getCompleteStructure();
		// With R-group attachments on, a substituent name gets an attachment point at its free
		// valence, appended last.
		MolAtom free = getRadical(res);
		if(N2S.getOptions().useRGroupAttachments && free != null && hasExplicitRadical()){
			MolAtom attachment = new MolAtom(138);
			res.add(attachment);
			// The bond uses the recorded radical bond order, at least 1.
			res.add(new MolBond(free, attachment, Math.max(1, getRadicalBond())));
		}

		handleAlphaBeta();
		res = handleDelayedActions(res);
		checkToplevel();
		// One atom whose chirality value is neither 0 nor 3 is enough to mark the whole molecule
		// as absolute stereo.
		int i = res.getAtomCount();
		while(--i >= 0){
			int chirality = res.getChirality(i);
			if(chirality != 0 && chirality != 3){
				res.setAbsStereo(true);
				break;
			}
		}
		Molecule dearomatized = Dearomatizer.removePartialAromatization(res);
		if(dearomatized == null) throw new RuntimeException("Partially aromatic: " + res.toFormat("cxsmiles"));
		res = dearomatized;
		// clearAll has to come after the stereo steps, because the data groups and aliases it
		// strips are what those steps read.
		clearAll(res);
		if(res.getDim() > 0){
			Cleaner.clean(res, res.getDim(), null);
		}
		checkState(res);
		return res;
	}

	/**
	 * A top-level structure must have used up every locant. A leftover locantInParent or
	 * locantsBefore means a locant matched nothing.
	 */
	public void checkToplevel() {
		if(locantInParent != null && locantInParent.hasLocant()) {
			throw new RuntimeException("locantInParent in toplevel structure: " + locantInParent.toString() + " - " + this);
		}
		if(locantsBefore != null && locantsBefore.hasLocant()) {
			throw new RuntimeException("locantsBefore in toplevel structure: " + locantsBefore.toString() + " - " + this);
		}
	}

	/**
	 * A delayed descriptor is tried as given and, for 32 or 64, again as 8 or 16. A bond candidate
	 * sets E/Z at once. When a pass has both successes and failures, the whole pass repeats on the
	 * changed molecule. Each success ungroups its group, so every repeat sees fewer groups and the
	 * recursion ends.
	 */
	private Molecule handleDelayedActions(Molecule m) {
		boolean hadSuccess = false;
		boolean hadFailure = false;
		// 0 means no failed candidate seen yet. A positive value is the one chirality that all
		// failed candidates share. -1 marks a successful candidate or a conflict. Example: two
		// failed candidates of 16 leave 16, while one of 8 and one of 16 leave -1.
		int chiralitySomewhere = 0;
		for(Sgroup sg: m.getSgroupArray()){
			if(sg instanceof DataSgroup){
				DataSgroup data = (DataSgroup)sg;
				String key = data.getFieldName();
				if(key.equals(STEREO_DELAYED)){
					MolAtom a = data.getAtom(0);
					int chirality = Integer.parseInt(data.getData());
					boolean success = StereoNumber.setChirality(m, a, chirality);
					if(!success && uppercaseStereo(chirality) != -1){
						success = StereoNumber.setChirality(m, a, uppercaseStereo(chirality));
					}
					if(success){
						m.ungroupSgroup(data);
					}
					hadSuccess |= success;
					hadFailure |= !success;
				}else if(key.equals(STEREO_CANDIDATE)){
					MolAtom a = data.getAtom(0);
					int chirality = Integer.parseInt(data.getData());
					if(StereoNumber.setChirality(m, a, chirality)){
						m.ungroupSgroup(data);
						chiralitySomewhere = -1;
					}else{
						if(chiralitySomewhere == 0){
							chiralitySomewhere = chirality;
						}else if(chiralitySomewhere != chirality){
							chiralitySomewhere = -1;
						}
						hadFailure = true;
					}
				}else if(key.equals(STEREO_BOND_CANDIDATE)){
					MolAtom a0 = data.getAtom(0);
					MolAtom a1 = data.getAtom(1);
					MolBond bond = a0.getBondTo(a1);
					int flag = Integer.parseInt(data.getData());
					Util.setEZ(bond, flag);
					m.ungroupSgroup(data);
					hadSuccess = true;
				}else if(key.equals(STEREO_BOND_SINGLE_CANDIDATE)){
					// A lone-atom bond descriptor only needs the finished molecule to have some
					// bond. Its group is not removed here; clearAll drops it later.
					if(m.getBondCount() == 0){
						throw new RuntimeException("Bond stereo without bond");
					}
				}
			}
		}
		if(hadSuccess && hadFailure){
			return handleDelayedActions(m);
		}
		// Only a value shared by all failed candidates is applied, to every atom still at
		// chirality 3.
		if(chiralitySomewhere > 0){
			for(MolAtom a: m.getAtomArray()){
				if(m.getChirality(m.indexOf(a)) == 3){
					StereoNumber.setChirality(m, a, chiralitySomewhere);
				}
			}
		}
		// Any failure left over is an error unless the stereochemistry ambiguity option allows it.
		if(hadFailure && !Ambiguity.stereochemistry.allow()){
			throw new RuntimeException("Ambiguous stereodescriptor");
		}
		return m;
	}

	/**
	 * Fallback values for a failed delayed descriptor: 32 maps to 8 and 64 to 16. Any other value
	 * gives -1, and no retry is made.
	 */
	private int uppercaseStereo(int chirality) {
		if(chirality == 32) return 8;
		if(chirality == 64) return 16;
		return -1;
	}

	public static void clearNumbering(Molecule res) {
		clearNumbering(res, false);
	}

	/**
	 * With full false only locant aliases are removed, except Markush aliases and a 'defHydro'
	 * mark. With full true the method also drops radicals not flagged explicitRadical, grafts
	 * 'addSub' fragments, removes extra labels, and keeps only the TEXTNOTES property.
	 */
	static void clearNumbering(Molecule res, boolean full) {
		int i = res.getAtomCount();
		// The count starts at the original atom count and goes down, so atoms fused on by addSub
		// are not visited in this pass.
		while(--i >= 0){
			MolAtom a = res.getAtom(i);
			if(full) if(a.getRadical() != 0 && !a.containsPropertyKey("explicitRadical")){
				a.setRadical(0);
			}
			if(full) {
				String addSub = (String)a.getProperty("addSub");
				// An 'addSub' CXSMILES fragment is attached only to an atom that still has an
				// implicit hydrogen. The fragment's first atom bonds to that atom.
				if(addSub != null && Util.getImplicitHcount(a) > 0) {
					Molecule m;
					try{
						m = Formats.importCxSmiles(addSub);
					}catch(MolFormatException e){
						throw new RuntimeException(e);
					}
					res.fuse(m);
					res.add(new MolBond(a, m.getAtom(0)));
				}
			}
			if(!MarkushStr.isMarkush(a.getAliasstr())){
				// In full mode even 'defHydro' is cleared. Otherwise an alias containing it is
				// reduced to just 'defHydro'.
				boolean defHydro = !full && a.getAliasstr() != null && a.getAliasstr().contains("defHydro");
				a.setAliasstr(defHydro ? "defHydro" : null);
			}
			if(full) a.setExtraLabel(null);
			if(full && a.propertyCount() > 0) {
				Object notes = a.getProperty("TEXTNOTES");
				a.clearProperties();
				if(notes != null) {
					a.putProperty("TEXTNOTES", notes);
				}
			}
		}
	}

	/**
	 * Besides a full clearNumbering, this removes the three working properties, clears bit 0x200
	 * on every bond, and ungroups every data Sgroup, including stereo groups that were never
	 * resolved.
	 */
	static void clearAll(Molecule res) {
		clearNumbering(res, true);
		res.properties().set(GET_COMPLETE_STRUCTURE, null);
		res.properties().set(RADICAL_ATOM, null);
		res.properties().set(RADICAL_BOND, null);
		for(MolBond b: res.getBondArray()){
			b.setFlags(b.getFlags() & (~0x200));
		}
		for(Sgroup g: res.getSgroupArray()){
			if(g instanceof DataSgroup){
				res.ungroupSgroup(g);
			}
		}
	}

	/**
	 * Stops at the first locant whose letter is neither 'a' nor 'b'. Every locant is assumed to be
	 * a SimpleLocant.
	 */
	private boolean handleAlphaBeta() {
		if(numGreekLocants == null) return false;
		for(Locant l: numGreekLocants.getLocantsList()) {
			if(!handleAlphaBeta((SimpleLocant)l)){
				return false;
			}
		}
		return true;
	}

	private boolean handleAlphaBeta(SimpleLocant l) {
		// 'a' leaves the centre as built. 'b' swaps chirality 8 and 16 on the atom of the same
		// number, and any other value stays as it is.
		if(l.greekLetter == 'a') {
			return true;
		}
		if(l.greekLetter == 'b') {
			MolAtom atom = getAtom(new SimpleLocant(l.getValue()));
			int a = getMol().indexOf(atom);
			int chirality = getMol().getChirality(a);
			if(chirality == 8) {
				getMol().setChirality(a, 16);
			}else if(chirality == 16) {
				getMol().setChirality(a, 8);
			}
			return true;
		}
		return false;
	}


	public void addSimpleBond(Molecule m,MolAtom connectionPoint,MolAtom radical, int bondType,boolean swapStereo){
		// Both atoms are prepared first. The incoming atom's radical then drops: value 2 becomes
		// 1, and anything else becomes 0.
		prepareToConnection(connectionPoint);
		prepareToConnection(radical);
		if(radical.getRadical() == 2){
			radical.setRadical(1);
		}else{
			radical.setRadical(0);
		}
		// For a wedge (bits 0x30) with swapStereo set, the ends are swapped so the bond starts at
		// the part's atom, for which the part chose the wedge.
		if((bondType & 0x30) != 0 && swapStereo){
			MolAtom swap = radical;
			radical = connectionPoint;
			connectionPoint = swap;
		}
		m.add(new MolBond(connectionPoint, radical, bondType));
	}

	/**
	 * Only a plain single bond to a ring atom of a cis or trans part gets a wedge, and only with
	 * exactly two connections; an existing wedge counts as one. It copies the last wedge or uses
	 * the default, and inverts it for trans. Example: trans with an existing 0x10 wedge and one
	 * connection returns 1 | 0x20.
	 */
	private int addUpDown(MolAtom a,int bondType){
		if(bondType != 1) return bondType;
		if(!isCis() && !isTrans()) return 1;
		if(!Util.isRingAtom(a)) return 1;
		int stereo = getCurrentStereoLigand(getMol());
		int numLigands = getConnectionCount();
		if(stereo != 0 && numLigands == 1) {
			numLigands = 2;
		}
		if(numLigands != 2) return 1;
		if(stereo == 0){
			 //default wedge when no other wedge is present
			stereo = 0x10 | 0x200;
		}
		if(isTrans()){
			stereo = invertUpDown(stereo);
		}
		return 1 | stereo;
	}


	/**
	 * Swaps the wedge direction flag, keeping the 0x200 flag.
	 */
	private static int invertUpDown(int stereo){
		if((stereo & 0x10) != 0){
			return 0x20 | (stereo & 0x200);
		}
		return 0x10 | (stereo & 0x200);
	}


	/**
	 * Returns the wedge flags of the last wedged bond in the molecule,
	 * or 0 if there is none.
	 */
	private int getCurrentStereoLigand(Molecule m){
		// A molecule without coordinates is first cleaned to 2D, which adds coordinates to it as a
		// side effect.
		if(m.getDim() == 0){
			Cleaner.clean(m, 2, null);
		}
		int i = m.getBondCount();
		while(--i >= 0){
			MolBond b = m.getBond(i);
			int stereo = b.getFlags() & 0x30;
			if(stereo != 0){
				// Stereo group type 2 on either end of the wedge adds 0x200 to the returned flags.
				if((b.getAtom1().getStereoGroupType() == 2
						|| b.getAtom2().getStereoGroupType() == 2)){
					stereo |= 0x200;
				}
				return stereo;
			}
		}
		return 0;
	}

	/**
	 * The addition loses its locant aliases before the fuse, so a later rebuild of the locant map
	 * does not pick up its labels.
	 */
	public static void fuseCleared(Molecule m, Molecule addition){
		clearNumbering(addition);
		fuse(m, addition);
	}

	/**
	 * Whichever side lacks coordinates is cleaned to the other's dimension first. Two molecules
	 * that both lack coordinates are fused as they are.
	 */
	static void fuse(Molecule m, Molecule addition) {
		if(m.getDim() == 0 && addition.getDim() > 0){
			Cleaner.clean(m, addition.getDim(), null);
		}else if(addition.getDim() == 0 && m.getDim() > 0){
			Cleaner.clean(addition, m.getDim(), null);
		}
		m.fuse(addition);
	}

	@Override
	public void display(String prefix, StringBuilder res) {
		res.append(prefix);
		if(spaceSeparated) res.append("' '");
		if(locantInParent != null){
			res.append(locantInParent).append('-');
		}
		res.append(this);
		if(suffixes != null){
			for(Suffix s: suffixes){
				res.append(' ').append(s);
			}
		}
		String subPrefix = prefix + "  ";
		if(getStereos() != null){
			res.append('\n').append(subPrefix).append(getStereos());
		}
		List<Hydro> hydros = getHydros();
		if(hydros != null){
			res.append('\n').append(subPrefix).append(hydros);
		}
		if(substituents != null){
			for(Str sub: substituents){
				res.append('\n');
				if(sub == null){
					res.append(subPrefix + "[null]");
					continue;
				}
				sub.display(subPrefix, res);
			}
		}
	}

	/**
	 * A 'defEster' label wins over 'ester'. Null when neither label is present.
	 */
	public MolAtom getEsterificationPoint() {
		MolAtom a = getLocantMap().get("defEster");
		if(a != null) {
			return a;
		}
		a = getLocantMap().get("ester");
		if(a != null) {
			return a;
		}
		return null;
	}

	/**
	 * Scans the current working molecule, since getParentMol returns it as is once it is built.
	 * Only the exact 'ester' keyword counts here, not 'defEster'.
	 */
	public MolAtom[] getParentEsterificationPoints() {
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();

		for(MolAtom a: getParentMol().getAtomArray()) {
			if(hasKeyword(a, "ester")) {
				res.add(a);
			}
		}
		return res.toArray(new MolAtom[res.size()]);
	}

	/**
	 * When the first scan finds nothing, it scans getMol, which runs generate first if generation
	 * has not started.
	 */
	public MolAtom[] getAllEsterificationPoints() {
		MolAtom[] r = getParentEsterificationPoints();
		if(r.length > 0){
			return r;
		}
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();

		for(MolAtom a: getMol().getAtomArray()) {
			if(hasKeyword(a, "ester")) {
				res.add(a);
			}
		}
		return res.toArray(new MolAtom[res.size()]);
	}

	/**
	 * For oxygen, ester points win when there are any. Otherwise it collects atoms of the element
	 * with one hydrogen or a -1 charge.
	 */
	public MolAtom[] getAllChalcogens(int atno) {
		if(atno == 8){
			MolAtom[] r = getAllEsterificationPoints();
			if(r.length > 0) return r;
		}
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a: getMol().getAtomArray()) {
			if(isOH(a, atno)) {
				res.add(a);
			}
		}
		return res.toArray(new MolAtom[res.size()]);
	}

	/**
	 * Relabels the atom as ESTERIFIED, so it is not offered again while merge, connect and
	 * canSubstitute can still see it was an ester site.
	 */
	public void removeEsterificationPoint(MolAtom a) {
		replaceKeyword(a, "ester", "ESTERIFIED");
		replaceKeyword(a, "defEster", "ESTERIFIED");
	}

	/* General handling of Str structures */
	
	/**
	 * Gets the atom count of the generated molecule
	 * if known, zero otherwise.
	 */
	public int getAtomCountIfKnown() {
		if(_mol == null) return 0;
		return _mol.getAtomCount();
	}

	/**
	 * generating is set before generate runs, so a nested getMol during generation returns the
	 * partial molecule instead of generating again.
	 */
	private boolean generating = false;
	private boolean generated = false;
	/**
	 * Atom and bond counts of the skeleton when it was created. parentAtoms and parentBonds take
	 * that many leading entries of the current arrays.
	 */
	private int numParentAtoms;
	private int numParentBonds;
	/**
	 * Set by connect(Str) when no connection point was found. generate then places such parts by
	 * default or fails.
	 */
	private boolean dangling;
	/**
	 * Atom property holding the locant through which getAllAtoms found the atom. checkLocant and
	 * the strict default point read it.
	 */
	private static final String SAVED_LOCANT = "locant";

	/**
	 * Bond type telling addBond to do nothing. It is used after the part's atom has been merged in
	 * instead.
	 */
	static public final int NO_BOND = -1;
	final static String MERGE_WITH_O = "mergeWithO";
	final public static String MERGE_WITH_N = "mergeWithN";

	public int getNumParentAtoms(){
		return numParentAtoms;
	}

	public boolean isDangling(){
		return dangling;
	}

	/**
	 * Makes sure the skeleton exists, then runs generate only on the first call.
	 */
	protected Molecule getMol(){
		getParentMol();
		checkState(_mol);
		if(!generating){
			generating = true;
			generate();
			generated = true;
		}
		checkState(_mol);
		return _mol;
	}

	public Molecule getMolPublic() {
		return getMol();
	}

	/**
	 * Clears the molecule, but clears the locant map only when it holds entries.
	 */
	public void resetMol(){
		_mol = null;
		if(_locantMap != null && _locantMap.size() > 0){
			_locantMap = null;
		}
	}

	protected void setMol(Molecule mol){
		_mol = mol;
	}

	private HashMap<String, MolAtom> _locantMap;

	public Molecule getParentMol() {
		return getParentMol(false);
	}

	/**
	 * Returns the current molecule, built or not. With forceNew a fresh skeleton replaces it and
	 * the locant map is dropped. Each new skeleton resets the recorded atom and bond counts.
	 */
	public Molecule getParentMol(boolean forceNew) {
		if(_mol != null && !forceNew){
			return _mol;
		}
		if(forceNew){
			_locantMap = null;
		}
		_mol = createParentMolecule();
	    numParentAtoms = _mol.getAtomCount();
	    numParentBonds = _mol.getBondCount();
	    return _mol;
	}

	abstract public Molecule createParentMolecule();

	/**
	 * A view of the first numParentAtoms atoms of the current atom array, taken fresh on every
	 * call.
	 */
	public Iterable<MolAtom> parentAtoms(){
		return Arrays.asList(getParentMol().getAtomArray()).subList(0, numParentAtoms);
	}

	public Iterable<MolBond> parentBonds(){
		return Arrays.asList(getParentMol().getBondArray()).subList(0, numParentBonds);
	}

	public void generate() {
		// Called from getMol, this getMol returns at once because generating is already set; it
		// only ensures the skeleton exists.
		checkState(getMol());

		// A single locant before the name, with an unlocated radical suffix, becomes the radical's
		// position. It is then taken out of locantsBefore so it is not read again.
		if(locantsBefore != null && locantsBefore.size() == 1 && radical != null && !radical.hasLocant()){
			radical.setLocant(locantsBefore);
			locantsBefore = null;
		}
		// The order matters: phase 0 modifiers and unlocated hydro on the bare skeleton, then
		// suffixes, phase 1, substituents, phase 2, and stereo data last.
		modifiers.applyAll(this, 0);
		handleRemainingHydro();
		checkState(_mol);

		if(suffixes != null){
			Iterator<Suffix> it = suffixes.iterator();
			while(it.hasNext()){
				Suffix suffix = it.next();
				// A suffix whose connect returns true is finished and removed from the list. The
				// other suffixes stay.
				if(suffix.connect(this)){
					it.remove();
				}
			}
		}
		checkState(_mol);
		modifiers.applyAll(this, 1);
		checkState(_mol);
		if(substituents != null){
			// First two unlocated children may be paired onto loc1/loc2. Then a lone unlocated
			// child of an ester parent takes the ester oxygen, and all children connect. After
			// that, children left dangling are spread over free positions.
			addDefaultConnectionPointPair(substituents);
			fixNoLocSubstituentToEster(false);
			for(Str s: substituents){
				s.connectToParent(this);
			}
			fixNoLocSubstituentToEster(true);
			addDefaultConnectionPoints(substituents, false);
			boolean stillDangling = false;
			for(Str s: substituents){
				if(s.dangling){
					// Without missingLocant ambiguity, the first dangling child is an error.
					// Otherwise a second placement pass is allowed to be ambiguous.
					if(!Ambiguity.missingLocant.allow()) throw new RuntimeException("Could not connect to " + this);
					stillDangling = true;
				}
			}
			if(stillDangling){
				addDefaultConnectionPoints(substituents, true);
				for(Str s: substituents){
					if(s.dangling){
						throw new RuntimeException("Could not connect to " + this);
					}
				}
			}
		}
		checkState(_mol);
		modifiers.applyAll(this, 2);
		checkState(_mol);
		applyStereo();
		// Locants that apply themselves to this part are removed from the list, so connect, which
		// applies the rest to the parent, does not see them again.
		if(locantInParent != null){
			Iterator<Locant> it = locantInParent.getLocantsList().iterator();
			while(it.hasNext()){
				Locant l = it.next();
				if(l.applyToParent(this)){
					it.remove();
				}
			}
		}
		// Every modifier must have been applied by some phase; a leftover one is an error.
		if(modifiers.getUnapplied().size() > 0) {
			throw new RuntimeException("Unapplied modifier:" + modifiers.getUnapplied());
		}
	}

	/**
	 * Nothing is set yet: each descriptor is stored as a data group to be resolved on the full
	 * structure. Bond descriptors go on their bond, or on a lone atom when there is none. endo/exo
	 * are refused unless allowed, and D/L act at once on all centres. A located descriptor is
	 * parked on its atom. An unlocated one without a unique atom is parked on every skeleton atom
	 * as a candidate.
	 */
	private void applyStereo() {
		if(getStereos() == null) return;
		for(Locant stereoLocant: getStereos().getLocantsList()){
			StereoNumber stereo = (StereoNumber)stereoLocant;
			if(stereo.isBondStereo()){
				MolBond bond = getBond(stereo);
				if(bond == null) {
					if(getMol().getAtomCount() == 1) {
						attachData(getMol(), getMol().getAtom(0), STEREO_BOND_SINGLE_CANDIDATE, stereo.getStereoData());
					}
					continue;
				}
				attachData(getMol(), bond, STEREO_BOND_CANDIDATE, stereo.getStereoFlag());
			}else if(stereo.getStereoData() == StereoNumber.ENDO
						|| stereo.getStereoData() == StereoNumber.EXO){
				if(!Ambiguity.stereochemistry.allow()) {
					throw new RuntimeException("Unsupported endo/exo stereo-descriptor");
				}
				continue;
			}else if(stereo.isDLconfiguration()){
				changeStereo(_mol, stereo.getStereoData());
				continue;
			}else if(stereo.getStereoData() == StereoNumber.IGNORE){
				continue;
			}
			MolAtom a = getAtom(stereo);
			// The sentinel means the unlocated candidates are not equivalent. The descriptor is
			// dropped if allowed, otherwise it is an error.
			if(a == ambiguous){
				if(Ambiguity.stereochemistry.allow()){
					continue;
				}
				throw new RuntimeException("Ambiguous chiral stereo-descriptor");
			}
			if(a == null){
				for(MolAtom candidate: parentAtoms()){
					attachData(getParentMol(), candidate, STEREO_CANDIDATE, stereo.getChirality());
				}
				continue;
			}else{
				attachData(getParentMol(),a, STEREO_DELAYED, stereo.getChirality());
			}
		}
	}

	/**
	 * Acts on every atom whose chirality has a bit of 0x18. DL puts them all in stereo group type
	 * 3, number 1. A configuration other than getDefaultStereo reverses them. No such atom is an
	 * error.
	 */
	private void changeStereo(Molecule mol, int configuration) {
		int defaultStereo = getDefaultStereo();
		boolean hasChiral = false;
		for(int i = 0;i < mol.getAtomCount();i++){
			int chirality = mol.getChirality(i);
			if((chirality & 0x18) != 0) {
				hasChiral = true;
				if(configuration == StereoNumber.DL){
					mol.getAtom(i).setStereoGroupType(3);
					mol.getAtom(i).setStereoGroupNumber(1);
				}else if(configuration != defaultStereo){
					mol.setChirality(i, Chem.reverseChirality(chirality));
				}
			}
		}
		if(!hasChiral) {
			throw new RuntimeException("D/L modifier on non-chiral structure");
		}
	}

	/**
	 * Runs only on a strict ester parent with at least two children, none of them space separated.
	 * A single unlocated child (in strict mode, a single dangling unlocated one) is bonded to the
	 * ester oxygen and leaves the list. Two candidates, or one with multiple above 1, change
	 * nothing.
	 */
	private void fixNoLocSubstituentToEster(boolean strict) {
		if(substituentCount() <= 1 || !isEsterParent(true)) return;
		Str noLoc = null;
		for(Str s: substituents){
			if(s.isSpaceSeparated()) return;
			if(!strict || s.isDangling()){
				if(s.hasLocant()) continue;
				if(noLoc != null) return;
				noLoc = s;
			}
		}
		if(noLoc == null) return;
		if(noLoc.multiple > 1) return;

		MolAtom ester = getEsterificationPoint();
		if(ester != null) {
			removeEsterificationPoint(ester);
			connect(noLoc, ester);
			substituents.remove(noLoc);
		}
	}

	/**
	 * Only dangling, unlocated, non-space-separated children count, and they must all share one
	 * name; a second name ends the method. Each takes the next root of getPossibleRoots. Example:
	 * six unlocated chloro on a skeleton with six implicit hydrogens get one root each. Without
	 * allowAmbiguous this happens only when the counts match.
	 */
	private void addDefaultConnectionPoints(List<Str> substituents,
			boolean allowAmbiguous) {
		ArrayList<Str> noLocs = new ArrayList<Str>();
		String subName = null;
		for(Str s: substituents){
			if(s.isSpaceSeparated()) continue;
			if(!s.dangling) continue;
			if(s.hasLocant()) continue;
			if(subName == null) {
				subName = s.getName();
			}else if(!subName.equals(s.getName())){
				return;
			}
			noLocs.add(s);
		}
		if(noLocs.isEmpty()) return;
		MolAtom[] possibleRoots = getPossibleRoots(noLocs.get(0));
		if(allowAmbiguous || possibleRoots.length == noLocs.size()){
			int n = 0;
			for(Str s: noLocs){
				connect(s,possibleRoots[n++]);
				substituents.remove(s);
			}
		}
	}


	/**
	 * Each non-oxygen parent atom is listed once per implicit hydrogen. For example, a CH3 appears
	 * three times, so a count of roots equals a count of free positions. Oxygen counts only for
	 * borate, or for a peroxide oxygen with one hydrogen. The ends of an open chain are no roots
	 * for a carbon chain part, which would lengthen it.
	 */
	private MolAtom[] getPossibleRoots(Str part) {
		List<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a: parentAtoms()){
			if(lengthensChain(part, a)) continue;
			a.valenceCheck();
			if(a.getAtno() == 8){
				if(is("borate") || (is("peroxide") && a.getImplicitHcount() == 1)){
					res.add(a);
				}
			}else{
				int i = Util.getImplicitHcount(a);
				while(--i >= 0){
					res.add(a);
				}
			}
		}
		return res.toArray(new MolAtom[res.size()]);
	}

	/**
	 * Per-substitution targets: every carbon of the built molecule, once per implicit hydrogen.
	 * Each hydro locant atom then loses one entry, because List.remove drops a single occurrence.
	 * Fewer than two positions is an error.
	 */
	private MolAtom[] getPerLocations(){
		List<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a: getAllAtoms()){
			a.valenceCheck();
			if(a.getAtno() == 6){
				int i = Util.getImplicitHcount(a);
				while(--i >= 0){
					res.add(a);
				}
			}
		}
		for(Hydro h: modifiers.getAll(Hydro.class)){
			for(MolAtom a: getAtoms(h.getLocants())){
				res.remove(a);
			}
		}
		if(res.size() < 2){
			throw new RuntimeException("per without at least two locations");
		}
		return res.toArray(new MolAtom[res.size()]);
	}


	private MolAtom[] getAllAtoms() {
		return getMol().getAtomArray();
	}

	/**
	 * Subclasses may override this. The default asks the parent to pick the connection points.
	 */
	protected void connectToParent(Str parent) {
		parent.connect(this);
	}

	/**
	 * This runs only when there are no connectable suffixes. If exactly two substituents lack a
	 * locant and the parent has loc1/loc2 defaults, they get loc1 and loc2. A third unlocated
	 * substituent, or a carbon chain (it would lengthen the chain), cancels the pairing.
	 */
	private void addDefaultConnectionPointPair(List<Str> substituents) {
		if(hasConnectableSuffixes()) return;
		Str noLoc1 = null;
		Str noLoc2 = null;
		for(Str s: substituents) {
			// Both found children must still lack a locant. A third unlocated child cancels the
			// pairing, and a lone one is left for later placement.
			if(s.hasLocant()) continue;
			if(s.isSpaceSeparated()) {
				continue;
			}
			if(noLoc1 == null) {
				noLoc1 = s;
			}else if(noLoc2 == null) {
				noLoc2 = s;
			}else {
				return;
			}
		}
		if(noLoc2 != null && hasLoc12() && !noLoc1.isChain() && !noLoc2.isChain()) {
			noLoc1.setLocantInParent(SpecialLocant.loc1);
			noLoc2.setLocantInParent(SpecialLocant.loc2);
		}
	}

	/**
	 * The loc1/loc2 pair is preferred. loc1A/loc2A counts only when default-locant ambiguity is
	 * allowed.
	 */
	private boolean hasLoc12() {
		MolAtom a1 = getLocantMap().get("loc1");
		MolAtom a2 = getLocantMap().get("loc2");
		if(a1 == null || a2 == null) {
			a1 = getLocantMap().get("loc1A");
			a2 = getLocantMap().get("loc2A");
			if(a1 == null || a2 == null || !Ambiguity.defaultLocant.allow()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any suffix that is neither of type NO_CONNECTION_POINTS nor a BondSuffix counts as
	 * connectable.
	 */
	private boolean hasConnectableSuffixes() {
		if(suffixes == null) return false;
		for(Suffix s: suffixes){
			if(s.getType() == Suffix.NO_CONNECTION_POINTS || s instanceof BondSuffix) continue;
			return true;
		}
		return false;
	}

	/** Applies the hydrogenation modifiers that carry no locants. */
	private void handleRemainingHydro(){
		int noLocant = 0;
		Hydro noLocantHydro = null;
		// Phase 0 has already taken the located hydro modifiers. All that remain must share one
		// type, and each is marked applied here.
		for(Hydro hydro: modifiers.getUnapplied(Hydro.class)){
			assert(hydro.getLocants() == null);
			if(noLocantHydro == null){
				noLocantHydro = hydro;
			}else{
				if(hydro.getType() != noLocantHydro.getType()){
					throw new RuntimeException("Dissimilar hydrogenation without locants");
				}
			}
			noLocant++;
			modifiers.hasBeenApplied(hydro);
		}
		// Each skeleton atom is hydrogenated by one. done counts the changed atoms that still have
		// hydrogens afterwards. More such atoms than hydro modifiers, or none at all, is an error.
		if(noLocant > 0){
			if(noLocantHydro.getType() == Hydro.DEHYDRO){
				throw new RuntimeException("dehydro without locant");
			}
			int done = 0;
			for(MolAtom a: parentAtoms()){
				if(hydrogenize(a, 1)){
					if(Util.getImplicitHcount(a) > 0){
						done++;
					}
				}
			}
			if(done > noLocant){
				throw new RuntimeException("Partial hydrogenation without locants");
			}
			if(done == 0){
				throw new RuntimeException("Unknown hydrogenation without locants");
			}
		}
	}

	/**
	 * Turns a type 2 or type 4 bond between two non-terminal atoms into a single bond. It returns
	 * how many ends then carry hydrogen, halved for type 4, so one hydrogen-bearing end gives 0
	 * there.
	 */
	private int hydrogenize(MolBond b) {
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		if(a1.getBondCount() == 1 || a2.getBondCount() == 1) return 0; //bonds to terminal atoms are left alone
		if(b.getType() == 2){
			b.setType(1);
			int res = 0;
			if(Util.getImplicitHcount(a1) > 0){
				res++;
			}
			if(Util.getImplicitHcount(a2) > 0){
				res++;
			}
			return res;
		}else if(b.getType() == 4){
			b.setType(1);
			int res = 0;
			if(Util.getImplicitHcount(a1) > 0){
				res++;
			}
			if(Util.getImplicitHcount(a2) > 0){
				res++;
			}
			return res / 2;
		}else{
			return 0;
		}
	}

	/** connects the suffixes with default locants (Bond suffixes etc)
	 * returns true if done with a suffix, false otherwise
	 * */
	public boolean connect(Suffix suffix){
		// An ylene on a part without a parent becomes a BondSuffix modifier applied at phase 0,
		// unless an amine suffix of multiplicity 2 is present. Either way the ylene suffix is
		// finished.
		if(suffix.is("ylene") && parent == null) {
			Suffix amine = getSuffix("amine");
			if(amine == null || amine.getMultiplicity() != 2) {
				add(new BondSuffix("ylene", 2, suffix.getLocant(), 1));
				modifiers.applyAll(this, 0);
			}
			return true;
		}
		if(suffix.nothingToGenerate()) return false;
		// Null connection points mean the suffix was already fused as separate fragments.
		MolAtom[] connectionPoints = getConnectionPoints(suffix);
		if(connectionPoints == null){
			return false;
		}
		// An ion suffix, and an ium or ide ending (value + or -), only changes the charge of each
		// connection point, +1 or -1. Any other value changes nothing. On a structure already
		// charged (chloride(1-)) an ion suffix states that charge, and another charge is refused.
		if(suffix.is("ion") || suffix.is("ium") || suffix.is("ide") && !(suffix instanceof SaltEnding)) {
			int charge;
			if(suffix.getValue().equals("+")){
				charge = 1;
			}else if(suffix.getValue().equals("-")){
				charge = -1;
			}else{
				return false;
			}
			// Example: an 'ion' with '-' and multiplicity 2 on a structure of charge -2 changes
			// nothing. On a structure of charge -1 it throws.
			int present = suffix.is("ion") ? Util.getCharge(getParentMol()) : 0;
			if(present != 0){
				if(present != charge * suffix.getMultiplicity()){
					throw new RuntimeException("Ion charge " + charge * suffix.getMultiplicity() + " on a structure of charge " + present);
				}
				return false;
			}
			for(MolAtom a: connectionPoints){
				a.setCharge(a.getCharge() + charge);
			}
			return false;
		}
		// Otherwise the suffix attaches once per connection point through its own connect. The
		// method returns false, so the suffix stays in the list.
		for(MolAtom connectionPoint: connectionPoints){
			suffix.connect(this, connectionPoint);
		}
		return false;
	}

	/**
	 * The suffix structure is fused in and its radical atom is bonded to the connection point. For
	 * 'oyl' the radical moves to the suffix's radical atom when the bond type is 0, otherwise to
	 * the connection point. Without a radical suffix, the first suffix atom carrying a radical
	 * becomes this part's radical.
	 */
	public void connectSuffix(Suffix suffix,MolAtom connectionPoint){
		Molecule sM = suffix.getCompleteStructure();
		MolAtom radical = suffix.getRadicalAtom();
		int bondType = suffix.getRadical(this);
		// The suffix's ester, N, defaultRadical and multiRadical labels are registered before the
		// fuse, while sM is still its own molecule.
		addDefaultLocantsFrom(sM,true);
		getParentMol().fuse(sM);
		if(suffix.is("oyl")){
			if(bondType == 0){
				setRadical(radical, 1);
			}else{
				setRadical(connectionPoint, 1);
			}
		}
		if(this.radical == null) {
			for(MolAtom a: sM.getAtomArray()) {
				if(a.getRadical() > 0) {
					this.setRadical(a, 1);
					break;
				}
			}
		}
		addBond(connectionPoint, radical, bondType, suffix);
		if(connectionPoint != null) connectionPoint.setRadical(0);
	}

	/**
	 * Positions are chosen in this order: the suffix's own locants; the parent's locants when
	 * their count matches the multiplicity (these are then consumed); for a ketone, the chain
	 * atoms of {@link #getKetonePoints}; loc1/loc2 for a doubled suffix; and finally the radical
	 * or default points.
	 */
	public MolAtom[] getConnectionPoints(Suffix suffix){
		LocantList locant = suffix.getLocant();
		MolAtom[] connectionPoints = null;
		if(locant.hasLocant()){
			connectionPoints = getConnectionPoint(locant, suffix.isSpaceSeparated(), false);
		}else if(locantInParent != null
				&& !isSubstituent()
				&& hasLocants(locantInParent)
				&& locantInParent.size() == suffix.getMultiplicity()){
			connectionPoints = getConnectionPoint(locantInParent, suffix.isSpaceSeparated(), false);
			// Consumed, so the same locants are not applied again when this part is connected to
			// its parent.
			locantInParent = null;
		}else if(suffix.is("one") && getKetonePoints(suffix.getMultiplicity()) != null){
			connectionPoints = getKetonePoints(suffix.getMultiplicity());
		}else if(!locant.hasLocant()
				&& suffix.getMultiplicity() == 2
				&& !suffix.isSeparateFragment()) {
			MolAtom loc1 = getLocantMap().get("loc1");
			if(loc1 != null){
				MolAtom loc2 = getLocantMap().get("loc2");
				connectionPoints = new MolAtom[]{loc1,loc2};
			}else{
				loc1 = getLocantMap().get("loc1A");
				MolAtom loc2 = getLocantMap().get("loc2A");
				if(loc1 != null && loc2 != null
						&& Ambiguity.defaultLocant.allow()){
					connectionPoints = new MolAtom[]{loc1,loc2};
				}
			}
		}
		if(connectionPoints == null){
			// Separate fragments are fused once per multiplicity and no point is returned. Callers
			// read this as nothing to connect.
			if(suffix.isSeparateFragment()){
				int i = suffix.getMultiplicity();
				while(--i >= 0){
					getParentMol().fuse(suffix.getCompleteStructure());
				}
				return null;
			}
			// A known radical serves a single suffix. Otherwise getDefaultSuffixPoint is called
			// once for each position.
			MolAtom radical = getRadical(getParentMol());
			if(radical != null && suffix.getMultiplicity() == 1){
				connectionPoints = new MolAtom[]{radical};
			}else{
				connectionPoints = new MolAtom[suffix.getMultiplicity()];
				int i = connectionPoints.length;
				while(--i >= 0){
					connectionPoints[i] = suffix.getDefaultSuffixPoint(this);
				}
			}
		}
		return connectionPoints;
	}

	/**
	 * A ketone cannot stand at a chain end: an unlocated one (or dione) on an open chain (ends
	 * labelled loc1 and loc2) goes to its lowest atoms that are not ends and carry no ketone yet.
	 * @return those atoms, null if the chain has fewer than {@code n}
	 */
	private MolAtom[] getKetonePoints(int n){
		if(!isOpenChain()) return null;
		MolAtom[] res = new MolAtom[n];
		int i = 0;
		for(MolAtom a: parentAtoms()){
			if(i < n && !isChainEnd(a) && !hasKetone(a)){
				res[i++] = a;
			}
		}
		// Example: a three-atom chain has one non-end atom, so n = 2 returns null. Otherwise the
		// first free middle atoms in skeleton order are returned.
		return i == n ? res : null;
	}

	public boolean hasKetone(MolAtom connectionPoint) {
		for(int b = 0;b < connectionPoint.getBondCount();b++){
			MolBond bond = connectionPoint.getBond(b);
			if(bond.getType() != 2) continue;
			if(bond.getOtherAtom(connectionPoint).getAtno() == 8) return true;
		}
		return false;
	}

	/**
	 * Tries defSuf, then def. A lone atom, or a first atom without bonds, comes next. Otherwise
	 * getAtom(null) yields defaultRadical or locant '1'.
	 */
	public MolAtom getDefaultSuffixPoint(){
		MolAtom res = getLocantMap().get("defSuf");
		if(res != null){
			return res;
		}
		res = getLocantMap().get("def");
		if(res != null){
			return res;
		}
		Molecule m = getParentMol();
		if(m.getAtomCount() != 1 && m.getAtom(0).getBondCount() != 0){
			return getAtom((Locant)null);
		}
		return m.getAtom(0);
	}

	protected boolean isSubstituent() {
		if(suffixes != null){
			for(Suffix s: suffixes){
				if(s.isSubstituentEnding()) return true;
			}
		}
		return false;
	}

	/**
	 * One unlocated multiple bond on an open chain, whose suffixes are connected by now (see
	 * BondSuffix.apply), goes to the lowest bond between atoms left free: with a hydrogen and no
	 * ketone (the carbon of an acid, ester, amide, nitrile or aldehyde is not free). Without one,
	 * no locant is given.
	 */
	public void setDefaultBondLocants(LocantList l, int multiplicity) {
		if(multiplicity != 1 || !isOpenChain()) return;
		// Example: on a four-atom chain whose atom 1 is an acid carbon without hydrogen, bond 1-2
		// is skipped and locant 2 is added for bond 2-3.
		for(int i = 1;i < numParentAtoms;i++){
			MolAtom a1 = getAtom(new SimpleLocant(i));
			MolAtom a2 = getAtom(new SimpleLocant(i + 1));
			if(a1 != null && a2 != null
					&& Util.getImplicitHcount(a1) > 0 && !hasKetone(a1)
					&& Util.getImplicitHcount(a2) > 0 && !hasKetone(a2)){
				l.addLocant(new SimpleLocant(i));
				return;
			}
		}
	}

	/** An open chain has its ends labelled loc1 and loc2. */
	public boolean isOpenChain(){
		return getLocantMap().get("loc1") != null && getLocantMap().get("loc2") != null;
	}

	/** @return whether a is an end (loc1 or loc2) of this open chain */
	private boolean isChainEnd(MolAtom a){
		return isOpenChain() && (a == getLocantMap().get("loc1") || a == getLocantMap().get("loc2"));
	}

	/**
	 * An empty descriptor takes the bond that canBeCT accepts. When several qualify, the first is
	 * kept if ambiguity is allowed, otherwise it is an error.
	 */
	private MolBond getBond(StereoNumber locant){
		if(locant.empty) {
			MolBond res = null;
			Molecule m = getMol();
			for(MolBond bond: m.getBondArray()) {
				if(m.canBeCT(bond)){
					if(res == null) res = bond;
					else {
						if(!Ambiguity.stereochemistry.allow()){
							throw new RuntimeException("Ambiguous stereo bond");
						}
					}
				}
			}
			return res;
		}
		return getBond(locant.getBasicLocant());
	}
	
	/**
	 * A bond number with two locants names both ends. A single locant n names the bond from n to n
	 * + 1, so locant 3 gives the bond 3-4. Other locant kinds are refused.
	 */
	public MolBond getBond(Locant locant){
		if(locant instanceof BondNumber){
			BondNumber b = (BondNumber)locant;
			Locant first = b.getFirstLocant();
			Locant second = b.getSecondLocant();
			if(second == null){
				return getBond(first);
			}
			return getAtom(first).getBondTo(getAtom(second));
		}
		if(!(locant instanceof SimpleLocant)){
			throw new RuntimeException("Invalid bond locant: " + locant);
		}
		SimpleLocant l = (SimpleLocant)locant;
		Locant next = locant.clone();
		next.setValue(l.getValue() + 1);
		MolAtom a1 = getAtom(l);
		MolAtom a2 = getAtom(next);
		return a1.getBondTo(a2);
	}


	public void connect(Str part) {
		// A separate part is fused without a bond. Each positive charge takes one uncharged ester
		// OH and makes it -1. Example: charge +2 with three such OH groups charges the first two.
		if(part.isSeparate()){
			Molecule m = part.getCompleteStructure();
			// A cation takes the place of as many acid hydrogens as its charge.
			int charge = Util.getCharge(m);
			for(MolAtom a: getParentEsterificationPoints()){
				if(charge > 0 && a.getCharge() == 0 && Util.getImplicitHcount(a) > 0){
					a.setCharge(-1);
					charge--;
				}
			}
			fuseCleared(getParentMol(), m);
			return;
		}
		// Carbonate with vinyl bonds the first two ester points to the vinyl's first two atoms,
		// then relabels both points.
		if(is("carbonate") && part.is("vinyl")) {
			MolAtom[] OHs = getParentEsterificationPoints();
			Molecule m = part.getCompleteStructure();
			fuseCleared(getParentMol(),m);
			addBond(OHs[0], m.getAtom(0), 1, part);
			addBond(OHs[1], m.getAtom(1), 1, part);
			removeEsterificationPoint(OHs[0]);
			removeEsterificationPoint(OHs[1]);
			return;
		}
		if(is("glycol") && !part.hasExplicitRadical()) {
			throw new RuntimeException("Unsupported glycol");
		}
		MolAtom[] connectionPoints = getConnectionPoints(part);
		// No point found marks the part dangling, and generate places it later. An empty array is
		// an error.
		if(connectionPoints == null){
			part.dangling = true;
			return;
		}
		if(connectionPoints.length == 0){
			throw new RuntimeException("No connection points in " + this);
		}
		// The part's own locants are hidden while bonding, so generate does not apply them to the
		// part itself if getCompleteStructure runs it. They are then restored and applied to this
		// parent.
		LocantList savedLocantInParent = part.locantInParent;
		part.locantInParent = null;
		for(MolAtom connectionPoint: connectionPoints){
			connect(part,connectionPoint);
		}
		part.locantInParent = savedLocantInParent;
		applyLocants(part.locantInParent);
	}

	public boolean isParentOnly(){
		return false;
	}

	private void applyLocants(LocantList locants) {
		if(locants == null) return;
		for(Locant l: locants.getLocantsList()){
			l.applyToParent(this);
		}
	}

	public void connect(Str part,MolAtom connectionPoint){
		// deoxy needs a terminal oxygen at the point or next to it. A single hetero-atom child
		// turns that oxygen into its element. Without children the oxygen is deleted, and its
		// alias string is put into the locant map for its former neighbour.
		if(part.is("deoxy")) {
			if(connectionPoint.getAtno() != 8) {
				connectionPoint = getNeighbourOH(connectionPoint, 8);
			}
			if(connectionPoint.getAtno() == 8 && connectionPoint.getBondCount() == 1){
				if(part.substituents != null) {
					if(part.substituents.size() != 1) {
						throw new RuntimeException("Polysubstituted deoxy");
					}
					Str sub = part.substituents.get(0);
					if(sub instanceof HeteroAtomStr) {
						HeteroAtomStr h = (HeteroAtomStr)sub;
						changeAtom(connectionPoint, h);
						return;
					}else {
						throw new RuntimeException("Substituted deoxy");
					}
				}else {
					MolAtom root = connectionPoint.getLigand(0);
					getParentMol().removeAtom(connectionPoint);
					getLocantMap().put(getLocant(connectionPoint), root);
				}
			}else {
				throw new RuntimeException("Deoxy should refer to an oxygen atom");
			}
			return;
		}
		// A hetero-atom part only changes the element, and the charge when it has one, of the
		// connection point.
		if(part instanceof HeteroAtomStr){
			HeteroAtomStr h = (HeteroAtomStr)part;
			changeAtom(connectionPoint, h);
			return;
		}
		// On sulfur the oxido part gets a different value string before its structure is built.
		if(connectionPoint.getAtno() == 16 && part.is("oxido")){
			part.resetValue("O |^3:0|");
		}
		Molecule m = part.getCompleteStructure();
		// A sulfate with a part that has no explicit radical fuses the part in without a bond.
		if(is("sulfate") && !part.hasExplicitRadical()) {
			fuseCleared(getParentMol(), m);
			return;
		}
		// On an esterified point, an anion oxygen bonded to an N+ has that nitrogen neutralised. A
		// part without a radical but with a hydroxy merges through that OH, whose -1 charge is
		// cleared. A cation part is fused in as a separate ion.
		if(hasKeyword(connectionPoint, "ESTERIFIED")){
			if (connectionPoint.getAtno() == 8 &&
				connectionPoint.getCharge() == -1 && connectionPoint.getBondCount() == 1){
				MolAtom ligand = connectionPoint.getLigand(0);
				if (ligand.getAtno() == 7 && ligand.getCharge() == 1) {
					ligand.setCharge(0);
				}
			}

			if(!part.hasExplicitRadical()) {
				MolAtom OH = part.getHydroxy();
				if(OH != null) {
					fuseCleared(getParentMol(),m);
					mergeAtoms(connectionPoint, OH);
					if(OH.getCharge() == -1){
						OH.setCharge(0);
					}
					return;
				}
			}
			if(part.isCation()) {
				fuseCleared(getParentMol(),m);
				return;
			}
		}
		// An acid part is esterified unless this name ends in 'bis'. The acid's ester oxygen takes
		// over the bonds of this part's OH at or next to the point, and that OH is removed.
		if(part.isAcid() && !getName().endsWith("bis")){
			MolAtom radical = part.getEsterificationPoint();
			MolAtom OH = getOHOrNeighbourOH(connectionPoint);
			if(radical != null && OH != null){
				if(radical.getCharge() == -1){
					radical.setCharge(0);
				}
				fuseCleared(getParentMol(),m);
				mergeAtoms(OH, radical);
				return;
			}
		}

		// A part without a radical atom needs multiRadical atoms and a complex-metal point. Each
		// such atom gets a type-9 bond to the point, and the point's charge is set to 0.
		MolAtom radical = getRadical(m);
		if(radical == null) {
			List<MolAtom> multiRadicals = getMultiRadicals(m);
			if(multiRadicals.isEmpty()) {
				throw new RuntimeException("No radical");
			}
			if(!ElementStr.isComplexMetal(connectionPoint)) {
				throw new RuntimeException("Coordinate bond to a non-metal");
			}
			fuseCleared(getParentMol(), m);
			for(MolAtom r: multiRadicals) {
				connectionPoint.setCharge(0);
				getParentMol().add(new MolBond(r, connectionPoint, 9));
			}
			return;
		}
		int radicalBond = part.getRadicalBond();
		assert(radicalBond == NO_BOND || radical != null) : "Connecting " + part + " to " + this;
		checkLocant(connectionPoint,radical);
		// Replacement prefixes (thio, seleno, telluro): on a non-oxygen point, the first oxygen
		// neighbour found, scanning from the last bond, is replaced by the part's atom. Without
		// one the part is bonded normally. On an oxygen point the point itself is replaced.
		// NO_BOND then makes the final addBond do nothing.
		if(part.isReplacement()){
			if(connectionPoint.getAtno() != 8){
				int b = connectionPoint.getBondCount();
				while(--b >= 0){
					MolBond bond = connectionPoint.getBond(b);
					MolAtom a = bond.getOtherAtom(connectionPoint);
					if(a.getAtno() == 8){
						mergeAtoms(a, radical);
						radicalBond = NO_BOND;
						break;
					}
				}
				if(b < 0) {
					//no neighbouring oxygen to replace: attach with a plain bond
					fuse(getParentMol(), m);
					clearNumbering(m);
					addBond(connectionPoint, radical, radicalBond, part);
					return;
				}
			}else{
				mergeAtoms(connectionPoint, radical);
				radicalBond = NO_BOND;
			}
		}
		// an oxide joined to its substituent in one word (methoxide) is the anion of the alcohol
		if(is("oxide") && !part.isSpaceSeparated()){
			connectionPoint.setCharge(-1);
		}
		fuse(getParentMol(), m);
		clearNumbering(m);
		addBond(connectionPoint, radical, radicalBond,part);
	}

	/**
	 * A cation is a part carrying an 'ium' suffix.
	 */
	private boolean isCation() {
		return hasSuffixName("ium");
	}


	/**
	 * Atoms labelled multiRadical, which connect(Str, MolAtom) bonds to a metal point.
	 */
	private List<MolAtom> getMultiRadicals(Molecule m) {
		List<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a: m.getAtomArray()){
			if(hasKeyword(a, "multiRadical")) res.add(a);
		}
		return res;
	}

	/**
	 * A locant stored on the point by getAllAtoms may name an element, when getUnmatchedAtno is
	 * not -1. The radical must then be that element, so expecting 16 with an oxygen radical (8)
	 * throws.
	 */
	private void checkLocant(MolAtom connectionPoint, MolAtom radical) {
		Locant l = (Locant)connectionPoint.getProperty(SAVED_LOCANT);
		if(l == null){
			return;
		}
		int unmatchedAtno = l.getUnmatchedAtno();
		if(unmatchedAtno == -1){
			return;
		}
		if(radical.getAtno() != unmatchedAtno){
			throw new RuntimeException("Wrong atom locant: expected " + unmatchedAtno + ", was " + radical.getAtno());
		}
	}

	/**
	 * Tries in order the 'ol' label, an ol suffix's first atom, a hydroxy child's first atom, and
	 * then a single oxygen with exactly one hydrogen. Two such oxygens give null.
	 */
	MolAtom getHydroxy() {
		MolAtom a = getLocantMap().get("ol");
		if(a != null){
			return a;
		}
		Suffix ol = getSuffix("ol");
		if(ol != null) {
			return ol.getMol().getAtom(0);
		}
		Str hydroxy = getSubstituent("hydroxy");
		if(hydroxy != null){
			return hydroxy.getMol().getAtom(0);
		}
		MolAtom res = null;
		for(MolAtom o: getParentMol().getAtomArray()) {
			if(o.getAtno() != 8){
				continue;
			}
			if(Util.getImplicitHcount(o) == 1){
				if(res != null) return null;
				res = o;
			}
		}
		return res;
	}

	/**
	 * Every oxygen with exactly one implicit hydrogen in the generated molecule, in atom order.
	 */
	List<MolAtom> getHydroxys() {
		List<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom o: getMol().getAtomArray()) {
			if(o.getAtno() != 8){
				continue;
			}
			if(Util.getImplicitHcount(o) == 1){
				res.add(o);
			}
		}
		return res;
	}

	/**
	 * An unlocated 'hydrogen' goes to the first oxygen with charge -1, and an unlocated part may
	 * pick its own point. A located space-separated part goes to an ester oxygen through its
	 * locant. 'per' means all free carbon positions. Anything else goes through the general
	 * lookup.
	 */
	MolAtom[] getConnectionPoints(Str part){
		if(part.locantInParent == null){
			if(part.is("hydrogen")){
				for(MolAtom a: getParentMol().getAtomArray()){
					if(a.getAtno() == 8 && a.getCharge() == -1) return new MolAtom[]{a};
				}
			}
			MolAtom[] res = part.getConnectionPointInParent(this);
			if(res != null) return res;
		}
		if(part.hasLocant() && part.isSpaceSeparated() ){
			MolAtom[] res = getEsterificationWithLocant(part);
			if(res != null) return res;
		}
		if(part.locantInParent != null && part.locantInParent.is(SimpleLocant.Per)){
			return getPerLocations();
		}
		return getConnectionPoint(part.locantInParent,part.spaceSeparated,part.explicitSingle,part);
	}

	protected MolAtom[] getConnectionPointInParent(Str parent) {
		return null;
	}

	/**
	 * Each located atom is swapped for its OH neighbour, or SH with an S locant. Cyclic parents
	 * and mustBeEster parts look one bond further as well. An ester label found is consumed. An OH
	 * without one ends the search with null unless the part must be an ester.
	 */
	private MolAtom[] getEsterificationWithLocant(Str part) {
		MolAtom[] res = getAllAtoms(part.getLocantInParent());
		for(int i = 0;i < res.length;i++){
			MolAtom a = res[i];
			MolAtom oh;
			if(!isCyclic() && !part.mustBeEster){
				oh = getNeighbourOH(a, getAtno(part.getLocantInParent()));
			}else{
				oh = getNeighbourOHorCOH(a, getAtno(part.getLocantInParent()));
			}
			if(hasKeyword(oh, "ester")
					|| hasKeyword(oh, "defEster")){
				removeEsterificationPoint(oh);
			}else{
				if(!part.mustBeEster){
					return null;
				}
			}
			res[i] = oh;
		}
		return res;
	}


	/**
	 * An S atom locant asks for sulfur (16); every other locant means oxygen (8).
	 */
	private int getAtno(LocantList locant) {
		if(locant.is(AtomLocant.S)){
			return 16;
		}
		return 8;
	}

	/**
	 * Chalcogen replacement prefixes (thio, seleno, telluro).
	 */
	private boolean isReplacement(){
		return is("thio") || is("seleno") || is("telluro");
	}

	/**
	 * Cases in order: NO_BOND does nothing, and a null point or a radical of atom number 138 is
	 * refused. Hydrogen on phosphonate removes the H atom, and the point loses its ester label. A
	 * double bond to carbon first hydrogenates that carbon by two, except toward a nitrogen on a
	 * positive carbon, which gets a single bond. Merging, special hydrogen cases and esterified
	 * merges follow, and otherwise a plain or wedged bond is made.
	 */
	public void addBond(MolAtom connectionPoint, MolAtom radical, int bondType,Part part) {
		if(bondType == NO_BOND) return;
		if(connectionPoint == null) {
			throw new RuntimeException("No connection point for " + part + " in " + this);
		}
		if(radical.getAtno() == 138) {
			throw new RuntimeException("Connection to rgroup attachment point");
		}
		Molecule m = getParentMol();
		if(part.is("hydrogen") && is("phosphonate")){
			m.removeAtom(radical);
			return;
		}
		removeEsterificationPoint(connectionPoint);
		if(bondType == 2 && connectionPoint.getAtno() == 6){
			if(UtilLegacy.isNitrogen(radical) && connectionPoint.getCharge() > 0) {
				bondType = 1;
			}else {
				hydrogenize(connectionPoint, 2);
			}
		}
		boolean merge = false;
		// Bond type 0 or a 'mergeWithChain' radical merges into a chain atom, but on a ring atom
		// it becomes a single bond. A 'merge' radical merges only into the same element. A
		// chain-marked point merges with a non-ring radical.
		if (bondType == 0 || hasKeyword(radical, "mergeWithChain")){
			if (UtilLegacy.isRingAtom(connectionPoint)) {
				bondType = 1; 
			}else{
				merge = true;
			}
		}else if(radical.containsPropertyKey("merge")){
			if(connectionPoint.getAtno() == radical.getAtno()){
				merge = true;
			}
		}else if(hasKeyword(connectionPoint, "mergeWithChain")
			&& !UtilLegacy.isRingAtom(radical)){
			merge = true;
		}
		if(merge){
			if(connectionPoint.getAtno() != radical.getAtno()){
				throw new RuntimeException("Heterogeneous merge");
			}
			// The radical survives the merge and takes the point's bonds; the 'merged' mark makes
			// remove(Suffix) spare it.
			radical.putProperty("merged", Boolean.TRUE);
			mergeAtoms(connectionPoint, radical);
			return;
		}
		// Hydrogen on phosphite removes the H atom, makes the point's first bond double and clears
		// the point's charge.
		if(part.is("hydrogen") && is("phosphite")){
			m.removeAtom(radical);
			connectionPoint.getBond(0).setType(2);
			connectionPoint.setCharge(0);
			return;
		}
		// A proton radical (atom number 1, charge +1) is removed and neutralises the point instead
		// of bonding.
		if(radical.getAtno() == 1 && radical.getCharge() == 1){
			m.removeAtom(radical);
			connectionPoint.setCharge(0);
			return;
		}
		// An esterified oxygen meets an oxygen, or an atom marked to merge with O or with N. The
		// two become one atom with the radical's identity and charge 0.
		if(merge(radical, connectionPoint)){
			mergeAtoms(connectionPoint, radical);
			radical.setCharge(0);
			return;
		}
		boolean swapStereo = false;

		//addUpDown turns a plain single bond into a wedge for cis/trans descriptors
		bondType = addUpDown(connectionPoint, bondType);
		// If the parent side gave no wedge, the part may choose one for its own atom, and
		// addSimpleBond then flips the bond so it starts there.
		if((bondType & 0x30) == 0 && part instanceof Str){
			Str s = (Str)part;
			bondType = s.addUpDown(radical, bondType);
			swapStereo = true;
		}

		addSimpleBond(m, connectionPoint, radical, bondType, swapStereo);
	}

	/**
	 * An esterified side is needed: either the radical's alias is 'esterified' or the point has
	 * the ESTERIFIED keyword. The point must also be oxygen.
	 */
	private boolean merge(MolAtom radical,MolAtom connectionPoint) {
		if(!"esterified".equals(getLocant(radical))
				&& !hasKeyword(connectionPoint, "ESTERIFIED")) return false;
		if(connectionPoint.getAtno() != 8) return false;
		if(radical.getAtno() == 8) return true;
		if(radical.getProperty(MERGE_WITH_O) != null) return true;
		if(radical.getAtno() == 7 && connectionPoint.getProperty(MERGE_WITH_N) != null) return true;
		return false;
	}

	/**
	 * An anion without hydrogens loses its charge before bonding. An esterified terminal nitrogen
	 * triple-bonded to a two-bond atom whose other bond is single gets both bonds made double.
	 */
	private void prepareToConnection(MolAtom a) {
		if(a.getCharge() == -1 && Util.getImplicitHcount(a) == 0){
			a.setCharge(0);
		}
		if(a.getAtno() == 7 && hasKeyword(a, "ESTERIFIED") && a.getBondCount() == 1){
			MolBond b = a.getBond(0);
			MolAtom c = b.getOtherAtom(a);
			if(b.getType() == 3
					&& c.getBondCount() == 2){
				for(int i = 0;i < 2;i++){
					if(c.getBond(i) != b){
						MolBond b2 = c.getBond(i);
						if(b2.getType() == 1){
							b.setType(2);
							b2.setType(2);
						}
					}
				}
			}
		}
	}

	/**
	 * An atom of the given element with exactly one implicit hydrogen or with charge -1.
	 */
	public boolean isOH(MolAtom a, int atno) {
		return a.getAtno() == atno && (Util.getImplicitHcount(a) == 1 || a.getCharge() == -1);
	}

	/**
	 * Neighbours are scanned from the last bond back, and the first match wins.
	 */
	public MolAtom getNeighbourOH(MolAtom a,int atno){
		int i = a.getBondCount();
		while(--i >= 0){
			MolAtom other = a.getLigand(i);
			if(isOH(other, atno)) return other;
		}
		return null;
	}

	/**
	 * For each neighbour, it is checked itself and then its own neighbours, so a match two bonds
	 * away can come before a direct match on a later neighbour.
	 */
	public MolAtom getNeighbourOHorCOH(MolAtom a,int atno){
		int i = a.getBondCount();
		while(--i >= 0){
			MolAtom other = a.getLigand(i);
			if(isOH(other, atno)) return other;
			other = getNeighbourOH(other, atno);
			if(other != null) return other;
		}
		return null;
	}

	public MolAtom getOHOrNeighbourOH(MolAtom a) {
		if(isOH(a, 8)) return a;
		int i = a.getBondCount();
		while(--i >= 0){
			MolAtom other = a.getLigand(i);
			if(isOH(other, 8)) return other;
		}
		return null;
	}

	/**
	 * The first oxygen, scanning bonds from the last, that is double-bonded to the atom.
	 */
	public MolAtom getNeighbourOxo(MolAtom a){
		int i = a.getBondCount();
		while(--i >= 0){
			MolAtom other = a.getLigand(i);
			if(other.getAtno() != 8) continue;
			if(a.getBondTo(other).getType() == 2) return other;
		}
		return null;
	}

	/**
	 * newAtom takes every bond of oldAtom with the same flags, and only then is oldAtom removed.
	 * Each map key pointing at oldAtom is re-registered to newAtom. Putting into an existing key
	 * does not change the map's structure, so this is allowed while iterating the key set.
	 */
	public void mergeAtoms(MolAtom oldAtom, MolAtom newAtom) {
		Molecule m = getParentMol();
		int b = oldAtom.getBondCount();
		while(--b >= 0){
			MolBond bond = oldAtom.getBond(b);
			Util.addBond(m, new MolBond(bond.getOtherAtom(oldAtom), newAtom, bond.getFlags()));
		}
		m.removeAtom(oldAtom);
		if(_locantMap != null) {
			for(String loc: _locantMap.keySet()) {
				if(_locantMap.get(loc) == oldAtom) {
					registerLocant(newAtom, loc);
				}
			}
		}
	}

	/**
	 * Hydrogenates an atom. Does nothing if not possible/necessary.
	 * Returns true if something was done.
	 */
	boolean hydrogenize(MolAtom a,int count) {
		// With count 2, an atom that already has two or more hydrogens is left alone. A terminal
		// atom is never changed, and bonds to terminal neighbours are skipped.
		if(count == 2 && Util.getImplicitHcount(a) >= count) return false;
		if(a.getBondCount() == 1) return false;
		boolean doneSomething = false;
		int b = a.getBondCount();
		while(--b >= 0){
			MolBond bond = a.getBond(b);
			if(bond.getOtherAtom(a).getBondCount() == 1) continue;
			if(bond.getType() == 4
					|| bond.getType() == 2){
				bond.setType(1);
				doneSomething = true;
			}
		}
		// The hydrogen count is worked out again: the NH of [nH]1cccc1 is no longer fixed, so a
		// substituent there takes its place (1-methyl-1H-pyrrole).
		if(doneSomething) a.setCharge(a.getCharge());
		return doneSomething;
	}

	private MolAtom[] getConnectionPoint(LocantList locant,boolean spaceSeparated,boolean mono){
		return getConnectionPoint(locant, spaceSeparated, mono, null);
	}

	/**
	 * A locant list is resolved to its atoms. A space-separated part takes the ester point, or two
	 * same-element ester points when the part is not mono and is the only space-separated child. A
	 * single chain child of 'prop' goes to atom 2. Then the default point is used, replaced by an
	 * equivalent free atom when it cannot take a substituent.
	 */
	private MolAtom[] getConnectionPoint(LocantList locant,boolean spaceSeparated,boolean mono,Str forPart){
		if(locant != null && locant.getLocantsList() != null){
			return getAllAtoms(locant);
		}
		if(spaceSeparated){
			MolAtom a = getEsterificationPoint();
			if(a != null){
				removeEsterificationPoint(a);
				if(!mono){
					MolAtom b = duplicateEsterConnection(a);
					if(b != null) {
						removeEsterificationPoint(b);
						return new MolAtom[] { a, b };
					}
				}
				return new MolAtom[]{a};
			}
		}
		if (is("prop") && substituentCount() == 1 && forPart.isChain()) {
			return new MolAtom[]{getAtom(SimpleLocant.Two)};
		}
		// The strict default is used for a space-separated non-acid part. It rejects a default
		// atom that already carries a saved locant.
		MolAtom a = getDefaultConnectionPoint(spaceSeparated && (forPart != null && !forPart.isAcid()));
		if(!canSubstitute(a, false)){
			a = getSomeConnectionPoint(forPart);
		}
		if(a != null){
			return new MolAtom[]{a};
		}
		return null;
	}

	/**
	 * In strict mode ester sites never qualify, and a 'noCon' atom never does. An atom below its
	 * element's maximum valence qualifies; at the maximum it needs an implicit hydrogen.
	 */
	boolean canSubstitute(MolAtom a,boolean strict) {
		if(a == null) return false;
		if(strict
				&& (hasKeyword(a, "ester")
						|| hasKeyword(a, "defEster")
						|| hasKeyword(a, "ESTERIFIED"))){
			return false;
		}
		if(a.containsPropertyKey("noCon")) return false;
		if(a.getValence() < Chem.maxValence(a.getAtno())){
			return true;
		}else if(Util.getImplicitHcount(a) == 0){
			return false;
		}
		return true;
	}

	/**
	 * Checks if parent molecule can have two X-ethereal bridge.
	 * @param ester1 -- the first X atom
	 * @return null if cannot, the similar connection point otherwise
	 */
	protected MolAtom duplicateEsterConnection(MolAtom ester1){
		// The first ester point has already been relabelled, so exactly one ester point must
		// remain, of the same element.
		if(spaceSeparatedSubstituents().size() != 1) return null;
		if(name.endsWith("glycol")) return null;
		if(is("sulfate")) return null;
		MolAtom[] esters = getParentEsterificationPoints();
		if(esters.length != 1) return null;
		MolAtom ester2 = esters[0];
		if (ester1.getAtno() != ester2.getAtno()) return null;
		return ester2;
	}

	private ArrayList<Str> spaceSeparatedSubstituents() {
		ArrayList<Str> res = new ArrayList<Str>();
		if(substituents == null) return res;
		for(Str s: substituents){
			if(s.spaceSeparated){
				res.add(s);
			}
		}
		return res;
	}

	/**
	 * Takes the first candidate only when all candidates are equivalent by graph invariants.
	 * Otherwise the position is ambiguous and null is returned.
	 */
	private MolAtom getSomeConnectionPoint(Str forPart) {
		List<MolAtom> candidates = getPossibleConnectionPoints(forPart);

		if(allEquivalent(getParentMol(), candidates)){
			return candidates.get(0);
		}
		return null;
	}

	/**
	 * An empty list is not equivalent and a single atom is. Otherwise every atom must share one
	 * graph invariant.
	 */
	static boolean allEquivalent(Molecule m,List<MolAtom> atoms){
		if(atoms.size() == 0) return false;
		if(atoms.size() == 1) return true;
		int[] grinv = Util.getGraphInvariants(m);
		int uniqueInv = -1;
		for(MolAtom a: atoms){
			int inv = grinv[m.indexOf(a)];
			if(uniqueInv == -1){
				uniqueInv = inv;
			}else if(inv != uniqueInv){
				return false;
			}
		}
		return true;
	}

	private List<MolAtom> getPossibleConnectionPoints(Str forPart) {
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();
		for(MolAtom a: parentAtoms()){
			if(canSubstitute(a, true) && !lengthensChain(forPart, a)) res.add(a);
		}
		return res;
	}

	/**
	 * A carbon chain part on an end of this open chain would lengthen the chain, so an unlocated
	 * one never goes there.
	 */
	private boolean lengthensChain(Str part, MolAtom a) {
		return part != null && part.isChain() && isChainEnd(a);
	}

	/**
	 * The atom with more implicit hydrogens wins, ties go to a2, and a null side yields the other.
	 */
	private MolAtom betterConnectionPoint(MolAtom a1, MolAtom a2) {
		if(a2 == null) return a1;
		if(a1 == null) return a2;
		if(Util.getImplicitHcount(a1) > Util.getImplicitHcount(a2)) return a1;
		return a2;
	}

	/**
	 * Returns the located atoms, or the whole molecule when desiredNumber equals its atom count,
	 * and null otherwise.
	 */
	MolAtom[] getAllAtoms(LocantList locants,int desiredNumber) {
		if(locants != null && locants.hasLocant()){
			return getAllAtoms(locants);
		}
		if(desiredNumber == getParentMol().getAtomCount()){
			return getParentMol().getAtomArray();
		}
		return null;
	}


	/**
	 * 'per' means every atom of the built molecule. Each located atom is stamped with its locant
	 * for checkLocant and the strict default point, and an unknown locant is an error.
	 */
	MolAtom[] getAllAtoms(LocantList locants){
		if(locants.is(SimpleLocant.Per)){
			return getAllAtoms();
		}
		MolAtom[] res = new MolAtom[locants.getLocantsList().size()];
		int n = 0;
		for(Locant l: locants.getLocantsList()){
			MolAtom a = getAtom(l);
			if(a == null) throw new RuntimeException("Could not find locant " + l + " in " + this);
			a.putProperty(SAVED_LOCANT, l);
			res[n++] = a;
		}
		return res;
	}

	private MolAtom getDefaultConnectionPoint(boolean strict) {
		MolAtom res = findDefaultConnectionPoint();
		if(res == null) return null;
		if(strict && res.getProperty(SAVED_LOCANT) != null){
			return null;
		}
		return res;
	}

	/**
	 * Tries defCon, then defConA when default-locant ambiguity is allowed, then def.
	 */
	private MolAtom findDefaultConnectionPoint() {
		MolAtom res = getLocantMap().get("defCon");
		if(res != null){
			return res;
		}
		res = getLocantMap().get("defConA");
		if(res != null && Ambiguity.defaultLocant.allow()){
			return res;
		}
		res = getLocantMap().get("def");
		if(res != null){
			return res;
		}
		return null;
	}


	/**
	 * Built lazily from the atom aliases of the current molecule, and a one-atom molecule gets
	 * defCon. The scan runs from the last atom to the first, so when two atoms share a label the
	 * lowest index wins. Code that changes labels nulls the map so it is rebuilt.
	 */
	public HashMap<String, MolAtom> getLocantMap() {
		if(_locantMap == null){
			_locantMap = new HashMap<String, MolAtom>();
			Molecule m = getParentMol();
			if(m.getAtomCount() == 1){
				_locantMap.put("defCon", m.getAtom(0));
			}
			for(int i = m.getAtomCount();--i >= 0;){
				MolAtom a = m.getAtom(i);
				registerLocants(a);
			}
			addDefaultLocantsFrom(m, false);
		}
		return _locantMap;
	}

	/**
	 * An unlabelled atom is labelled 'ester' when the name ends in ' acid' or 'ic' and the atom is
	 * the OH, or an analogue, of a COOH. Comma-separated labels are then registered one by one.
	 */
	void registerLocants(MolAtom a) {
		String locantList = getLocant(a);
		if(locantList == null){
			if ((!name.endsWith(" acid") && !name.endsWith("ic")) || !Util.isOHOrAnalogInCOOH(a)) return;
			setLocant(a, "ester");
			locantList = "ester";
		}
		String[] locants = TextUtils.split(locantList,',');
		for(String locant: locants){
			registerLocant(a, locant);
		}
	}

	void registerLocant(MolAtom a,String locant) {
		_locantMap.put(locant, a);
	}

	/**
	 * Primes for the next N label. Each strict call that labels a nitrogen adds one, so successive
	 * suffixes get N, N', N''.
	 */
	String Nprimes = "";

	/**
	 * Set by addSubstituent and clone. getAtom falls back to the parent's Greek-letter lookup.
	 */
	Str parent;


	public LocantList nonStdValence = new LocantList();


	/**
	 * Non-strict, for the own skeleton: a lone unlabelled atom becomes 'def' and a sole nitrogen
	 * becomes 'N'. Strict, for a fused suffix: 'ester', 'defaultRadical' and 'multiRadical' are
	 * copied, and nitrogens get N plus primes. Labelled nitrogens are skipped when there are
	 * several.
	 */
	public void addDefaultLocantsFrom(Molecule m,boolean strict){
		if(m.getAtomCount() == 1 && !strict){
			MolAtom a = m.getAtom(0);
			if(getLocant(a) == null) {
				setLocant(a, "def");
			}
		}
		int nitrogenCount = 0;
		for(int i = m.getAtomCount();--i >= 0;){
			if(m.getAtom(i).getAtno() == 7){
				nitrogenCount++;
			}
		}
		for(int i = m.getAtomCount();--i >= 0;){
			MolAtom a = m.getAtom(i);
			String locant = getLocant(a);
			if("ester".equals(locant)) getLocantMap().put("ester",a);
			if(strict && hasKeyword(a, "defaultRadical")) getLocantMap().put("defaultRadical", a);
			// multiRadical is stored as a key with a null value, so only containsKey, as used in
			// setRadical, can see it.
			if(strict && hasKeyword(a, "multiRadical")) getLocantMap().put("multiRadical", null);
			if((strict && locant != null && nitrogenCount > 1) || a.getAtno() != 7 || !strict && nitrogenCount != 1) continue;
			String loc = "N" + Nprimes;
			if(strict){
				Nprimes += "'";
			}
			getLocantMap().put(loc, a);
		}
	}

	/**
	 * The alias string holds an atom's locant labels, comma separated.
	 */
	public static String getLocant(MolAtom a) {
		return a.getAliasstr();
	}


	public String[] getLocants(MolAtom a){
		return TextUtils.split(getLocant(a), ',');
	}

	/**
	 * Replaces the alias. When a locant map exists, every entry for this atom is dropped and the
	 * new labels are registered.
	 */
	public void setLocant(MolAtom a,String locant) {
		a.setAliasstr(locant);
		if(_locantMap != null){
			Iterator<Map.Entry<String, MolAtom>> entries = _locantMap.entrySet().iterator();
			while(entries.hasNext()){
				Map.Entry<String, MolAtom> entry = entries.next();
				if(entry.getValue() == a){
					entries.remove();
				}
			}
			registerLocants(a);
		}
	}

	/** Appends a locant to the atom's comma-separated locant list. */
	public void addLocant(MolAtom a,String locant) {
		String currentLocant = getLocant(a);
		if(currentLocant != null){
			locant = currentLocant + "," + locant;
		}
		setLocant(a, locant);
	}

	public MolAtom[] getAtoms(LocantList l) {
		MolAtom[] res = new MolAtom[l.size()];
		int n = 0;
		for(Locant loc: l.getLocantsList()){
			res[n++] = getAtom(loc);
		}
		return res;
	}

	/**
	 * Accepts only a list with at most one locant.
	 */
	protected MolAtom getAtom(LocantList l) {
		if(l.size() > 1) throw new RuntimeException("Multiple locants unexpected");
		return getAtom(l.getSingleLocant());
	}

	public boolean hasLocantForSubstituent(Locant l){
		return hasLocant(l, true);
	}

	@Override
	final public boolean hasLocant(Locant l){
		return hasLocant(l, true);
	}

	/**
	 * Uses the testing mode of getAtom, so checking for a locant looks the atom up fully.
	 */
	public boolean hasLocant(Locant l,boolean strictGreek){
		return getAtom(l, strictGreek, true) != null;
	}

	/**
	 * Sentinel returned by getAtom(StereoNumber) when the candidate centres differ; applyStereo
	 * compares against it by identity.
	 */
	private final static MolAtom ambiguous = new MolAtom(0);
	
	/**
	 * Unlocated: skeleton atoms still at chirality 3 are the candidates. None gives null, all
	 * equivalent gives the first, otherwise the sentinel.
	 */
	public MolAtom getAtom(StereoNumber locant){
		if(!locant.empty){
			return getAtom(locant.getBasicLocant());
		}
		ArrayList<MolAtom> candidates = new ArrayList<MolAtom>();
		for(MolAtom a: parentAtoms()){
			if(!canBecomeChiral(a)) continue;
			candidates.add(a);
		}
		if(candidates.size() == 0) return null;
		if(allEquivalent(getParentMol(), candidates)){
			return candidates.get(0);
		}
		return ambiguous;
	}
	
	private boolean canBecomeChiral(MolAtom a){
		Molecule m = getMol();
		int index = m.indexOf(a);
		return m.getChirality(index) == 3;
	}
	
	public final MolAtom getAtom(Locant l){
		return getAtom(l,false,false);
	}

	/**
	 * Tries in order: the core lookup, each suffix, the locant's getAtomHarder, a Greek letter
	 * read as a number, and the parent's Greek lookup.
	 */
	public MolAtom getAtom(Locant l,boolean strictGreek,boolean testing){
		MolAtom res = getAtomInCore(l);
		if(res != null) return res;
		if(suffixes != null){
			for(Suffix s: suffixes){
				res = s.getLocantFromParent(l);
				if(res != null) return res;
			}
		}
		if(l != null){
			res = l.getAtomHarder(this);
			if(res != null) return res;
		}

		res = getAtomGreek(l, strictGreek, testing);
		if(res != null) return res;

		if(parent != null){
			res = parent.getAtomGreek(l, strictGreek, testing);
			if(res != null) return res;
		}
		return null;
	}

	/**
	 * Only unprimed Greek letters count, and strict mode refuses cyclic parts. The letter's number
	 * is raised by one when shiftGreekLocants holds.
	 */
	private MolAtom getAtomGreek(Locant l, boolean strict, boolean testing) {
		if(l != null && l.isGreekLetter()){
			if(l.getPrimes() != 0) return null;
			if(strict && isCyclic()) return null;
			Locant asNumber = new SimpleLocant(UtilLegacy.greekLetterToNumbering(l.getValue()));
			asNumber.setPrimes(l.getPrimes());
			if(shiftGreekLocants()){
				asNumber.setValue(asNumber.getValue() + 1);
			}
			return getAtom(asNumber, false,testing);
		}
		return null;
	}

	/**
	 * Among cyclic parts only piperidine and pyridine shift, and acids always shift. Other parts
	 * shift when they carry oyl, ionyl, nitrile, aldehyde or al, or when atom 1 has no hydrogens.
	 */
	boolean shiftGreekLocants(){
		if(isCyclic()){
			if(!is("piperidine") && !is("pyridine")){
				return false;
			}
			return true;
		}
		if(isAcid()) {
			return true;
		}
		if((getSuffix("oyl") == null)
				&& (getSuffix("ionyl") == null)
				&& (getSuffix("nitrile") == null)
				&& (!hasSuffixName("aldehyde"))
				&& (!hasSuffixName("al"))){
			MolAtom one = getAtom(SimpleLocant.One);
			if(one != null && Util.getImplicitHcount(one) == 0){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * A null locant means defaultRadical, else the atom labelled '1'.
	 */
	public MolAtom getAtomInCore(Locant l) {
		if(l != null){
			return l.getAtom(this);
		}

		MolAtom res = getLocantMap().get("defaultRadical");
		if(res != null){
			return res;
		}
		res = getLocantMap().get("1");
		if(res != null){
			return res;
		}
		return null;
	}

	/**
	 * Runs once per molecule. Tries a located radical suffix, then a located ylene (order 2, and
	 * an error without a parent), then the locants before the name. Next come defaultRadical, def,
	 * locant 1 and defCon. A multiRadical key without defaultRadical leaves no single radical.
	 */
	public void setRadical() {
		Molecule m = getMol();
		if(getRadical(m) != null) return;
		if(radical != null){
			m.properties().setObject(RADICAL_BOND, radical.getRadical());
			if(radical.hasLocant()){
				MolAtom radicalAtom = getAtom(radical.getLocant());
				if(radicalAtom.getParent() != m) {
					throw new RuntimeException("Radical not in own structure");
				}
				m.properties().setObject(RADICAL_ATOM,radicalAtom);
				return;
			}
		}

		Suffix ylene = getSuffix("ylene");
		if(ylene != null){
			if(parent == null){
				throw new RuntimeException("Ethylene and such not yet implemented");
			}
			m.properties().setObject(RADICAL_BOND, 2);
			if(ylene.hasLocant()){
				m.properties().setObject(RADICAL_ATOM,getAtom(ylene.getLocant()));
				return;
			}
		}
		if(locantsBefore != null && locantsBefore.hasLocant()){
			m.properties().setObject(RADICAL_ATOM,getAtom(locantsBefore));
			if(m.properties().getObject(RADICAL_BOND) == null){
				m.properties().setObject(RADICAL_BOND, 1);
			}
			return;
		}

		MolAtom a = getLocantMap().get("defaultRadical");
		if(a == null && getLocantMap().containsKey("multiRadical")){
			return;
		}
		if(a == null){
			a = getLocantMap().get("def");
		}
		if(a == null){
			a = getAtom(SimpleLocant.One);
		}
		if(a == null){
			a = getLocantMap().get("defCon");
		}
		m.properties().setObject(RADICAL_ATOM,a);
		if(m.properties().getObject(RADICAL_BOND) == null){
			int value;
			// Radical value 6 on the chosen atom gives bond order 2 and value 3 gives order 3. The
			// radical is then cleared, and any other value gives order 1.
			if(a != null && a.getRadical() == 6) {
				value = 2;
				a.setRadical(0);
				a.setValenceProp(-1);
			}else if(a != null && a.getRadical() == 3) {
				value = 3;
				a.setRadical(0);
				a.setValenceProp(-1);
			}else {
				value = 1;
			} 
			m.properties().setObject(RADICAL_BOND, value);
		}
	}

	/**
	 * Overwrites both properties on the current molecule.
	 */
	public void setRadical(MolAtom radical,int bondType){
		getParentMol().properties().setObject(RADICAL_ATOM,radical);
		getParentMol().properties().setObject(RADICAL_BOND, bondType);
	}

	public void setRadicalBond(int type){
		Molecule m = getMol();
		m.properties().setObject(RADICAL_BOND, type);
	}

	/**
	 * Reads the order recorded by setRadical, building the molecule first if needed.
	 */
	int getRadicalBond(){
		return (Integer)getMol().properties().getObject(RADICAL_BOND);
	}

	private void connect(Molecule part){
		getMol().fuse(part);
	}

	/**
	 * Replaces by substring within the whole alias string and drops the locant map after a change.
	 */
	public void replaceKeyword(MolAtom a,String key, String newKey) {
		String loc = getLocant(a);
		if(loc != null && loc.contains(key)){
			setLocant(a, getLocant(a).replace(key, newKey));
			_locantMap = null;
			return;
		}
	}

	/**
	 * A null atom or a missing alias gives false; otherwise one comma-separated label must equal
	 * the key exactly.
	 */
	public static boolean hasKeyword(MolAtom a,String key) {
		if(a == null) return false;
		String locant = getLocant(a);
		if(locant == null) return false;
		String[] locants = TextUtils.split(locant, ',');
		for(String l: locants){
			if(l.equals(key)) return true;
		}
		return false;
	}


	/**
	 * Shows the current molecule as CXSMILES, '[]' when none is built and '[exn]' when export
	 * fails.
	 */
	public String toStringWithStructure() {
		String repr;
		if(_mol == null) {
			repr = "[]";
		} else {
			try {
				repr = _mol.toFormat("cxsmiles");
			}catch(Exception e) {
				repr = "[exn]";
			}
		}
		return (super.toString()) + " " + repr;
	}


	public boolean isAcetate() {
		return getName().endsWith("ate");
	}


	public Str getParent(){
		return parent;
	}

	public void setParent(Str parent) {
		this.parent = parent;
	}

	public boolean hasParent() {
		return parent != null;
	}


	public LocantList getLocantInParent() {
		return locantInParent;
	}

	public int hydroCount(){
		return getHydros().size();
	}

	public List<Hydro> getHydros(){
		return modifiers.getAll(Hydro.class);
	}

	public void removeLocant(int i) {
		locantInParent.removeLocant(i);
	}

	public boolean isSeparate() {
		return false;
	}
	
	/**
	 * Hemihydrate and perchlorate are treated as separate fragments.
	 */
	public boolean isSeparateFragment(){
		// cannotBeParent follows this check, so these fragments are never used as parents.
		if(is("hemihydrate") || is("perchlorate")) return true;
		return false;
	}

	@Override
	public boolean cannotBeParent(){
		if(isSeparateFragment()) return true;
		return false;
	}

	protected void changeAtom(MolAtom atom, int atno){
		atom.setAtno(atno);
	}
	
	protected void changeAtom(MolAtom atom,HeteroAtomStr into){
		changeAtom(atom, into.getAtno());
		if(into.getCharge() != 0){
			atom.setCharge(into.getCharge());
		}
	}

	/**
	 * Only a single-character value qualifies. In strict mode an ol suffix absorbs it, renamed
	 * with the atom's name in front.
	 */
	public boolean consumeAtom(Str atom,boolean strict) {
		String a = atom.getValue();
		if(a.length() != 1) return false;
		if(strict){
			Suffix ol = getSuffix("ol");
			if(ol != null){
				ol.setName(atom.getName() + "ol");
				ol.setValue(a);
				return true;
			}
		}
		return false;
	}

	public boolean consume(LocantList locants, int mul) {
		return false;
	}

	public boolean isModified(){
		if(substituents == null && suffixes == null){
			return false;
		}
		return true;
	}

	public boolean isSimpleEther(){
		return false;
	}

	/**
	 * Null when the whole molecule has no double bond or more than one.
	 */
	public MolBond getSingleDoubleBond() {
		MolBond res = null;
		for(MolBond b: getParentMol().getBondArray()) {
			if(b.getType() == 2) {
				if(res != null) {
					return null;
				}
				res = b;
			}
		}
		return res;
	}

	/**
	 * Like getSingleDoubleBond, but only the skeleton's bonds are counted.
	 */
	public MolBond getSingleDoubleBondParent() {
		MolBond res = null;
		for(MolBond b: parentBonds()) {
			if(b.getType() != 2) continue;
			if(res == null) {
				res = b;
			}else {
				return null;
			}
		}
		return res;
	}

	/**
	 * Adds the suffix count to each child's multiplicity. Example: one suffix and a child of
	 * multiplicity 2 give 3.
	 */
	int getConnectionCount() {
		int res = 0;
		if(suffixes != null) {
			res += suffixes.size();
		}
		if(substituents != null) {
			for(Str s: substituents) {
				res += s.multiplicity;
			}
		}
		return res;
	}

	/**
	 * Add Sgroup to a molecule that contains 
	 * one or more atoms. The sgroup will contain 
	 * given atom.
	 * @param a The new sgroup will contain this MolAtom.
	 * @param key fieldname of sgroup
	 * @param value fielddata of the Sgroup
	 */
	public void attachData(Molecule res, MolAtom a, String key, String value) {
		DataSgroup data = new DataSgroup(res);
		data.add(a);
		data.setFieldName(key);
		data.setData(value);
		res.addSgroup(data, false);
	}

	/**
	 * Stores the number as decimal text, which handleDelayedActions parses back with
	 * Integer.parseInt.
	 */
	public void attachData(Molecule res, MolAtom a, String key, int value) {
		DataSgroup data = new DataSgroup(res);
		data.add(a);
		data.setFieldName(key);
		data.setData(value + "");
		res.addSgroup(data, false);
	}

	/**
	 * Puts both bond ends in the group; handleDelayedActions reads them back as atom 0 and atom 1
	 * to find the bond.
	 */
	private void attachData(Molecule mol, MolBond bond, String key, int value) {
		DataSgroup data = new DataSgroup(mol);
		data.add(bond.getAtom1());
		data.add(bond.getAtom2());
		data.setFieldName(key);
		data.setData(value + "");
		mol.addSgroup(data, false);
	}

	/**
	 * Configuration assumed for the built centres; changeStereo reverses them for any other D/L
	 * value.
	 */
	int getDefaultStereo() {
		return 0;
	}

	public boolean isMultipliedStructure(){
		return endsWith("bis");
	}

	@Override
	public Str toStructure() {
		return this;
	}

	public boolean isDetachedSubstituent(){
		return false;
	}

	public boolean isSubstituentOrSeparate(){
		return false;
	}

	/**
	 * True when this part has the end2 special locant.
	 */
	public boolean connectsTwiceToParent(){
		return hasLocant(SpecialLocant.end2);
	}

	
}
