package beldetia.naming.n2s;

public class Options implements Cloneable {
	public enum OnOffDefault {
		On,Off,Default;

		/**
		 * Maps a boolean to On or Off only; Default is never produced here.
		 */
		public static OnOffDefault create(boolean value) {
			return value ? On : Off;
		}
	}

	Options() {
		// Package-private defaults use ambiguity level 5; systematic stays null and the other
		// flags keep their field defaults.
		ambiguitySettings = new Ambiguity.Settings(5);
	}

	public Options(Boolean systematic, boolean ocrCorrection,
			boolean dataMining, int ambiguous, boolean convertIons,
			boolean useRGroupAttachments) {
		this.systematic = systematic;
		this.ocrCorrection = ocrCorrection;
		this.dataMining = dataMining;
		this.convertIons = convertIons;
		this.ambiguitySettings = new Ambiguity.Settings(ambiguous);
		this.useRGroupAttachments = useRGroupAttachments;
	}
	
	/**
	 * Boxed Boolean: null is a third state besides true and false.
	 */
	public Boolean systematic;
	public boolean ocrCorrection;
	public boolean dataMining;
	public boolean common = true;

	/**
	 * Whether the input name is a candidate for common chemical names.
	 */
	public boolean candidate = false;
	/** 
	 * Whether elements should be converted
	 */	
	public OnOffDefault convertElements = OnOffDefault.On;
	/**
	 * Whether charged fragments should be converted
	 */
	public boolean convertIons;
	/**
	 * Whether groups should be converted
	 */
	public boolean convertGroups = true;
	public Ambiguity.Settings ambiguitySettings;
	/**
	 * Whether R fragments should be interpreted as group attachment points
	 */
	public boolean useRGroupAttachments;
	/**
	 * If we want only to import chemical groups and not full molecules
	 */
	public boolean expectGroup;
	public boolean casNames = true;
	public boolean casNumbers = true;
	/**
	 * Checking that the molecule has correct valences after loading
	 */
	public boolean valenceCheck = true;
	/**
	 * Path of the user dictionary
	 */
	public String userDictPath;
	/**
	 * Address of the web service
	 */
	public String webservice;
	/**
	 * Display in English (default: false)
	 */
	public boolean displayEnglish = false;
	public boolean exemplified = false;
	
	/**
	 * Shallow copy: the copy shares the same ambiguitySettings instance, so setAmbiguous on one
	 * copy replaces the reference only in that copy.
	 */
	@Override
	public Options clone() {
		try {
			return (Options) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Cannot happen, implements Cloneable",e);
		}
	}

	public void setAmbiguous(int ambiguous) {
		ambiguitySettings = new Ambiguity.Settings(ambiguous);
	}
}
