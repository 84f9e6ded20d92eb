package beldetia.naming.n2s;

/**
 * Kinds of ambiguous interpretation. Whether one may be used depends on the ambiguity level of
 * the current options ({@link Options#ambiguitySettings}): 0 allows none, 10 allows all.
 */
public enum Ambiguity {
	/** A locant assumed where the name gives none but the parent has a usual one. */
	defaultLocant(1),
	/** Stereodescriptors that cannot be placed, or that fit more than one position. */
	stereochemistry(5),
	/** A substituent that cannot be connected because its locant is missing. */
	missingLocant(5),
	/** Input that looks like an error, e.g. empty brackets. */
	suspicious(10);

	private final int level;

	private Ambiguity(int level) {
		this.level = level;
	}

	/**
	 * @return whether this ambiguity is allowed by the current options; if so, the result is
	 * marked as ambiguous
	 */
	public boolean allow() {
		Settings settings = N2S.getOptions().ambiguitySettings;
		// A missing setting allows nothing, like level 0. A kind is allowed once the job's level
		// reaches the kind's own level, so level 5 allows defaultLocant, stereochemistry and
		// missingLocant but not suspicious.
		if (settings == null || settings.level < level) {
			return false;
		}
		// The result is marked only when the ambiguity is allowed, so a refused kind leaves the
		// state unchanged.
		N2S.getState().ambiguous = true;
		return true;
	}

	/**
	 * The ambiguity level of an import job.
	 */
	public static class Settings {
		final int level;

		public Settings(int level) {
			this.level = level;
		}
	}
}
