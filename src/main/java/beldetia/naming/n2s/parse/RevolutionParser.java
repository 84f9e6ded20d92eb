/*
 * Turns the lexer's token list for a chemical name into one structure object by repeated local
 * rewriting. parse lets CASRewriter reorder the tokens and tries Compound.parseRatio; failing
 * that, parse0 calls rewriteOnce until no rule fires. rewriteOnce walks the rewriters array in
 * order and applies only the first rule that matches somewhere, so array order is the priority
 * order and every step starts again from the top. Most rules fold locants, multipliers, separators
 * and endings into a neighbouring Str; rules that split off a separate part put it in the shared
 * components list, which parse combines with the last remaining token. Bracket contents go through
 * the same rewriteOnce recursively, with insideBrackets set.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.CASRewriter;
import beldetia.naming.n2s.lex.data.AminoAcidStr;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.BridgeStr;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.EtherStr;
import beldetia.naming.n2s.lex.data.HydrazoneStr;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.MarkushStr;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.Number;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.SpecialStr;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

public class RevolutionParser {
	/**
	 * When set, every rewrite step prints the token list together with the name of the rule that
	 * produced it, and parse prints the display form of each finished component.
	 */
	public static boolean debug = false;

	/**
	 * Separator name compared against Separator.getName(); several rules accept it where a dash or
	 * a space is also accepted, and a few remove it outright.
	 */
	static final String zeroWidthSpace = "\u200b";
	/**
	 * Mirrors the -1 that the multiplier helpers return when a token is not a usable multiplier.
	 */
	public static final int NO_MUL = -1;

	/**
	 * Runs rewriteOnce to a fixed point, then expects exactly one token, which toStructure
	 * converts. An empty list yields null, so parse then relies on components alone. Two or more
	 * leftovers mean no rule could combine them, and the error quotes both the final and the
	 * starting lists.
	 */
	private Str parse0(ArrayList<Token> tokens) {
		// Captured before rewriting, because the rules mutate tokens in place and the error
		// message needs the starting form.
		String initialList = tokens.toString();
		while (true) {
			debugPrintStep(tokens);
			if (!rewriteOnce(tokens, false)) break;
		}
		if (tokens.size() == 1) return tokens.get(0).toStructure();
		if (tokens.size() >= 2) {
			throw new NameImportException.ParseException("Could not parse: " + tokens + " in " + initialList);
		}
		return null;
	}
	
	/**
	 * Shows the current list and, after the arrow, lastRewriter; rewriteOnce leaves that field
	 * alone when a BracketRewriter fired, so the name shown is the rule that acted inside the
	 * bracket.
	 */
	private void debugPrintStep(ArrayList<Token> tokens) {
		if (debug)
			System.out.println(tokens +  (lastRewriter == null ? "" : " <- " + lastRewriter.getName()));
	}

	/**
	 * Entry point for a name. Returns the single component directly, or an AggregateStr when rules
	 * moved extra parts into components; each component is marked isRoot first. Throws when
	 * nothing at all was produced, for example for an empty token list.
	 */
	public Str parse(ArrayList<Token> tokens, boolean dataMining) {
		// The rules only ever see the list CASRewriter returns, which may be in a different order
		// from the input.
		tokens = new CASRewriter(tokens, dataMining).reorder();
		// A non-null ratio result is returned at once, skipping the rewriters and the components
		// list entirely.
		Str res = Compound.parseRatio(tokens, dataMining);
		if (res != null) return res;
		res = parse0(tokens);
		// The main structure is appended after any parts the rules already moved to components, so
		// it is the last element of an aggregate.
		if (res != null) components.add(res);
		for (Str s: components) {
			s.isRoot = true;
			if (debug) System.out.println(s.display());
		}
		if (components.size() == 0) {
			throw new NameImportException("Empty name");
		} else if (components.size() == 1) {
			return components.get(0);
		} else {
			return new AggregateStr(components);
		}
	}

	/**
	 * Performs exactly one rewrite: the first rule in rewriters that matches anywhere in tokens
	 * wins, its counter is bumped and true is returned; false means nothing matched and the list
	 * is at a fixed point. Called with the top-level list and, with insideBrackets true, with the
	 * inner list of a BracketToken.
	 */
	boolean rewriteOnce(ArrayList<Token> tokens, boolean insideBrackets) {
		if (tokens.isEmpty()) return false;

		// The rightmost Str is flagged isRoot on every step, before any rule is tried.
		if (tokens.get(tokens.size() - 1) instanceof Str) 
			((Str)tokens.get(tokens.size() - 1)).isRoot = true;
		
		for (Rewriter w: rewriters) {
			if (w.rewriteSomewhere(tokens, insideBrackets)) {
				w.applications++;
				// A rule that moved a part out of the list, such as a salt, leaves it in
				// outsideComponent; collecting it here puts it into the final aggregate.
				if (w.outsideComponent != null) {
					components.add(w.outsideComponent);
				}
				// Bracket rules are not recorded because the recursive rewriteOnce inside the
				// bracket already set lastRewriter to the rule that did the work there.
				if (!(w instanceof BracketRewriter)) {
					lastRewriter = w;
				} 
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Base of every rule. Subclasses implement rewrite on a list that starts at the candidate
	 * position, and rewriteSomewhere chooses which positions are tried. before, insideBrackets and
	 * outsideComponent are per-instance scratch fields, and pass tells apart instances of one
	 * class that sit at several places in the rule table.
	 */
	abstract static class Rewriter {
		/**
		 * -1 means no pass number; pass(int) returns this so the table can write new X().pass(1)
		 * inline.
		 */
		int pass = -1;
		/**
		 * Successful applications of this instance, reported by printStats.
		 */
		int applications = 0;
		Rewriter pass(int pass) {
			this.pass = pass;
			return this;
		}
		/**
		 * Receives the tail of the token list starting at the candidate position and returns true
		 * when it rewrote it. The tail is a subList view, so its removals and insertions go
		 * straight into the parser's list.
		 */
		abstract boolean rewrite(List<Token> l);
		/**
		 * Token just left of the tail handed to rewrite, or null when the tail is the whole list;
		 * rules read it as context without changing it.
		 */
		Token before;
		boolean insideBrackets;
		/**
		 * When set, a dash (or, for removeSpaceBefore, a space) directly in front of a successful
		 * match is deleted afterwards.
		 */
		boolean removeDashBefore = false;
		boolean removeSpaceBefore = false;
		/**
		 * Part moved out of the token list by this rule; rewriteOnce adds it to components after
		 * the rule fires.
		 */
		Str outsideComponent;
		/**
		 * Sets insideBrackets only for the duration of the scan and restores the old value in
		 * finally, because BracketRewriter re-enters rewriteOnce and the same rule instance may
		 * run nested on a bracket's inner list.
		 */
		final boolean rewriteSomewhere(ArrayList<Token> tokens, boolean insideBrackets) {
			boolean previousInsideBrackets = this.insideBrackets;
			this.insideBrackets = insideBrackets;
			try {
				return rewriteSomewhere(tokens);
			} finally {
				this.insideBrackets = previousInsideBrackets;
			}
		}
		/**
		 * Default scan: the whole list first, then each tail from index 1 onward, stopping at the
		 * first position where rewrite succeeds.
		 */
		boolean rewriteSomewhere(ArrayList<Token> tokens) {
			before = null;
			if (rewrite(tokens)) return true;
			for (int i = 1; i < tokens.size(); i++) {
				before = tokens.get(i - 1);
				if (rewrite(tokens.subList(i, tokens.size()))) {
					// The dash before the match goes only when it is the first token or follows a
					// structure, bracket or ending; in [Str, -, match] it is removed, in
					// [LocantList, -, match] it stays because beforeDash rejects a locant list.
					if (removeDashBefore && RevolutionParser.sep(before, "-") &&
						(i == 1 || beforeDash(tokens.get(i-2)))) {
						tokens.remove(i-1);
					}
					// before cannot be both a dash and a space, so at most one of the two removals
					// happens.
					if (removeSpaceBefore && RevolutionParser.sep(before, " ")) {
						tokens.remove(i-1);
					}
					return true;
				}
			}
			return false;
		}
		/**
		 * Simple class name plus the pass when one was set, for example SubstituentWithLocant(pass
		 * 1).
		 */
		public String getName() {
			return getClass().getSimpleName() + (pass == -1 ? "":"(pass " + pass + ")");
		}
		@Override
		public String toString() {
			return getName();
		}
	}

	/**
	 * Cursor-style rule base. rewriteSomewhere fixes currentStart at each index in turn, and
	 * rewrite() reads forward with matcher helpers that advance current only on success. Offsets
	 * in get, remove, add and set are relative to currentStart, so get(-1) is the token before the
	 * match, and every removal shifts later offsets down by one.
	 */
	abstract static class PrettyRewriter extends Rewriter {
		/**
		 * List being scanned; only valid while rewriteSomewhere runs, which saves and restores it
		 * for nested use.
		 */
		private ArrayList<Token> tokens;
		/**
		 * Index in tokens where the current match attempt begins.
		 */
		private int currentStart;
		/**
		 * Read position relative to currentStart; matchers consume by incrementing it, so current
		 * is also the length of the prefix matched so far.
		 */
		int current;
		abstract boolean rewrite();
		/**
		 * Returned by multiplierOrPer for the word per, kept apart from the -1 no-multiplier
		 * value.
		 */
		static final int PER = -2;
		@Override
		public String toString() {
			return tokens.toString() + " [start=" + currentStart + "]";
		}
		/**
		 * Number of tokens from the match start to the end of the list.
		 */
		int length() {
			return tokens.size() - currentStart;
		}
		/**
		 * Offsets outside the list give null instead of throwing, so callers can probe past either
		 * end; at the list start get(-1) is null.
		 */
		Token get(int offset) {
			offset += currentStart;
			if (offset < 0 || offset >= tokens.size()) return null;
			return tokens.get(offset);
		}
		Token remove(int offset) {
			return tokens.remove(currentStart + offset);
		}
		/**
		 * Deletes tokens at the match start until until, compared by identity, sits there; until
		 * must lie at or after currentStart.
		 */
		void removeUntil(Token until) {
			while (tokens.get(currentStart) != until) {
				tokens.remove(currentStart);
			}
		}
		/**
		 * Live view from the match start; edits through it change the scanned list.
		 */
		List<Token> tokens() {
			return tokens.subList(currentStart, tokens.size());
		}
		/**
		 * Live view of what follows the consumed prefix.
		 */
		List<Token> remainingTokens() {
			return tokens.subList(currentStart + current, tokens.size());
		}
		/**
		 * Removes the consumed tokens 0..current-1 and returns their names joined in list order,
		 * so di, meth, ylene give dimethylene.
		 */
		String removeAllAndGetName() {
			return removeAndGetName(tokens(), 0, current - 1);
		}
		/**
		 * Consumes the next token when its name equals name exactly; unlike the static sep(Token,
		 * String) it accepts any token type, not just a Separator.
		 */
		boolean sep(String name) {
			Token t = get(current);
			if (t != null && t.getName().equals(name)) {
				current++;
				return true;
			}
			return false;
		}
		final boolean sep(Token t, String name) {
			return RevolutionParser.sep(t, name);
		}
		/**
		 * Tries a zero-width space and then a space, in that order, reporting whether either was
		 * found; the |= makes the second attempt run even after the first succeeded.
		 */
		final boolean space() {
			boolean res = sep(zeroWidthSpace);
			res |= sep(" ");
			return res;
		}
		/**
		 * Matches the token's value, not name. 
		 */
		boolean tok(String value) {
			// Expects a token at current, since it calls isVal on it directly.
			Token t = get(current);
			if (!t.isVal(value)) return false;
			current++;
			return true;
		}
		
		/**
		 * Exact name match by String.equals that consumes the token on success.
		 */
		boolean name(String name) {
			if (name(current, name)) { 
				current++;
				return true;
			}
			return false;
		}
		/**
		 * Like name(String), but matches through RevolutionParser.name and so UtilLegacy.isName
		 * instead of String.equals.
		 */
		boolean nameE(String name) {
			if (nameE(current, name)) { 
				current++;
				return true;
			}
			return false;
		}
		/**
		 * Accepts the word only as a bare token: a Str that already carries suffixes or
		 * substituents is rejected and the cursor moved back over it.
		 */
		boolean nameUnchanged(String name) {
			if (!nameE(name)) return false;
			Token t = get(current - 1);
			if (!(t instanceof Str)) return true;
			Str str = (Str) t;
			if (str.suffixes == null && str.substituents == null) return true;
			current--;
			return false;
		}
		boolean name(int offset, String name) {
			Token t = get(offset);
			return t != null && t.getName().equals(name);
		}
		boolean name(int offset, String name1, String name2) {
			Token t = get(offset);
			if (t == null) return false;
			String name = t.getName();
			return name.equals(name1) || name.equals(name2);
		}
		boolean nameE(int offset, String name) {
			return RevolutionParser.name(get(offset), name);
		}
		/**
		 * Advances only when a multiplier was read; a -1 result leaves current where it was.
		 */
		int multiplier() {
			int res = RevolutionParser.multiplier(get(current));
			if (res != -1) current++;
			return res;
		}
		/**
		 * Accepts any Number, whatever its number type.
		 */
		int anyMultiplier() {
			int res = RevolutionParser.anyMultiplier(get(current));
			if (res != -1) current++;
			return res;
		}
		int cycloMultiplier() {
			int res = RevolutionParser.cycloMultiplier(get(current));
			if (res != -1) current++;
			return res;
		}
		/**
		 * A Number that isComplexMultiplier is only accepted when a bracket follows; otherwise the
		 * advance is undone and -1 returned, while plain multipliers behave as in multiplier().
		 */
		int strictMultiplier() {
			int res = multiplier();
			if (res == -1) return res;
			Number n = (Number) get(current-1);
			if (n.isComplexMultiplier() && !(get(current) instanceof BracketToken)) {
				current--;
				return -1;
			}
			return res;
		}
		/**
		 * Consumes per and returns PER, or falls through to multiplier().
		 */
		int multiplierOrPer() {
			if (name("per")) return PER;
			return multiplier();
		}
		/**
		 * Reads a charge from the bracket at the given offset, directly after a structure, when that
		 * bracket holds only a locant list of type 4. It does not move the cursor, so callers advance
		 * current themselves.
		 */
		Integer ionCharge(int offset) {
			if (!(get(offset) instanceof BracketToken)) return null;
			BracketToken b = (BracketToken) get(offset);
			if (b.inside.size() == 1 && b.inside.get(0) instanceof LocantList) {
				LocantList l = (LocantList) b.inside.get(0);
				if (l.getType() != 4) return null;
				// Only the first locant's value is used as the signed charge.
				return l.getLocant(0).getValue();
			}
			return null;
		}
		/**
		 * Turns a successful consume into a lookahead by stepping back, keeping the result;
		 * !peek(sep(" ")) thus checks for a space without taking it.
		 */
		boolean peek(boolean res) {
			if (res) current--;
			return res;
		}
		boolean peek(Token t) {
			return peek(t != null);
		}
		/**
		 * Always true: the matcher passed in has already run and consumed its token if it matched,
		 * so optional(sep("-")) reads as skip a dash if one is there.
		 */
		boolean optional(Object o) {
			return true;
		}
		/**
		 * True when the consumed prefix reaches the end of the list.
		 */
		boolean eol() {
			return current + currentStart == tokens.size();
		}
		/**
		 * True only when the match starts at index 0 of the scanned list, which inside brackets is
		 * the bracket's first token.
		 */
		boolean atBegining() {
			return currentStart == 0;
		}
		/**
		 * Context before the match: nothing precedes it, or a space does.
		 */
		boolean atBeginningOrAfterSpace() {
			return get(-1) == null || name(-1, " ");
		}
		/**
		 * Context at the cursor: end of list, or a space.
		 */
		boolean atEndOrBeforeSpace() {
			return get(current) == null || name(current, " ");
		}
		void add(int offset, Token t) {
			tokens.add(currentStart + offset, t);
		}
		void set(int offset, Token t) {
			tokens.set(currentStart + offset, t);
		}
		/**
		 * Returns the token at the cursor and advances, even when that token is null past the end.
		 */
		Token nextToken() {
			return get(current++);
		}
		/**
		 * Consumes a LocantList only when getType() is 5; other lists and other tokens give null.
		 */
		LocantList fusion() {
			if (!(get(current) instanceof LocantList)) return null;
			LocantList res = (LocantList) get(current);
			if (res.getType() != 5) return null;
			current++;
			return res;
		}
		/**
		 * Reads a locant list with its dash or zero-width space (brackets not allowed) and keeps
		 * it only when the static simpleLocants accepts it; otherwise the cursor is restored,
		 * separator included.
		 */
		LocantList simpleLocants() {
			int oldCurrent = current;
			LocantList res = locants(false, false);
			if (RevolutionParser.simpleLocants(res))
				return res;
			current = oldCurrent;
			return null;
		}
		/**
		 * Takes a LocantList without needing any separator after it.
		 */
		LocantList rawLocants() {
			Token cur = get(current);
			if (!(cur instanceof LocantList))
				return null;
			current++;
			return (LocantList) cur;
		}
		/**
		 * A LocantList followed by an optional dash.
		 */
		LocantList locantsFlex() {
			LocantList res = rawLocants();
			if (res == null)
				return null;
			sep("-");
			return res;
		}
		LocantList locants() {
			return locants(true, false);
		}
		/**
		 * A bare LocantList counts only with a dash or zero-width space right after it, and both
		 * are consumed, so current moves by 2; without that separator the result is null even when
		 * brackets are allowed. With no LocantList at the cursor, allowBrackets lets a bracketed
		 * list through instead.
		 */
		LocantList locants(boolean allowBrackets, boolean allowZeroWidthSpace) {
			if (get(current) instanceof LocantList) {
				Token next = get(current + 1);
				if (sep(next, "-") || sep(next, zeroWidthSpace)) {
					current += 2;
					return (LocantList) get(current - 2);
				}
				return null;
			} else if (allowBrackets) {
				return bracketedLocants();
			}
			return null;
		}
		/**
		 * A bracket holding exactly one LocantList yields that list and consumes the bracket.
		 */
		LocantList bracketedLocants() {
			if (get(current) instanceof BracketToken) {
				BracketToken b = (BracketToken) get(current);
				if (b.inside.size() == 1 && b.inside.get(0) instanceof LocantList) {
					current++;
					return (LocantList) b.inside.get(0);
				}
			}
			return null;
		}
		/**
		 * Only a one-entry list whose locant is an AtomLocant; its separator is not consumed.
		 */
		AtomLocant atomLocant() {
			if (get(current) instanceof LocantList) {
				LocantList l = (LocantList) get(current);
				if (l.size() == 1 && l.getLocant(0) instanceof AtomLocant) {
					current++;
					return (AtomLocant) l.getLocant(0);
				}
				return null;
			}
			return null;
		}
		/**
		 * Accepts a Str or a bracket that wraps a single Str, consuming that one token.
		 */
		Str structure() {
			Str res = structureMaybeInBrackets(get(current));
			if (res != null) {
				current++;
			}
			return res;
		}
		/**
		 * Same as structure(), but special, bridge and hetero-atom structures are rejected without
		 * consuming.
		 */
		Str normalStructure() {
			Str res = structureMaybeInBrackets(get(current));
			if (res instanceof SpecialStr || res instanceof BridgeStr || res instanceof HeteroAtomStr) {
				res = null;
			}
			if (res != null) {
				current++;
			}
			return res;
		}
		/**
		 * Unlike structure(), a Str inside a bracket is not accepted.
		 */
		Str structureNoBracket() {
			Token t = get(current);
			if (t instanceof Str) {
				current++;
				return (Str) t;
			}
			return null;
		}
		/**
		 * Hydro tokens without locants only; indicatedH takes the ones that have locants.
		 */
		Hydro hydro() {
			Token t = get(current);
			if (t instanceof Hydro) {
				Hydro h = (Hydro) t;
				if (h.getLocants() == null) {
					current++;
					return h;
				}
			}
			return null;
		}
		Hydro indicatedH() {
			Token t = get(current);
			if (t instanceof Hydro) {
				Hydro h = (Hydro) t;
				if (h.getLocants() != null) {
					current++;
					return h;
				}
			}
			return null;
		}
		/**
		 * Consumes the token only when the static hetero test passes and wraps it with
		 * HeteroAtomStr.create.
		 */
		HeteroAtomStr hetero() {
			Token t = get(current);
			if (!RevolutionParser.hetero(t)) return null;
			current++;
			return HeteroAtomStr.create(t);
		}
		EndingToken ending() {
			Token t = get(current);
			if (t instanceof EndingToken) {
				current++;
				return (EndingToken) t;
			}
			return null;
		}
		BracketToken bracket() {
			Token t = get(current);
			if (t instanceof BracketToken) {
				current++;
				return (BracketToken) t;
			}
			return null;
		}
		@Override
		boolean rewriteSomewhere(ArrayList<Token> tokens) {
			ArrayList<Token> previousTokens = this.tokens;
			int previousCurrentStart = currentStart;
			int previousCurrent = current;
			
			try {
				this.tokens = tokens;
				for (int i = 0; i < tokens.size(); i++) {
					currentStart = i;
					// Each attempt reads from its own start, so the cursor resets at every index.
					current = 0;
					if (rewrite()) {
						if (removeSpaceBefore && name(-1, " ")) {
							remove(-1);
						}
						// A dash or comma before the match goes only when the token two back is a
						// structure, bracket or ending; a leading dash, or one after a locant
						// list, stays because beforeDash rejects null and locant lists.
						if (removeDashBefore && name(-1, "-", ",") &&
								beforeDash(get(-2))) {
							remove(-1);
						}
						return true;
					}
				}
				return false;
			} finally {
				this.tokens = previousTokens;
				currentStart = previousCurrentStart;
				current = previousCurrent;
			}
		}

		@Override
		boolean rewrite(List<Token> l) {
			// PrettyRewriter subclasses implement rewrite() instead, and reaching the list-based
			// entry point is treated as a failure.
			throw new NameImportException.Failure("Not used in PrettyRewriter");
		}
	}

	/**
	 * Scans right to left: tails starting at size-2 down to 1, then the whole list, so the
	 * rightmost match is rewritten first. For a list of 5 tokens the tails at 3, 2 and 1 are
	 * tried, then index 0; a tail made of the last token alone is never tried.
	 */
	abstract static class BackwardsRewriter extends Rewriter {
		@Override
		boolean rewriteSomewhere(ArrayList<Token> tokens) {
			for (int i = tokens.size() - 1; --i >= 1; ) {
				before = tokens.get(i-1);
				if (rewrite(tokens.subList(i, tokens.size()))) return true;
			}
			before = null;
			if (rewrite(tokens)) return true;
			return false;
		}
	}

	/**
	 * Only ever matches with the whole list at index 0, so before is always null.
	 */
	abstract static class GlobalRewriter extends Rewriter {
		@Override
		boolean rewriteSomewhere(ArrayList<Token> tokens) {
			before = null;
			if (rewrite(tokens)) return true;
			return false;
		}
	}

	/**
	 * Drops the dash after any Number: [Number, -, Str] becomes [Number, Str], while [Number, -,
	 * LocantList] is left alone.
	 */
	static class MultiplierDash extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (anyMultiplier(get(l, 0)) != -1 && sep(get(l, 1), "-")) {
				if (get(l, 2) instanceof LocantList) return false;
				l.remove(1);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Handles a dash followed by a zero-width space: after a locant list only the zero-width space
	 * goes, leaving an ordinary locant-dash pair; after a multiplier both separators go.
	 */
	static class CasMultiplierAtEnd extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (sep(get(l, 1), "-") && sep(get(l, 2), zeroWidthSpace)) {
				if (l.get(0) instanceof LocantList) {
					l.remove(2);
					return true;
				} 
				if (multiplier(l.get(0)) != -1) {
					l.remove(2);
					l.remove(1);
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Joins an optional locant list of 1,1 or 1,1', the word bi, phen and yl into one biphenyl
	 * structure with fixed SMILES and position labels; any other locant list rejects the match.
	 * The phen object is reused and renamed.
	 */
	static class Biphenyl extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if (locants != null) {
				if (locants.size() != 2) return false;
				if (!locants.getLocant(0).equals(SimpleLocant.One)) return false;
				if (!locants.getLocant(1).equals(SimpleLocant.One) &&
					!locants.getLocant(1).equals(SimpleLocant.OnePrime)) return false;
			}
			if (!name("bi"))
				return false;
			Str biphenyl = structure();
			if (!Str.is(biphenyl, "phen") || !name("yl"))
				return false;
			// Removes the consumed tokens from right to left so lower offsets stay valid, then
			// reinserts the phen object at the start.
			for (int i = current; --i >= 0; ) 
				remove(i);
			add(0, biphenyl);
			biphenyl.setName("biphenyl");
			biphenyl.setValue("c1ccc(cc1)c1ccccc1 |$4;3;2;1;6;5;1';2';3';4';5';6'$|");
			return true;
		}
	}
	
	/**
	 * phosphoro, multiplier, a one-atom Str and an ite or ate ending (optionally after id) become
	 * a single StructureToken: P bonded to mul copies of the atom and 3-mul hydroxy groups, with
	 * =O added for ate. For mul 2 and atom value X with ite the SMILES begins P([X])([X])(O).
	 */
	static class Phosphoro extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!name(l, 0, "phosphoro"))
				return false;
			int mul = RevolutionParser.multiplier(get(l, 1));
			if (mul == -1) return false;
			if (!(get(l, 2) instanceof Str))
				return false;
			Str atom = (Str) get(l, 2);
			if (!atom.isMonoAtomic())
				return false;
			String ending;
			// Index of the last consumed token: 3 for ite or ate directly, 4 when id stands
			// between.
			int max = 3;
			if (name(l, 3, "ite")) {
				ending = " |$0;0;0;0;$|";
			} else if (name(l, 3, "id") && name(l, 4, "ite")) {
				ending = "  |$0;0;0;0;$|";
				max = 4;
			} else if (name(l, 3, "ate")) {
				ending = "=O  |$0;0;0;0;$|";
			} else if (name(l, 3, "id") && name(l, 4, "ate")) {
				ending = "=O  |$0;0;0;0;$|";
				max = 4;
			} else {
				return false;
			}
			// The name is built from phosphoro, the multiplier, the atom and the ite or ate token;
			// an id token is not part of it.
			String name = l.get(0).toString() + l.get(1) + l.get(2) + l.get(max);
			for (int i = max; i >= 0; i--) {
				l.remove(i);
			}
			String s = "P";
			for (int i = 0; i < mul; i++) {
				s += "([" + atom.getValue() + "])";
			}
			// With mul 3 no hydroxy group is added at all.
			for (int i = mul; i < 3; i++) {
				s += "(O)";
			}
			s += ending;
			l.add(0, StructureToken.create(name, s));
			return true;
		}
	}

	/**
	 * Attaches an ending written after a space to the structure before it: Str, space, optional
	 * locants and dash, optional multiplier, ending. Pass 0 only acts at the list start or on an
	 * element and refuses ide suffixes; pass 1 instead refuses parents that cannot take a suffix.
	 */
	static class DetachedSuffix extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (structureMaybeInBrackets(get(l, 0)) == null) return false;
			if (!sep(get(l, 1), " ")) return false;
			Str parent = structureMaybeInBrackets(l.get(0));
			if (pass == 0) {
				if (before != null && !(parent instanceof ElementStr))
					return false;
			} else if (cannotHaveSuffix(parent)) {
				return false;
			}
			LocantList locants = null;
			int cur = 2;
			if (get(l, 2) instanceof LocantList && sep(get(l, 3), "-")) {
				locants = (LocantList) l.get(2);
				cur = 4;
			}
			int mul = RevolutionParser.multiplier(get(l, cur));
			// Without a multiplier one suffix is assumed and cur stays on the ending.
			if (mul == -1) mul = 1;
			else cur++;
			if (get(l, cur) instanceof Suffix) {
				Suffix suffix = (Suffix) l.get(cur);
				if (pass == 0 && suffix.endsWith("ide")) {
					return false;
				}
				// Removes offsets cur down to 1, so the parent at 0 is all that remains of the
				// match.
				for (int i = cur; i > 0; i--) {
					l.remove(i);
				}
				suffix.setSpaceSeparated(true);
				parent.addSuffix(suffix);
				return true;
			} else {
				Token t = get(l, cur);
				if (isEnding(t)) {
					// amide and salt are left to other rules, and on is only taken when a locant
					// list came with it.
					if (t.is("amide") || t.is("salt")) return false;
					if (t.is("on") && locants == null)
						return false;
					for (int i = cur; i > 0; i--) {
						l.remove(i);
					}
					Suffix suffix = asSuffix(t, locants, mul);
					suffix.setSpaceSeparated(true);
					parent.addSuffix(suffix);
					return true;
				} else {
					if (t.is("nitrate")) {
						// A nitrate Str is attached mul times to the parent as a space-separated
						// substituent and its tokens are removed.
						Str nitrate = (Str) t;
						nitrate.setSpaceSeparated(true);
						for (int i = 0; i < mul; i++) {
							parent.addSubstituent(nitrate);
						}
						for (int i = cur; i > 0; i--) {
							l.remove(i);
						}
					}
				} 
				return false;
			}
		}
	}

	/**
	 * Parent, space, optional locants, optional multiplier and a substituent. Without locants, a
	 * detached substituent is added mul times as clones; with locants, one substituent goes to the
	 * list's single simple locant. Parents that already have a yl suffix are skipped.
	 */
	static class DetachedSubstituent extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str parent = structure();
			if (!sep(" ")) return false;
			LocantList locants = locants();
			int mul = multiplier();
			Str sub = structure();
			if (parent == null || sub == null) return false;
			if (parent.hasSuffixName("yl")) return false;
			if (locants == null) {
				if (!sub.isDetachedSubstituent())
					return false;
				if (mul == -1) mul = 1;
				sub.setSpaceSeparated(true);
				sub.setMultiple(mul);
				// Each copy is a clone, so the mul substituents are separate objects sharing the
				// same multiple count.
				for (int i = mul; --i >= 0; ) {
					parent.addSubstituent(sub.clone());
				}
				// Deletes everything after the parent, which stays at offset 0.
				for (int j = current; --j > 0; ) {
					remove(j);
				}
				return true;
			} else {
				Locant locant = locants.getSimpleLocant();
				if (locant == null)
					return false;
				// The locant form needs the match to end the list or be followed by a space, which
				// is checked without consuming it.
				if (!eol() && !peek(sep(" "))) 
					return false;
				parent.addSubstituent(locant, sub);
				for (int i = current; --i > 0; ) {
					remove(i);
				}
				// The cursor is set just after the parent because everything behind it was
				// removed; a following space and the word ester are then removed as well.
				current = 1;
				if (sep(" ") && name("ester")) {
					sub.setSpaceSeparated(true);
					for (int j = current; --j > 0; ) {
						remove(j);
					}
				}
				return true;
			}
		}
	}
	
	/**
	 * A hetero atom directly before an acid StructureToken replaces the acid's last oxygen through
	 * replaceLastO, and the modifier token is dropped. Skipped after a multiplier or per, for
	 * nitrogen (atomic number 7), for a modifier with substituents, and when the acid's first atom
	 * is substitutable.
	 */
	static class AcidModifier extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mul = RevolutionParser.multiplier(get(-1));
			if (mul != -1 || name(-1, "per")) return false;
			HeteroAtomStr modifier = hetero();
			Str acid = structureNoBracket();
			if (modifier == null || acid == null) return false;
			if (modifier.getAtno() == 7) return false;
			if (modifier.substituents != null) return false;
			if (!acid.isAcid()) return false;
			
			if (acid.firstAtomSubstituable())
				return false;

			if (!(acid instanceof StructureToken)) return false;
			if (!((StructureToken)acid).replaceLastO(modifier)) return false;
			
			// Only the modifier is removed; the acid was changed in place and moves to offset 0.
			remove(0);
			return true;
		}
	}
	
	/**
	 * A locant list for which isOrthoMetaPara holds, then a dash and tol: the locants go into the
	 * tol Str and both tokens before it are removed. removeDashBefore also clears a dash left in
	 * front of the locants.
	 */
	static class Tolyl extends Rewriter {
		{
			removeDashBefore = true;
		}
		@Override
		boolean rewrite(List<Token> l) {
			if (!(l.get(0) instanceof LocantList))
				return false;
			LocantList locant = (LocantList) l.get(0);
			if (!locant.isOrthoMetaPara())
				return false;
			if (!sep(get(l, 1), "-") || !name(l, 2, "tol"))
				return false;
			Str tolyl = (Str) l.get(2);
			if (!tolyl.addLocantsBefore(locant))
				return false;
			l.remove(1);
			l.remove(0);
			return true;
		}
	}
	
	/**
	 * carbox directly before an acid-type EndingToken is dropped; any Radical: 0 entry in the
	 * ending's value is first rewritten to Radical:1.
	 */
	static class Carbox extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!name(l, 0, "carbox") || !(get(l, 1) instanceof EndingToken))
				return false;
			EndingToken acid = (EndingToken) l.get(1);
			if (acid.getType() != EndingToken.ACID_ENDING)
				return false;
			if (acid.getValue().indexOf("Radical:") != -1) {
				acid.setValue(acid.getValue().replaceAll("Radical:[ ]*0", "Radical:1"));
			}
			l.remove(0);
			return true;
		}
	}
	
	/**
	 * carbo, meth, oxy collapse into one carbomethoxy Str that reuses the oxy object; a meth-oxy
	 * or thi-oxo pair instead makes the first token an unlocated substituent of the second.
	 */
	static class OxyRewriter extends Rewriter {
		boolean isOxyUnit(List<Token> l) {
			if (name(l, 0, "meth") && name(l, 1, "oxy"))
				return true;
			else if (name(l, 0, "thi") && name(l, 1, "oxo"))
				return true;
			return false;
		}
		
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 2)
				return false;
			if (name(l, 0, "carbo") && name(l, 1, "meth") && name(l, 2, "oxy")) {
				Str oxy = (Str) l.get(2);
				oxy.setValue("COC=O |$;;1;;$|");
				oxy.setName("carbomethoxy");
				l.remove(1);
				l.remove(0);
				return true;
			} else if (isOxyUnit(l)) {
				Str sub = (Str) l.remove(0);
				((Str)l.get(0)).addSubstituent(null, sub);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * thio, seleno or telluro directly before a parent (optionally through a dash and zero-width
	 * space) is consumed by the parent through consumeAtom. After a locant and dash, or after a
	 * Number, only a phen parent or a single atom locant two tokens back is accepted. From pass 2
	 * on, a phen parent that does not consume the atom is rebuilt as a five-membered ring named
	 * after the atom plus phene.
	 */
	static class AtomModifierRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str atom = structure();
			// A dash is only allowed when a zero-width space follows it; a lone dash ends the
			// attempt.
			if (sep("-") && !sep(zeroWidthSpace))
				return false;

			Str parent = structure();
			if (atom == null || parent == null) return false;
			if (atom.isModified()) return false;
			if ((name(-1, "-") && (get(-2) instanceof LocantList)) || 
					get(-1) instanceof Number) {
				if (parent.is("phen")) {
					
				} else if (atomLocant(get(-2))) {
					
				} else {
					return false;
				}
			}
			if (atom.is("thio") || atom.is("seleno") || atom.is("telluro")) {
				// consumeAtom is told whether the match starts the list.
				if (!parent.consumeAtom(atom, get(-1) == null)) {
					if (pass > 1 && parent.is("phen") && !(get(-1) instanceof Str)) {
						parent.setName(atom.getName() + "phene");
						parent.setValue(atom.getValue() + "1cccc1 |$1;2;3;4;5$|");
					} else {
						return false;
					}
				}
			} else if (atom.is("peroxy") && parent.isAcid()) {
				// XXX peroxy acid
				throw new RuntimeException("TODO: peroxy + acid");
			} else {
				return false;
			}
			// Removes every token before the parent, leaving the modified parent in place.
			for (int i = current - 1; --i >= 0; ) {
				remove(i);
			}
			return true;
		}
		
		private boolean atomLocant(Token token) {
			if (!(token instanceof LocantList))
				return false;
			LocantList l = (LocantList) token;
			if (l.size() != 1)
				return false;
			return l.getLocant(0) instanceof AtomLocant;
		}
	}
	
	/**
	 * A cyclic Str followed by a Str whose name ends in " acid" takes that acid as a suffix with
	 * its name and value and count 1.
	 */
	static class AcidStructureEndingRewriter extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 2)
				return false;
			if (get(l, 0) instanceof Str && get(l, 1) instanceof Str) {
				Str parent = (Str) l.get(0);
				Str ending = (Str) l.get(1);
				if (!parent.isCyclic())
					return false;
				if (!ending.getName().endsWith(" acid"))
					return false;
				Suffix acid = new Suffix(ending.getName(), ending.getValue(), null, 1, 0);
				parent.addSuffix(acid);
				l.remove(1);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Reads [locants -] [secondLocants -] parent [o] [- secondLocants -] multiplier [yl
	 * multiplier] after, and turns it into the parent renamed with bis that carries multiplier
	 * copies of after. locants give each copy's own attachment point as a yl or ylidene suffix;
	 * secondLocants give the positions on the parent. For multiplier 2, secondLocants 1,2 and no
	 * first list, the parent gets one clone of after at 1 and one at 2.
	 */
	static class MultipliedStructureAfter extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			// A Number just before the match means this multiplier belongs to something else.
			if (before instanceof Number)
				return false;
			int start = 0;
			LocantList locants = null;
			LocantList secondLocants = null;
			int ylLocantsBondType = 1;
			if (get(l, 0) instanceof LocantList && sep(get(l, 1), "-")) {
				locants = (LocantList) get(l, 0);
				if (locants.isStereo())
					return false;
				start = 2;
			}
			if (get(l, start) instanceof LocantList && sep(get(l, start + 1), "-")) {
				secondLocants = (LocantList) get(l, start);
				start += 2;
			}
			Str parent = structureMaybeInBrackets(l.get(start));
			if (parent != null && name(l, start + 1, "o"))
				start++;
			if (parent == null) {
				// Without a parent only di, thio, multiplier is accepted; the thio token becomes
				// an S-S parent whose default positions are 1 and 2.
				if (!(name(l, start, "di") && name(l, start + 1, "thio") && multiplier(get(l, start+2)) != -1))
					return false;
				if (secondLocants == null)
					secondLocants = LocantList.simpleList(1, 2);
				parent = (Str) l.get(start + 1);
				parent.setValue("SS |$1;2$|");
				start++;
			}
			if (secondLocants == null && sep(get(l, start + 1), "-") && get(l, start + 2) instanceof LocantList && sep(get(l, start + 3), "-")) {
				secondLocants = (LocantList) get(l, start + 2);
				start += 3;
			}
			int multiplier = RevolutionParser.multiplier(get(l, start + 1));
			if (multiplier == -1) return false;
			int multiplierYl = -1;
			if (name(l, start + 2, "yl")) {
				multiplierYl = multiplier;
				start += 2;
				multiplier = RevolutionParser.multiplier(get(l, start + 1));
				if (multiplier == -1)
					return false;
			}
			// Pass 0 needs either a yl multiplier or leading locants.
			if (pass == 0 && multiplierYl == -1 && locants == null) 
				return false;
			Str after = structureMaybeInBrackets(get(l, start + 2));
			if (after == null) return false;
			// When the same multiplier and a Str follow after, after becomes a substituent of that
			// next structure instead, and only the multiplier and after are removed.
			if (locants != null && 
					multiplier(get(l, start + 3)) == multiplier && 
						get(l, start + 4) instanceof Str) {
				Str next = (Str) get(l, start + 4);
				next.addSubstituent(after);
				l.remove(start + 3);
				l.remove(start + 2);
				return true;
			}
			if (secondLocants != null) {
				// The list is expanded with expandOMP for multiplier copies and must then have
				// exactly multiplier entries.
				secondLocants = secondLocants.expandOMP(multiplier);
				if (secondLocants.size() != multiplier)
					return false;
			}
			if (locants != null) {
				locants = locants.expandOMP(multiplier);
				if (multiplier != locants.size()) return false;
			}
			if (cannotBeParent(parent))
				return false;
			// Removes every consumed token up to and including after, then puts the parent back at
			// index 0.
			for (int i = start + 2; i >= 0; i--) {
				l.remove(i);
			}
			l.add(0, parent);
			// ethylene gets a two-carbon value and its ylene suffix is dropped before the name
			// gains bis.
			if (parent.getName().equals("ethylene"))
				parent.setValue("CC");
			parent.removeSuffixName("ylene");
			parent.setName(parent.getName() + "bis");
			Suffix yl = null;
			// With a yl multiplier, or when after is oxy or acetonitrile, the one list given
			// describes the parent's positions, so it moves to secondLocants.
			if ((multiplierYl != -1 || after.is("oxy") || after.is("acetonitrile")) && secondLocants == null) {
				secondLocants = locants;
				locants = null;
			}
			if (secondLocants == null && locants != null && locants.isOrthoMetaPara()) {
				secondLocants = locants;
				locants = null;
			}
			// When the parent already has exactly multiplier substituents, each copy goes onto one
			// of them instead of onto the parent.
			boolean toParentSubstituents = parent.substituents != null && parent.substituents.size() == multiplier;
			if (secondLocants == null) {
				// Parent positions can also come from its suffixes: a yl suffix with multiplier
				// locants supplies them directly; ylidene counts each locant twice, so locant 1
				// gives 1,1 for multiplier 2; ylidyne counts each three times. Each suffix used
				// this way is removed from the parent.
				if ((yl = parent.getSuffix("yl")) != null && yl.hasLocant() && yl.getLocant().size() == multiplier) {
					secondLocants = yl.getLocant();
					parent.removeSuffix(yl);
					toParentSubstituents = false;
				} else if ((yl = parent.getSuffix("ylidene")) != null) {
					// ylidene locants that number exactly multiplier keep one position per copy
					// and make the new copy suffixes double bonds.
					if (yl.hasLocant() && yl.getLocant().size() * 2 != multiplier) {
						if (yl.getLocant().size() == multiplier) {
							secondLocants = new LocantList();
							for (Locant locant : yl.getLocant().getLocantsList()) {
								secondLocants.addLocant(locant);
							}
							parent.removeSuffix(yl);
							toParentSubstituents = false;
							ylLocantsBondType = 2;
						}
					} else {
						if (!yl.hasLocant()) {
							secondLocants = LocantList.simpleList(1, 1);
						} else {
							secondLocants = new LocantList();
							for (Locant locant : yl.getLocant().getLocantsList()) {
								for (int i = 0; i < 2; i++)
									secondLocants.addLocant(locant);
							}
						}
						parent.removeSuffix(yl);
						toParentSubstituents = false;
					}
				} else if ((yl = parent.getSuffix("ylidyne")) != null && 
						(!yl.hasLocant() || yl.getLocant().size() * 3 == multiplier)) {
					if (!yl.hasLocant()) {
						// No locant on ylidyne: position 1 three times, the third added with
						// tryAddLocant.
						secondLocants = LocantList.simpleList(1, 1);
						secondLocants.tryAddLocant(new SimpleLocant(1));
					} else {
						secondLocants = new LocantList();
						for (Locant locant : yl.getLocant().getLocantsList()) {
							for (int i = 0; i < 3; i++)
								secondLocants.addLocant(locant);
						}
					}
					parent.removeSuffix(yl);
					toParentSubstituents = false;
				}
			}
			// An ethbis parent defaults to 1,2, or with an amine suffix to alternating atom
			// locants on N whose values run 1,2,1,2 for multiplier 4.
			if (secondLocants == null && parent.is("ethbis")) {
				if (parent.hasSuffixName("amine")) {
					secondLocants = new LocantList();
					for (int i = 0; i < multiplier; i++) {
						secondLocants.tryAddLocant(AtomLocant.create(i % 2 + 1, 'N'));
					}
				} else {
					secondLocants = LocantList.simpleList(1, 2);
				}
			}
			for (int i = 0; i < multiplier; i++) {
				// Each copy is a fresh clone of after; its locant, stripped of primes, becomes a
				// yl (single) or ylidene (double) suffix.
				Str currentAfter = after.cloneMe();
				if (locants != null) {
					Locant ylLocant = locants.getLocant(i);
					ylLocant.removePrimes();
					LocantList ylLocants = LocantList.create(ylLocant);
					if (ylLocantsBondType == 1) {
						yl = new Radical("yl", "1", ylLocants, 1); 
					} else if (ylLocantsBondType == 2) {
						yl = new Radical("ylidene", "2", ylLocants, 1);
					} else {
						throw new RuntimeException();
					}
					currentAfter.addSuffix(yl);
				}
				Locant locant = null;
				if (secondLocants != null) {
					locant = secondLocants.getLocant(i);
				}
				if (toParentSubstituents) {
					Str sub = parent.substituents.get(i);
					sub.removeSuffixName("ylene");
					sub.addSubstituent(locant, currentAfter);
				} else {
					parent.addSubstituent(locant, currentAfter);
				}
			}
			return true;
		}
	}
	
	/**
	 * An unsuffixed cyclic Str, a dash, a run of Hydro tokens, an optional dash and a locant list:
	 * the hydros move into the parent and are deleted together with the dash right after them. The
	 * dash after the parent and the locant list remain.
	 */
	static class SuffixWithHydro extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str parent = structure();
			if (parent == null || !sep("-"))
				return false;
			if (parent.suffixes != null || !parent.isCyclic())
				return false;
			int start = current;
			int end = start;
			Token t;
			// end and current advance together over consecutive Hydro tokens.
			while ((t = get(end)) instanceof Hydro) {
				end = ++current;
			}
			if (end == start) return false;
			optional(sep("-"));
			if (locants() == null)
				return false;
			if (get(end).is("-")) remove(end);
			// Removed right to left so the lower offsets still point at the remaining hydros.
			for (int i = end; --i >= start; ) {
				Hydro h = (Hydro) get(i);
				parent.addHydro(h);
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * Moves an indicated hydrogen in front of the locant list before it: [locants, -, H, -]
	 * becomes [H, locants, -].
	 */
	static class IndicatedHydrogenSwapper extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if (locants == null) return false;
			Hydro h = indicatedH();
			if (h == null) return false;
			// The dash after the hydrogen is removed first, then the hydrogen, and only then is it
			// reinserted at the start.
			if (sep("-")) remove(--current);
			remove(current - 1);
			add(0, h);
			return true;
		}
	}
	
	/**
	 * A Str followed by a bracket with a single type-4 locant list gets an ion suffix whose value
	 * is the sign and whose count is the absolute charge, so -2 gives value - with count 2. A
	 * following space and the word ion are removed too.
	 */
	static class Ion extends PrettyRewriter {
		@Override
		boolean rewrite() {
			if (!(get(0) instanceof Str))
				return false;
			Str parent = (Str) get(0);
			Integer charge = ionCharge(1);
			if (charge == null) return false;
			String value = charge < 0 ? "-" : "+";
			charge = Math.abs(charge);
			Suffix ion = new Suffix("ion", value, null, charge, Suffix.ION);
			parent.addSuffix(ion);
			remove(1);
			// After the bracket was removed, offset 1 holds whatever came after it.
			if (sep(get(1), " ") && name(2, "ion")) {
				remove(2);
				remove(1);
			}
			return true;
		}
	}
	
	/**
	 * A single nonstandard-valence locant with its separator is moved into the following
	 * structure, when that structure has the position; the locant and its separator are removed.
	 */
	static class Lambda extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if (locants == null || locants.size() != 1)
				return false;
			if (!(locants.getLocant(0) instanceof NonStdValenceLocant))
				return false;
			Str s = structure();
			if (s == null)
				return false;
			if (!s.hasLocants(locants))
				return false;
			if (!s.addLocantsBefore(locants))
				return false;
			for (int i = current - 1; --i >= 0; )
				remove(i);
			return true;
		}
	}
	
	/**
	 * multiplier hydrogen space [multiplier] acid: the acid gets mulH space-separated [H+]
	 * substituents, and the first multiplier, hydrogen and space are removed. A second multiplier
	 * in front of the acid stays in the list for other rules.
	 */
	static class Hydrogen extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mulH = multiplier();
			if (mulH == -1 || !name("hydrogen") || !sep(" "))
				return false;
			int removeStart = current;
			optional(multiplier());
			Str acid = structure();
			if (acid == null || !acid.isAcid()) 
				return false;
			StructureToken h = new StructureToken("hydro", "[H+]");
			h.setSpaceSeparated(true);
			for (int i = mulH; --i >= 0; ) 
				acid.addSubstituent(null, h.cloneMe());
			for (int j = removeStart; --j >= 0; )
				remove(j);
			return true;
		}
	}
	
	/**
	 * multiplier plus phosphate builds one SMILES chain of mul phosphate units: [O-], then mul
	 * copies of P(=O)([O-])O with the last O replaced by a closing [O-]. For mul 2 that is
	 * [O-]P(=O)([O-])OP(=O)([O-])[O-], and the label numbers appended run 4, 3 and then 2.
	 */
	static class MultipliedAcid extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mul = multiplier();
			Str acid = structure();
			if (mul == -1 || acid == null || !acid.isAcid()) {
				return false;
			}
			String acidSmi;
			if (acid.is("phosphate")) {
				acidSmi = "P(=O)([O-])O";
			} else {
				return false;
			}
			StringBuilder smiles = new StringBuilder();
			smiles.append("[O-]");
			for (int i = mul; --i >= 0; )
				smiles.append(acidSmi);
			// Drops the final O of the last unit so the closing [O-] takes its place.
			smiles.deleteCharAt(smiles.length() - 1);
			smiles.append("[O-]");
			smiles.append(" |$ester;");
			int sp = mul + 2;
			for (int j = 0; j < 2*mul; j += 2) {
				String s = ";;" + sp + ",ester;";
				if (j == 0)
					s = "defCon" + s;
				smiles.append(s);
				if (j + 2 < 2*mul) {
					smiles.append(";");
				}
				sp--;
			}
			smiles.append(sp).append(",ester");
			smiles.append("$|");
			// The name gets the multiplier prefix from Chem.diMultiplier.
			acid.setName(Chem.diMultiplier(mul) + acid.getName());
			acid.setValue(smiles.toString());
			for (int j = current - 1; --j >= 0; )
				remove(j);
			return true;
		}
	}

	
	/**
	 * A multiplier of 5 or more followed by something a parent can precede becomes a straight
	 * carbon chain of that length, labelled 1..num with loc1 and loc2 markers; 6 gives CCCCCC
	 * |$loc1,1;2;3;4;5;6,loc2$|.
	 */
	static class NumberAsChain extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			Token t = l.get(0);
			int num = RevolutionParser.multiplier(t);
			if (num == -1 || num < 5) return false;
			if (!canFollowParent(num, l, 1))
				return false;
			l.remove(0);
			StringBuilder struc = new StringBuilder();
			for (int i = num; --i >= 0; )
				struc.append("C");
			struc.append(" |$loc1,");
			for (int j = 0; ++j <= num; ) {
				if (j > 1) struc.append(';');
				struc.append(Integer.toString(j));
			}
			struc.append(",loc2$|");
			l.add(0, StructureToken.create(t.getName(), struc.toString()));
			return true;
		}
		
		/**
		 * Accepted followers: oic acid, amide, oate, another Number, or a dash and a locant list
		 * whose size differs from num.
		 */
		private boolean canFollowParent(int num, List<Token> l, int cur) {
			Token next = get(l, cur);
			String name = next.getName();
			if (name.equals("oic acid") || 
					name.equals("amide") || 
					name.equals("oate") || 
					next instanceof Number)
				return true;
			if (sep(next, "-") && get(l, cur + 1) instanceof LocantList) {
				LocantList locants = (LocantList) get(l, cur + 1);
				if (locants.size() != num)
					return true;
			}
			return false;
		}
	}
	
	/**
	 * A multiplier and one or two hetero chain atoms become a HeteroChainStr. A lone atom ending
	 * in ane or an is accepted unless a two-entry standard-valence locant list stands two tokens
	 * back; a chalcogen is refused; otherwise an ane or ene must follow or already be attached.
	 */
	static class HeteroChainRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mul = multiplier();
			if (mul == -1)
				return false;
			HeteroAtomStr atom1 = hetero();
			if (atom1 == null || atom1.isModified())
				return false;
			if (!ParserUtilLegacy.isHeteroChainAtom(atom1))
				return false;
			HeteroAtomStr atom2 = hetero();
			// A second atom that is not a chain atom is given back.
			if (atom2 != null && !ParserUtilLegacy.isHeteroChainAtom(atom2)) {
				atom2 = null;
				current--;
			}
			String name1 = atom1.getName();
			if (atom2 == null && (name1.endsWith("ane") || name1.endsWith("an"))) {
				if (get(-2) instanceof LocantList) {
					LocantList locants = (LocantList) get(-2);
					if (locants.size() == 2 && !(locants.getLocant(0) instanceof NonStdValenceLocant))
						return false;
				}
			} else if (Chem.isChalcogen(atom1.getAtno())) {
				return false;
			} else if ((atom2 == null || !atom2.getName().endsWith("ane")) && 
					!nameE("ane") && !peek(nameE("ene")) && 
					!atom1.hasSuffixName("ane") && 
					!atom1.hasSuffixName("ene")
					) {
				return false;
			}
			// Removes every consumed token, including an ane ending if one was read.
			for (int i = current - 1; i >= 0; i--) {
				remove(i);
			}
			HeteroChainStr h;
			if (atom2 == null) h = new HeteroChainStr(atom1, mul);
			else h = new HeteroChainStr(atom2, atom1, mul);
			// Suffixes come from the last atom read.
			h.addSuffixes((atom2 != null ? atom2 : atom1).suffixes);
			add(0, str(h));
			return true;
		}
	}
	
	/**
	 * multiplier, meth and ylene fuse into a PolyMethylene of that count named by the joined
	 * tokens; a following space and glycol add a glycol suffix with value O and count 2.
	 */
	static class Methylene extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int num = multiplier();
			if (num == -1)
				return false;
			if (!name("meth"))
				return false;
			if (!nameE("ylene"))
				return false;
			String name = removeAllAndGetName();
			Str methylene = PolyMethylene.create(name, num);
			add(0, methylene);
			// The cursor is reset to just after the new token so the lookahead starts from there.
			current = 1;
			if (sep(" ") && name("glycol")) {
				remove(2);
				remove(1);
				methylene.addSuffix(new Suffix("glycol", "O", null, 2, -1));
			}
			return true;
		}
	}
	
	/**
	 * A Str whose name ends in methylene absorbs the next structure, optionally after a space, as
	 * a suffix whose value is that structure's SMILES export.
	 */
	static class MethyleneSuffix extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str methylene = structure();
			if (methylene == null || !methylene.nameEndsWith("methylene"))
				return false;
			optional(sep(" "));
			Str suffix = structure();
			if (suffix == null)
				return false;
			String value = suffix.getMolPublic().toFormat("smiles");
			Suffix s = new Suffix(suffix.getName(), value, null, 1, -1);
			methylene.addSuffix(s);
			// Removes the optional space and the absorbed structure, keeping the methylene Str.
			for (int i = current; --i > 0; )
				remove(i);
			return true;
		}
	}
	
	/**
	 * meth, ylene, di, oxy become one OCO unit with end1 and end2 labels on the two oxygens.
	 */
	static class MethyleneDioxy extends PrettyRewriter {
		@Override
		boolean rewrite() {
			if (!name("meth") || 
					!nameE("ylene") ||
					!name("di") ||
					!name("oxy"))
				return false;
			String name = removeAllAndGetName();
			
			Str methylenedioxy = StructureToken.create(name, "OCO |$end1;;end2$|");
			add(0, methylenedioxy);
			return true;
		}
	}
	
	/**
	 * [multiplier] eth ylene and then either space glycol or multiplier amine build a chain
	 * alternating the heteroatom with CC. For num 2 with glycol the SMILES is OCCOCCO, the two end
	 * atoms carry the labels and each CC-heteroatom unit adds three empty label slots.
	 */
	static class EthyleneGlycol extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int num = multiplier();
			if (num == -1)
				num = 1;
			if (!name("eth") || !nameE("ylene"))
				return false;
			String atom;
			if (sep(" ")) {
				if (!name("glycol"))
					return false;
				atom = "O";
			}else {
				int mulAmine;
				if ((mulAmine = multiplier()) == -1 || !nameE("amine"))
					return false;
				// The amine count must be num+1, as in di, ethylene, tri, amine; a mismatch is a
				// hard parse error, not a mere non-match.
				if (mulAmine != num + 1) throw new NameImportException.ParseException("Invalid ethylene");
				atom = "N";
			}
			String name = removeAllAndGetName();
			String locs = " |$def";
			if (atom == "N") {
				locs += ",N";
			} else if (atom == "O") {
				locs += ",ester,mergeWithN";
			}
			String struc = atom;
			while (num-- > 0) {
				struc += "CC" + atom;
				locs += ";;;";
			}
			if (atom == "N") {
				locs += "N'";
			} else if (atom == "O") {
				locs += "ester,mergeWithN";
			}
			locs += "$|";
			Str s = StructureToken.create(name, struc + locs);
			add(0, s);
			return true;
		}
	}
	
	/**
	 * An acid-type EndingToken still standing alone becomes a StructureToken with the same name
	 * and value.
	 */
	static class EndingAsStructure extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!(get(l, 0) instanceof EndingToken))
				return false;
			EndingToken ending = (EndingToken) l.get(0);
			if (ending.getType() != EndingToken.ACID_ENDING) {
				return false;
			}
			l.remove(0);
			Str s = StructureToken.create(ending.getName(), ending.getValue());
			l.add(0, s);
			return true;
		}
	}

	/**
	 * Right to left, drops a dash between a structure and a following Str or ending. A parent-only
	 * structure with no suffixes keeps the dash before another Str but loses it before an ending.
	 */
	static class DashRemover extends BackwardsRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 3)
				return false;
			if (!sep(get(l, 1), "-"))
				return false;
			boolean structureBeforeStructure;
			Token after = get(l, 2);
			if (after instanceof Str) {
				structureBeforeStructure = true;
			} else if (after instanceof EndingToken) {
				structureBeforeStructure = false;
			} else {
				return false;
			}
			Str s = structureMaybeInBrackets(get(l, 0));
			if (s == null) return false;

			
			if (s.isParentOnly()) {
				if (s.suffixCount() == 0) {
					if (structureBeforeStructure) return false;
				}
			}
			l.remove(1);
			return true;
		}
	}
	
	/**
	 * Drops the dash in multiplier, dash, Str.
	 */
	static class MultiplierDashRemover extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 3)
				return false;
			if (! (sep(get(l, 1), "-") && get(l, 2) instanceof Str))
				return false;
			if (multiplier(get(l, 0)) != -1) {
				l.remove(1);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Deletes a zero-width space unless the token before it is a locant list for which
	 * isAllNumGreek holds.
	 */
	static class ZeroWidthSpaceRemover extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!sep(get(l, 0), zeroWidthSpace)) return false;
			if (before instanceof LocantList && ((LocantList)before).isAllNumGreek())
				return false;
			l.remove(0);
			return true;
		}
	}
	
	/**
	 * Drops the word mono; mono followed by anhydride is a parse error.
	 */
	static class MonoRemover extends PrettyRewriter {
		@Override
		boolean rewrite() {
			if (!name("mono"))
				return false;
			if (name("anhydride")) throw new NameImportException.ParseException("monoanhydride not supported yet");
			remove(0);
			return true;
		}
	}
	
	/**
	 * A bracket holding only an EndingToken is replaced by that ending.
	 */
	static class BracketRemover extends PrettyRewriter {
		@Override
		boolean rewrite() {
			BracketToken b = bracket();
			if (b == null)
				return false;
			if (b.inside.size() != 1) 
				return false;
			Token t = b.inside.get(0);
			if (!(t instanceof EndingToken))
				return false;
			remove(0);
			add(0, t);
			return true;
		}
	}
	
	/**
	 * poly followed by a one-token bracket is replaced by that token, and an approximation warning
	 * is recorded.
	 */
	static class Poly extends PrettyRewriter {
		@Override
		boolean rewrite() {
			if (!name("poly"))
				return false;
			BracketToken b = bracket();
			if (b == null || b.inside.size() != 1) return false;
			remove(1);
			remove(0);
			add(0, b.inside.get(0));
			N2S.getState().warnApproximation("polymer not represented");
			return true;
		}
	}

	/**
	 * A thiole EndingToken is split into a thi Str with value S and an ol ending with value O.
	 */
	static class ThiolBreaker extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (name(l, 0, "thiole") && l.get(0) instanceof EndingToken) {
				l.remove(0);
				l.add(0, StructureToken.create("thi", "S"));
				l.add(1, new EndingToken("ol", "O"));
				return true;
			}
			return false;
		}
	}
	
	/**
	 * benz followed by an o separator gets value Cc1ccccc1 with position labels, and the o is
	 * dropped.
	 */
	static class Benzo extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str s = structure();
			if (!Str.is(s, "benz")) return false;
			if (!sep("o")) return false;
			remove(1);
			s.setValue("Cc1ccccc1 |$1;;2;3;4;5;6;$|");
			return true;
		}
	}
	
	/**
	 * An acyclic amino-acid structure without substituents, a space and a plain mustard or
	 * nitrogen mustard word: two CCCl substituents go onto its N, and the space and the word are
	 * removed.
	 */
	static class Mustard extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str s = structure();
			if (s == null || !(s instanceof AminoAcidStr) || (s.substituents != null) || !sep(" "))
				return false;
			if (!nameUnchanged("mustard") && !nameUnchanged("nitrogen mustard"))
				return false;
			if (s.isCyclic()) return false;
			remove(2);
			remove(1);
			Str sub = new StructureToken("mustard-sub", "CCCl |$def$|");
			sub.setLocantInParent(AtomLocant.N);
			s.addSubstituent(sub);
			// The second copy is a clone so each substituent is its own object.
			s.addSubstituent(sub.clone());
			return true;
		}
	}
	
	/**
	 * locants, dash, multiplier, ring: an assembly of multiplier copies of an unsubstituted ring
	 * joined at the listed positions. Pass 1 needs a latin-type multiplier and pass 2 accepts any
	 * Number. The multiplier must be at least 2, equal the locant count, and the ring must have
	 * the locants once primes are removed.
	 */
	static class RingAssemblyRewriter extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 4) return false;
			if (!(l.get(0) instanceof LocantList)) return false;
			LocantList locants = (LocantList)l.get(0);
			if (!sep(get(l, 1), "-"))
				return false;
			int multiplier = RevolutionParser.latinMultiplier(get(l, 2));
			if (multiplier == -1) {
				if (pass >= 2)
					multiplier = RevolutionParser.anyMultiplier(get(l, 2));
				if (multiplier == -1)
					return false;
			}
			if (multiplier < 2) return false;
			if (locants.size() != multiplier)
				return false;
			Str parent = structureMaybeInBrackets(get(l, 3));
			if (parent == null || parent.substituents != null) return false;
			if (!parent.hasLocants(locants.withoutPrimes()))
				return false;
			RingAssemblyStr s = new RingAssemblyStr(multiplier, parent, locants);
			for (int i = 3; i >= 0; i--) {
				l.remove(i);
			}
			l.add(0, str(s));
			return true;
		}
	}
	
	/**
	 * multiplier, Str, space, acetal become one Acetal of that multiplier replacing all four
	 * tokens.
	 */
	static class AcetalRw extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mul = multiplier();
			if (mul == -1)
				return false;
			Str str = structure();
			if (str == null) return false;
			if (!sep(" ") || !nameUnchanged("acetal"))
				return false;
			Acetal acetal = new Acetal(mul, str);
			for (int i = current; --i >= 0; ) 
				remove(i);
			add(0, acetal);
			return true;
		}
	}
	
	static class MultipliedStructure extends PrettyRewriter {
		@Override
		boolean rewrite() {
			if (insideBrackets)
				return false;
			if (!atBeginningOrAfterSpace()) {
				return false;
			}
			int mul = multiplier();
			if (mul == -1) return false;
			
			Str st = structure();
			if (st == null) return false;
			if (st.substituents != null) return false;
			if (!atEndOrBeforeSpace()) return false;
			
			if (st.isSalt() || isEnding(st) || st.isDetachedSubstituent()) return false;
			
			throw new RuntimeException("Multiplied Structure");
		}
	}
	
	/**
	 * Str, space, peroxide, space, Str: the peroxide token becomes the parent of both structures,
	 * each marked space-separated.
	 */
	static class Oxide extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str s1 = structure();
			if (s1 == null || !sep(" ") || !name("peroxide") || !sep(" ")) return false;
			Str s2 = structure();
			if (s2 == null) return false;
			// The peroxide token sits at offset 2, after the first Str and its space.
			Str oxide = (Str) get(2);
			oxide.addSubstituent(null, s1);
			oxide.addSubstituent(null, s2);
			s1.setSpaceSeparated(true);
			s2.setSpaceSeparated(true);
			// Everything consumed except the peroxide is removed, from right to left.
			for (int i = current; --i >= 0; ) {
				if (i != 2) {
					remove(i);
				}
			}
			return true;
		}
	}
	
	/**
	 * Non-static because it writes to the parser's components. An optionally multiplied separate
	 * fragment, with surrounding spaces, an optional salt word and a trailing dash, is removed
	 * from the list and added mul times as clones to components.
	 */
	class SeparateRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			boolean removedSpace = space();
			int mul = multiplier();
			optional(space());
			
			Str s = structure();
			if (s == null) return false;
			if (!s.isSeparateFragment() && !s.isSubstituentOrSeparate()) return false;
			if (s.hasExplicitRadical()) return false;
			optional(name("salt"));
			// Only one side gives up its space: a trailing one is taken only when no leading one
			// was.
			if (!removedSpace) 
				space();
			optional(sep("-"));

			for (int i = current; --i >= 0; )
				remove(i);
			if (mul == -1) mul = 1;
			for (int j = 0; j < mul; j++) {
				components.add(s.clone());
			}
			return true;
		}
	}

	/**
	 * Whole-list rule for names of the form [locants -][multiplier] sub space ... ester [space
	 * acid]. It collects every substituent before ester, cloning multiplied ones, decides which
	 * structure is the acid, and rebuilds the list as one EsterStr whose substituents are the subs
	 * and then the acid.
	 */
	static class ExplicitEster extends GlobalRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 5) return false;
			int start = 0;
			ArrayList<Str> subs = new ArrayList<Str>();
			ArrayList<Locant> subLocants = new ArrayList<Locant>();
			// Each round reads one space-terminated substituent group; a group that is not a
			// structure followed by a space ends the loop.
			while (!val(l, start, "ester")) {
				LocantList locants = null;
				if (get(l, start) instanceof LocantList) {
					locants = (LocantList) get(l, start++);
					if (name(l, start, "-"))
						start++;
				}
				int multiplier = RevolutionParser.multiplier(get(l, start));
				boolean explicitSingle = multiplier == 1;
				if (multiplier == -1) {
					multiplier = 1;
				} else {
					// A locant list must have one locant per copy.
					if (locants != null && multiplier != locants.size()) {
						return false;
					}
					start++;
				}
				if (structureMaybeInBrackets(get(l, start)) == null || !sep(get(l, start + 1), " "))
					break;
				Str sub = structureMaybeInBrackets(l.get(start));
				if (sub.isSalt()) return false;
				for (int i = 0; i < multiplier; i++) {
					if (multiplier > 1) sub = sub.cloneMe();
					sub.explicitSingle = explicitSingle;
					subs.add(sub);
					Locant l2 = null;
					if (locants != null) {
						l2 = locants.getLocant(i);
						// Before pass 2 each locant must be an atom locant or a greek letter.
						if (pass < 2 && !isEsterLocant(l2)) {
							return false;
						}
					}
					subLocants.add(l2);
				}
				start += 2;
			}
			if (subs.isEmpty())
				return false;
			if (!val(l, start, "ester"))
				return false;
			Str ester = new EsterStr();
			Str acid;
			// The acid is the Str after ester, else the first or else the last substituent that
			// can be an ester parent; one taken from subs must not have had a locant.
			if (sep(get(l, start + 1), " ")) {
				if (!(get(l, start + 2) instanceof Str))
					return false;
				acid = (Str) get(l, start + 2);
				if (!acid.isEsterParent())
					return false;
				l.remove(start + 2);
				l.remove(start + 1);
			} else if (subs.get(0).isEsterParent()) {
				acid = subs.remove(0);
				if (subLocants.remove(0) != null) return false;
				Str lastSub = subs.get(subs.size() - 1);
				// When the acid came first, the last substituent gets a yl radical if it has no
				// suffix yet.
				if (lastSub.suffixCount() == 0) lastSub.addSuffix(new Radical("yl", "1", null, 1));
			} else if (subs.get(subs.size() - 1).isEsterParent()) {
				acid = subs.remove(subs.size() - 1);
				if (subLocants.remove(subLocants.size() - 1) != null) return false;
			} else {
				return false;
			}
			// Removes indices start down to 0, that is the ester token and everything before it.
			for (int i = start + 1; --i >= 0; )
				l.remove(i);
			l.add(0, ester);
			int loc = 0;
			for (Str sub: subs) {
				sub.setSpaceSeparated(true);
				sub.setLocantInParent(subLocants.get(loc++));
				ester.addSubstituent(null, sub);
			}
			ester.addSubstituent(null, acid);
			return true;
		}

		private boolean isEsterLocant(Locant l) {
			if (!(l instanceof AtomLocant) && !l.isGreekLetter()) {
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Two adjacent structures, a space and ester: a space is inserted between the two structures
	 * so the general ester rules can match. The first must be an ester parent, or else the second,
	 * and then only when the match starts the list.
	 */
	static class ChineseEster extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str s1 = structure();
			if (s1 == null) return false;
			Str s2 = structure();
			if (s2 == null || !sep(" "))
				return false;
			if (!tok("ester"))
				return false;
			Str parent, sub;
			if (s1.isEsterParent()) {
				parent = s1;
				sub = s2;
			} else if (s2.isEsterParent() && atBegining()) {
				parent = s2;
				sub = s1;
			} else {
				return false;
			}
			// current is 4 after ester, so the space goes to offset 1, between the two structures.
			add(current - 3, Separator.space());
			return true;
		}
	}
	
	/**
	 * A complex-metal centre, optional charge bracket, space, optional multiplier and a ligand
	 * become a ComplexStr; with no multiplier the charge sets the ligand count, so charge 3 gives
	 * mul 3.
	 */
	static class ComplexRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str center = structure();
			if (center == null) return false;
			Integer charge = ionCharge(current);
			if (charge != null) current++;
			if (!sep(" ")) return false;
			int mul = multiplier();
			if (mul == -1 && charge != null) mul = charge;
			
			Str ligand = structure();
			if (ligand == null || !ligand.hasComplex()) return false;
			if (center.isModified() || !center.isComplexMetal()) return false;
			
			for (int i = current; --i >= 0; ) remove(i);
			ComplexStr complex = new ComplexStr(center, mul, ligand);
			add(0, complex);
			return true;
		}
	}
	
	/**
	 * Same as ComplexRewriter with the ligand first and the centre after a space or zero-width
	 * space.
	 */
	static class InvertedComplexRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mul = multiplier();
			Str ligand = structure();
			if (ligand == null || !ligand.hasComplex()) return false;
			if (!(sep(zeroWidthSpace)) && !sep(" "))
				return false;
			Str center = structure();
			if (center == null) return false;
			Integer charge = ionCharge(current);
			if (charge != null) current++;
			if (mul == -1 && charge != null) mul = charge;
			if (center.isModified() || !center.isComplexMetal()) return false;
			for (int i = current; --i >= 0; ) remove(i);
			ComplexStr complex = new ComplexStr(center, mul, ligand);
			add(0, complex);
			return true;
		}
	}
	
	/**
	 * [simple locants -][multiplier] sub space parent, at the list start or after a space, with
	 * only a space or the end after parent: sub becomes space-separated substituents of an ester
	 * parent. If only sub can be the ester parent and the case is single, unlocated and not a
	 * space-class or ending, the two swap roles.
	 */
	static class ImplicitEsterRewriter extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (before != null && !sep(before, " ") && !sep(before, zeroWidthSpace)) return false;
			LocantList locants = null;
			int start = 0;
			if (simpleLocants(l.get(0)) && sep(get(l, 1), "-")) {
				locants = (LocantList) l.get(0);
				if (locants.isOrthoMetaPara())
					return false;
				start = 2;
			}
			int multiplier = anyMultiplier(l.get(start));
			boolean explicitSingle = multiplier == 1;
			if (multiplier != -1) {
				start++;
			} else {
				multiplier = 1;
			}
			if (structureMaybeInBrackets(get(l, start)) == null || !sep(get(l, start + 1), " ") || 
					!(get(l, start + 2) instanceof Str))
				return false;
			Token next = get(l, start + 3);
			if (next != null && !next.is(" "))
				return false;
			Str sub = structureMaybeInBrackets(l.get(start));
			Str parent = (Str) get(l, start + 2);
			
			// Followed by ether, amide or anhydride, the pair is left to those rules.
			if (name(l, start + 4, "ether") || name(l, start + 4, "amide") || name(l, start + 4, "anhydride")) {
				return false;
			}
			
			if (parent instanceof SpecialStr)
				return false;
			if (locants != null && !parent.hasLocants(locants)) {
				return false;
			}
			if (!parent.isEsterParent()) {
				if (!SpaceClass.isSpaceClass(parent) && !isEnding(parent) && 
						sub.isEsterParent() && multiplier == 1 && locants == null && !sub.isSeparateFragment()) {
					Str tmp = parent;
					parent = sub;
					sub = tmp;
				} else {
					return false;
				}
			}
			// A sub named ...ine is only taken by a parent for which isAcid(true) holds, hydrazine
			// excepted.
			if (sub.getName().endsWith("ine") && !parent.isAcid(true) && !sub.is("hydrazine"))
				return false;
			// At this point a locant and multiplier mismatch is a hard error.
			if (locants != null && multiplier != locants.size()) {
				throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + multiplier + ") in " + l);
			}
			if (cannotBeSubstituent(sub))
				return false;
			if (isEnding(sub)) return false;
			// After the space and sub are removed, parent has shifted to index start; the loop
			// removes it and everything before it, and parent is added back at 0.
			l.remove(start + 1);
			l.remove(start);
			while (start >= 0) 
				l.remove(start--);
			l.add(0, parent);
			for (int i = 0; i < multiplier; i++) {
				if (multiplier > 1)
					sub = sub.cloneMe();
				sub.setSpaceSeparated(true);
				sub.explicitSingle = explicitSingle;
				Locant locant = locants == null ? null : locants.getLocant(i);
				parent.addSubstituent(locant, sub);
			}
			return true;
		}
	}

	/**
	 * Finds the last space that has a structure before it and a Str two tokens after it. Unless
	 * both are parents only or the parent is a space-class word, disulfide, ester, acetal, ester
	 * parent or salt, the space is dropped and sub marked space-separated; hydrogen before a space
	 * skips those checks.
	 */
	static class SpaceSubstituent extends GlobalRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			// size-3 is the last start from which start+2 is still in the list.
			int start = l.size() - 3;
			while (start >= 0 && !sep(l.get(start + 1), " ")) 
				start--;
			if (start < 0) return false;
			if (structureMaybeInBrackets(l.get(start)) == null)
				return false;
			Str sub = structureMaybeInBrackets(l.get(start));
			if (!(get(l, start + 2) instanceof Str))
				return false;
			Str parent = (Str) get(l, start + 2);
			if (sub.isParentOnly() && parent.isParentOnly()) {
				return false;
			} else if (sub.is("hydrogen")) {
				// not a failure
			} else if (SpaceClass.isSpaceClass(parent) ||
					parent.is("disulfide") || parent.is("ester") || parent.isEsterParent() || parent.is("acetal") || 
					parent instanceof SaltStr) {
				return false;
			}
			sub.setSpaceSeparated(true);
			l.remove(start + 1);
			return true;
		}
	}

	/**
	 * di A di B space ether becomes [di, bracket of A and B, space, ether], so the first di
	 * multiplies the pair.
	 */
	static class DiDiEther extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mul1 = multiplier();
			if (mul1 != 2) return false;
			Str s1 = structure();
			if (s1 == null) return false;

			int mul2 = multiplier();
			if (mul2 != 2) return false;
			Str s2 = structure();
			if (s2 == null) return false;
			
			if (!sep(" ") || !name("ether"))
				return false;
			
			remove(3);
			remove(2);
			remove(1);
			
			BracketToken b = new BracketToken(s1, s2);
			add(1, b);
			
			return true;
		}
	}
	
	/**
	 * Both a helper holding the list of words that follow a space, and a rule using it.
	 */
	static class SpaceClass extends PrettyRewriter {
		/**
		 * Parent words written after a space: names ending in oxide, one or ether, plus ketoxime,
		 * ketone oxime, sulfide, selenide and anhydride.
		 */
		static boolean isSpaceClass(Token t) {
			if (!(t instanceof Str)) return false;
			String name =  t.getName();
			if (name.endsWith("oxide") ||
				name.endsWith("one") || 
				name.equals("ketoxime") ||
				name.equals("ketone oxime") ||
				name.endsWith("ether") ||
				name.equals("sulfide") ||
				name.equals("selenide") ||
				name.equals("anhydride"))
				return true;
			return false;
		}
		/**
		 * [locant, pass 2 only] [multiplier] sub space [mon, mono or di] parent, at the list start
		 * or after a space, where parent is a space-class word or sub is sodium with multiplicity
		 * 1. The parent moves to the front and receives sub once per count.
		 */
		@Override
		boolean rewrite() {
			if (get(-1) != null && !sep(get(-1), " "))
				return false;
			Locant locant = null;
			if (pass >= 2) {
				LocantList locants = locants();
				if (locants != null) {
					if (locants.size() != 1) return false;
					locant = locants.getLocant(0);
				}
			}
			int subMul = multiplier();
			boolean explicitSingle = subMul == 1; 
			if (subMul == -1)
				subMul = 1;
			Str sub = structure();
			if (sub == null || !sep(" "))
				return false;
			if (sub.is("hydrogen")) return false;
			int multiplicity = 1;
			if (name("mon") || name("mono")) {
			} else if (name("di")) {
				multiplicity = 2;
			}
			Str parent = structure();
			if (parent == null)
				return false;
			if (!isSpaceClass(parent) && !(sub.is("sodium") && multiplicity == 1))
				return false;
			if (locant != null) {
				if (!parent.hasLocant(locant))
					return false;
			}
			// sulfide and selenide need an explicit radical on sub; an unsubstituted one becomes
			// an EtherStr with atomic number 16 or 34.
			if (parent.is("sulfide") || parent.is("selenide")) {
				if (!sub.hasExplicitRadical()) return false;
				if (!parent.hasSubstituents()) {
					int atno;
					if (parent.is("sulfide")) {
						atno = 16;
					} else {
						atno = 34;
					}
					parent = new EtherStr(parent.getName(), atno);
				}
			}
			parent.multiplicity = multiplicity;
			String name = parent.getName();
			// An unmultiplied sub at the very start and outside brackets, before a simple ether,
			// ketone, sulfone or non-hydro oxide with no substituents, is doubled; for a simple
			// ether the expectGroup option keeps it single.
			if (subMul == 1 && !explicitSingle && get(-1) == null && !insideBrackets && 
				(parent.isSimpleEther() || parent.is("ketone") || parent.is("sulfone") ||
				 name.endsWith("oxide") && !name.startsWith("hydro"))  && parent.substituents == null)
			{
				if (!parent.isSimpleEther() || !N2S.getOptions().expectGroup) {
					subMul = 2;
				}
			}
			for (int i = current; --i >= 0; )
				remove(i);
			add(0, parent);
			
			// An ether with a sub ending in ethylene glycol stores sub through setEther instead of
			// as substituents.
			if (parent.is("ether") && sub.getName().endsWith("ethylene glycol")) {
				((EtherStr)parent).setEther(sub);
				return true;
			}
			
			// Oxime forms are added once with the count in multiplicity; other subs are added
			// subMul times as clones.
			if (sub.is("oxime") || sub.is("monoxime") || sub.is("monooxime")) {
				sub.explicitSingle = explicitSingle;
				sub.multiplicity = subMul;
				parent.addSubstituent(locant, sub);
			} else {
				for (int j = 0; j < subMul; j++) {
					if (subMul > 1)
						sub = sub.cloneMe();
					sub.setSpaceSeparated(true);
					sub.explicitSingle = explicitSingle;
					parent.addSubstituent(locant, sub);
				}
			}
			return true;
		}
	}
	
	/**
	 * Str, space, alcohol at the list start: the Str becomes a space-separated substituent of the
	 * alcohol token.
	 */
	static class AlcoholRewriter extends GlobalRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 3) return false;
			if (!(l.get(0) instanceof Str) || !sep(get(l, 1), " ") ||
				!name(l, 2, "alcohol"))
				return false;
			Str parent = (Str) l.get(2);
			l.remove(1);
			Str sub = (Str) l.remove(0);
			sub.setSpaceSeparated(true);
			parent.addSubstituent(null, sub);
			return true;
		}
	}
	
	/**
	 * Reads optional locants, benz and o, optional iso, hetero atoms and a ring-size ending into a
	 * BenzoFusedStr. thiole and thien are first split into a thi S atom plus an ending, and a
	 * retained ring after benzo is broken into its hetero atoms plus ole or ine. Without locants
	 * the hetero positions default by count: one at 1; two at 1,2 with iso, 1,4 for epine, else
	 * 1,3; three at 1,2,3.
	 */
	static class BenzoFused extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if (locants != null) optional(sep(" "));
			// optional() always returns true, so the first test depends only on name("benz");
			// otherwise benzo or benzoyl must be the word itself.
			if (!name("benz") || !optional(sep("o"))) {
				if (name("benzo")) {	} // fine
				else if (name("benzoyl")) { } // also
				else return false;
			}
			if (locants == null) {
				optional(sep("-"));
				locants = locants();
			}
			boolean iso = false;
			if (name("iso") || name("is")) {
				iso = true;
			}
			ArrayList<HeteroAtomStr> heteros = new ArrayList<HeteroAtomStr>();
			// thiole is split in place: a thi token is inserted and the old token, now at
			// current+1, is renamed ol.
			if (nameE("thiole")) {
				current--;
				add(current, StructureToken.create("thi", "S"));
				get(current + 1).setName("ol");
			} 
			else if (nameUnchanged("thien")) {
				current--;
				add(current, StructureToken.create("thi", "S"));
				remove(current+1);
				add(current+1, new EndingToken("ole", ""));
			}
			else if (name(current - 1, "benz", "o") && get(current) instanceof StructureToken) {
				// a retained heteromonocycle (furan, thiophene, imidazole, pyridine) is read as its
				// hetero atoms and the ending of its size: the benzo name numbers them alike
				Str ring = (Str) get(current);
				// Non-carbon atoms become HeteroAtomStr parts in atom order.
				int size = ring.getParentMol().getAtomCount();
				ArrayList<Token> parts = new ArrayList<Token>();
				for (int i = 0; i < size; i++) {
					int atno = ring.getParentMol().getAtom(i).getAtno();
					if (atno != 6) parts.add(new HeteroAtomStr(ring.getName(), atno));
				}
				// Only a 5- or 6-ring whose bond count equals its atom count, whose first bond has
				// type 4 and which has a hetero atom is replaced.
				if ((size == 5 || size == 6) && ring.getParentMol().getBondCount() == size
						&& ring.getParentMol().getBond(0).getType() == 4 && !parts.isEmpty()) {
					remove(current);
					parts.add(new EndingToken(size == 5 ? "ole" : "ine", ""));
					for (int i = 0; i < parts.size(); i++) add(current + i, parts.get(i));
				}
			}
			// parseHeteros reads from the current offset and returns the new cursor, or -1 to
			// reject.
			current = RevolutionParser.parseHeteros(tokens(), current, heteros);
			if (current == -1 || heteros.isEmpty()) return false;
			BenzoFusedStr.Type type;
			// ole followed by ine gives Oline; a yl directly after the atoms is given back and
			// read as Ole.
			if (nameE("ole")) { 
				if (nameE("ine")) {
					type = BenzoFusedStr.Type.Oline;
				} else {
					type = BenzoFusedStr.Type.Ole;
				}
			} else if (name("yl")) {
				type = BenzoFusedStr.Type.Ole;
				current--;
			
			} else if (nameE("ine")) {
				type = BenzoFusedStr.Type.Ine;
			} else if (nameE("epine")) {
				type = BenzoFusedStr.Type.Epine;
			} else if (nameE("ocine")) {
				type = BenzoFusedStr.Type.Ocine;
			} else if (nameE("onine")) {
				type = BenzoFusedStr.Type.Onine;
			} else {
				return false;
			}
			if (locants == null) {
				switch (heteros.size()) {
				case 1: locants = LocantList.simpleList(1);
					break;
				case 2:
					if (iso) {
						locants = LocantList.simpleList(1, 2);
					} else if (type == BenzoFusedStr.Type.Epine) {
						locants = LocantList.simpleList(1, 4);
					} else {
						locants = LocantList.simpleList(1, 3);
					}
					break;
				case 3: locants = LocantList.simpleList(1, 2, 3);
					break;
				default:
					return false;
				}
			}
			if (!setLocants(heteros, locants, type.ringSize)) {
				return false;
			}
			// Replaces every consumed token with the new fused structure.
			for (int i = current; --i >= 0; )
				remove(i);
			Str s = new BenzoFusedStr(type, heteros, locants);
			add(0, str(s));
			return true;
		}
	}

	/**
	 * Reads consecutive hetero atom tokens from cur, expanding multipliers, and returns the index
	 * of the first token outside the run, or -1 to reject. imid counts as nitrogen anywhere, pyr
	 * and pyrr only at index 0. For [di, X, Y, ole] with one-atom tokens X and Y it adds X twice
	 * and Y once and returns 3.
	 */
	static int parseHeteros(List<Token> tokens, int cur, ArrayList<HeteroAtomStr> heteros) {
		while (true) {
			if (name(tokens, cur, "imid")) {
				heteros.add(new HeteroAtomStr("imid", 7));
			} else if (cur == 0 && (name(tokens, cur, "pyr") || name(tokens, cur, "pyrr"))) {
				heteros.add(new HeteroAtomStr(tokens.get(cur).getName(), 7));
			} else {
				int mul = RevolutionParser.multiplier(get(tokens, cur));
				if (mul == -1) {
					mul = 1;
				} else {
					String name = tokens.get(cur).getName();
					// A multiplier whose name ends in s, or bi, rejects the run.
					if (name.endsWith("s") || name.equals("bi"))
						return -1;
					cur++;
				}
				if (!(get(tokens, cur) instanceof Str)) {
					// A non-Str token ends the run, unless a multiplier above 1 was just read for
					// it.
					if (mul > 1) return -1;
					return cur;
				}
				Str atom = (Str) tokens.get(cur);
				// Atoms must be one-atom tokens (or azo, ox), not carbon-valued, not oxy or
				// hydroxy, not radicals, unmodified, and not named ...o except thio and azo.
				if (!atom.isMonoAtomic() && !atom.is("azo") && !atom.is("ox")) return -1;
				if (atom.getValue().startsWith("C") || atom.is("oxy") || atom.is("hydroxy") ||
					atom.getValue().indexOf("Radical:") != -1) return -1;
				if (atom.isModified()) return -1;
				String name = atom.getName();
				if (!atom.is("thio") && !atom.is("azo") && name.endsWith("o")) return -1;
				for (int i = 0; i < mul; i++) {
					HeteroAtomStr a = HeteroAtomStr.create(atom);
					if (a == null) return -1;
					heteros.add(a);
				}
			}
			cur++;
		}
	}

	/**
	 * Gives each hetero atom its position in the parent. Given locants are expanded with expandOMP
	 * to the atom count and must match it; without them two atoms get 1,4 in a six-ring and 1,3 in
	 * rings above three, three atoms in a six-ring get 1,3,5, and anything else is numbered 1, 2,
	 * 3 in order. Returns false only on a count mismatch.
	 */
	public static boolean setLocants(ArrayList<HeteroAtomStr> heteros,
			LocantList locants, int ringSize) {
		if (locants != null) {
			locants = locants.expandOMP(heteros.size());
			if (heteros.size() != locants.size()) return false;
		} else if (heteros.size() == 2 && ringSize == 6) {
			locants = LocantList.simpleList(1, 4);
		} else if (heteros.size() == 2 && ringSize > 3) {
			locants = LocantList.simpleList(1, 3);
		} else if (heteros.size() == 3 && ringSize == 6) {
			locants = LocantList.simpleList(1, 3, 5);
		} 
		int locant = 0;
		for (HeteroAtomStr a: heteros) {
			// The fallback counter starts at 1, so three unplaced atoms get 1, 2 and 3.
			Locant l = locants != null ? locants.getLocant(locant++) : new SimpleLocant(++locant);
			a.setLocantInParent(l);
		}
		return true;
	}

	/**
	 * Reads optional is or iso, optional locants, hetero atoms and an ending into a
	 * HantzschWidmanStr. Locants must have no stereo, no primes and contain a first position. ox
	 * followed by ine is instead the fixed oxine structure.
	 */
	static class HantzschWidman extends PrettyRewriter {
		@Override
		boolean rewrite() {
			boolean iso = false;
			if (name("is") || name("iso")) {
				iso = true;
			}
			if (name(0, "ox") && nameE(1, "ine")) {
				remove(1);
				remove(0);
				add(0, StructureToken.create("oxine", "OC1=CC=CC2=C1N=CC=C2 |$;;7;;5;;;;;;$|"));
				return true;
			}
			LocantList locants = locants();
			if (locants != null) {
				if (locants.isStereo() || hasPrime(locants)) return false;
				if (!hasOne(locants)) return false;	
			}
			ArrayList<HeteroAtomStr> heteros = new ArrayList<HeteroAtomStr>();
			current = RevolutionParser.parseHeteros(tokens(), current, heteros);
			if (current == -1 || heteros.isEmpty()) return false;
			EndingToken ending = ending();
			String endingString = null;
			if (ending != null) {
				// ol combines with a following ine, id or ane into oline, olid or olane; otherwise
				// the ending's own name is used.
				if (ending.equalsName("ol")) {
					if (nameE("ine")) {
						endingString = "oline";
					} else if (name("id")) {
						endingString = "olid";
					} else if (nameE("ane")) {
						endingString = "olane";
					}
				} 
				if (endingString == null) endingString = ending.getName();
			}
			HantzschWidmanStr hw = HantzschWidmanStr.create(locants, heteros, endingString, iso);
			// create can return null, and then nothing is changed.
			if (hw == null) return false;
			for (int i = current; --i >= 0; ) {
				remove(i);
			}
			add(0, str(hw));
			return true;
		}
	}
	
	/**
	 * Optional benzo, a bracket with one simple locant, and annulene give an Annulene whose size
	 * is that locant's value.
	 */
	static class AnnuleneRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			boolean benzo = false;
			if (name("benz")) {
				if (!sep("o"))
					return false;
				benzo = true;
			}
			LocantList locants = bracketedLocants();
			if (locants == null)
				return false;
			SimpleLocant l = locants.getSimpleLocant();
			if (l == null) return false;
			if (!nameE("annulene"))
				return false;
			Str annulene = new Annulene(l.getValue(), benzo);
			for (int i = current; --i >= 0; ) {
				remove(i);
			}
			add(0, str(annulene));
			return true;
		}
	}

	/**
	 * phen, optional o, a hetero atom, then phosphine, arsine, or a second hetero atom and ine
	 * build a PhenoIneStr from the two atoms; phosphine and arsine supply atomic numbers 15 and
	 * 33.
	 */
	static class PhenoIne extends PrettyRewriter {
		@Override
		boolean rewrite() {
			if (!nameUnchanged("phen"))
				return false;
			optional(sep("o"));
			HeteroAtomStr hetero1 = hetero();
			if (hetero1 == null) return false;
			HeteroAtomStr hetero2;
			if (nameE("phosphine")) {
				hetero2 = new HeteroAtomStr("phosphine", 15);
			} else if (nameE("arsine")) {
				hetero2 = new HeteroAtomStr("arsine", 33);
			} else {
				hetero2 = hetero();
				if (!nameE("ine")) {
					return false;
				}
			}
			for (int i = current; --i >= 0; ) {
				remove(i);
			}
			add(0, str(PhenoIneStr.create(hetero1, hetero2)));
			return true;
		}
	}
	
	/**
	 * A hetero atom followed by anthrene becomes a PhenoIneStr with only that atom.
	 */
	static class HeterAnthrene extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!hetero(l, 0) || !name(l, 1, "anthrene"))
				return false;
			l.remove(1);
			HeteroAtomStr hetero = HeteroAtomStr.create(l.remove(0));
			l.add(0, str(PhenoIneStr.create(hetero, null)));
			return true;
		}
	}
	
	static class SpecialPolyFused extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			int multiplier = RevolutionParser.multiplier(l.get(0));
			if (multiplier == -1) return false;
			
			
			return false;
		}
	}

	/**
	 * Optional locants, then a multiplier (making a CC..C chain named after it) or a structure,
	 * then ano and a parent: a Bridge is added to the parent. Its name is the removed tokens'
	 * names joined and ending in ano!, which SubstituentWithoutLocant later refuses as a
	 * substituent.
	 */
	static class Ano extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			int mul = multiplier();
			Str s;
			if (mul != -1) {
				String structure = "";
				for (int i = 0; i < mul; i++) {
					structure += "C";
				}
				s = new StructureToken(mul + "ano", structure);
			} else {
				s = structure();
				if (s == null)
					return false;
			}
			if (!name("ano"))
				return false;
			Str parent = structure();
			if (parent == null)
				return false;
			// Removes offsets 0 to the ano token, leaving the parent where the match began.
			String name = removeAndGetName(tokens(), 0, current-2) + "!";
			Bridge b = new Bridge(name, locants, s);
			parent.addSubstituent(b);
			return true;
		}
	}
	
	/**
	 * [locants -][multiplier] epi bridge: the epi token, a BridgeStr, takes the locants, the
	 * multiplier (-1 when none) and the bridge renamed with an epi prefix, then replaces every
	 * consumed token.
	 */
	static class Epi extends PrettyRewriter {
		{
			this.removeDashBefore = true;
		}
		
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			int mul = multiplier();
			if (!name("epi"))
				return false;
			BridgeStr epi = (BridgeStr) get(current-1);
			if (epi.substituents != null)
				return false;
			Str bridge = structure();
			if (bridge == null)
				return false;
			if (locants != null) {
				epi.locantsBefore = locants;
			}
			epi.multiplier = mul;
			bridge.setName("epi" + bridge.getName());
			epi.addSubstituent(null, bridge);
			for (int i = current; --i >= 0; ) {
				remove(i);
			}
			add(0, epi);
			return true;
		}
	}
	
	/**
	 * Value SEC or TERT followed by a chain: SEC also needs a yl next, which is not consumed, and
	 * the chain becomes a SecChainStr or TertChainStr.
	 */
	static class SecTert extends PrettyRewriter {
		@Override
		boolean rewrite() {
			boolean sec;
			if (tok("SEC")) {
				sec = true;
			} else if (tok("TERT")) {
				sec = false;
			} else {
				return false;
			}
			Str chain = structure();
			if (chain == null) return false;
			if (sec && !peek(name("yl"))) {
				return false;
			}
			for (int i = current; --i >= 0; ) {
				remove(i);
			}
			Str s = sec ? SecChainStr.create(chain) : TertChainStr.create(chain);
			add(0, str(s));
			return true;
		}
	}
	
	/**
	 * Right to left, finds locant, dash, locant, dash, Str followed by an ending or separator. If
	 * an ending follows and the Str has no default locants, the result is locant, dash, Str, dash,
	 * second locant, dash, ending; otherwise the second list becomes locants-before of the Str.
	 */
	static class DoubleLocantBeforeRewriter extends BackwardsRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 5) return false;
			if (simpleLocant(l.get(0)) != null && sep(get(l, 1), "-") &&
				simpleLocant(l.get(2)) != null && sep(get(l, 3), "-") &&
				get(l, 4) instanceof Str &&
				(get(l, 5) instanceof EndingToken || get(l, 5) instanceof Separator)) {
				Str s = (Str) get(l, 4);
				
				Token sep = l.remove(3);
				LocantList ll = (LocantList) l.remove(2);
				if (get(l, 3) instanceof EndingToken && !s.hasDefaultLocants()) {
					// the second locant list goes back in front of the ending
					l.add(3, sep);
					l.add(4, ll);
					l.add(5, sep);
				} else {
					s.addLocantsBefore(ll);
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Only for exactly five tokens, cyclic Str, dash, simple locant, dash, Str. Without a located
	 * radical a yl ending is inserted before the last Str; otherwise the locant list replaces the
	 * radical's locant and the locant and its dash are removed.
	 */
	static class StructureSuffixRewriter extends GlobalRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() != 5) {
				return false;
			}
			if (get(l, 0) instanceof Str && sep(get(l, 1), "-") && 
					simpleLocant(get(l, 2)) != null && sep(get(l, 3), "-") &&
					get(l, 4) instanceof Str) {
				Str first = (Str) get(l, 0);
				Str second = (Str) get(l, 4);
				if (!first.isCyclic()) return false;
				if (first.radical == null || !first.radical.hasLocant()) {
					l.add(4, new EndingToken("yl", "^1"));
					return true;
				}
				Token sep = l.remove(3);
				LocantList locants = (LocantList) l.remove(2);
				first.radical.locant = locants;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * A bracketed locant list followed by a Str that ends the list: the locants go to the
	 * structure and the bracket is removed.
	 */
	static class BracketedLocants extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = bracketedLocants();
			Str s = structure();

			if (locants != null && s != null && eol()) {
				if (!s.addLocantsBefore(locants))
					return false;
				remove(0);
				return true;
			}

			return false;
		}
	}
	
	/**
	 * Right to left, attaches a locant list and its dash or zero-width space to the following Str
	 * as locants-before. Pass 0 acts only right after another locant list; one-atom structures
	 * other than oxy and Markush, and type-5 lists, are skipped. When tryAddLocantsBefore fails,
	 * pass 2 forces it if the Str has the locants and pass 3 forces it regardless.
	 */
	static class LocantsBeforeRewriter extends BackwardsRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (pass == 0 && !(before instanceof LocantList)) return false;
			if (!(l.get(0) instanceof LocantList)) return false;
			int pos = 1;
			if (sep(get(l, 1), "-") || sep(get(l, 1), zeroWidthSpace)) pos++;
			if (get(l, pos) instanceof Str) {
				Str s = (Str)get(l, pos);
				if (s.isMonoAtomic() && !s.is("oxy") && !s.isMarkush()) return false;
				LocantList ll = (LocantList)l.get(0);
				if (ll.getType() == 5) return false;
				if (!s.tryAddLocantsBefore(ll, true)) {
					if (pass < 2) return false;
					if (pass < 3 && !s.hasLocants(ll)) return false;
					if (!s.addLocantsBefore(ll))
						return false;
				}
				for (int i = pos; --i >= 0; ) {
					l.remove(i);
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * [1,1' -][multiplier] sub space disulfide, or di with selenide or telluride: sub is added mul
	 * times to the disulfide. For selenide and telluride a new token with two copies of the salt
	 * atom and ester labels replaces di and the salt word.
	 */
	static class Disulfide extends GlobalRewriter {
		@Override
		boolean rewrite(List<Token> l) {
			int cur = 0;
			if (get(l, 0) instanceof LocantList && sep(get(l, 1), "-")) {
				LocantList locants = (LocantList) get(l, 0);
				if (locants.size() != 2)
					return false;
				if (!locants.getLocant(0).equals(SimpleLocant.One) || !locants.getLocant(1).equals(SimpleLocant.OnePrime))
					return false;
				cur = 2;
			}
			int mul = multiplier(get(l, cur));
			if (mul == -1) {
				mul = 1;
			} else {
				cur++;
			}
			if (structureMaybeInBrackets(get(l, cur)) == null || !sep(get(l, cur+1), " "))
				return false;
			Str sub = structureMaybeInBrackets(l.get(cur));
			Str disulfide;
			if (name(l, cur+2, "disulfide")) {
				disulfide = (Str) get(l, cur+2);
			} else if (name(l, cur+2, "di") && (name(l, cur+3, "selenide") || (name(l, cur+3, "telluride")))) {
				SaltStr salt = (SaltStr) l.get(cur+3);
				disulfide = new StructureToken("di" + salt.getName(), salt.getAtom() + salt.getAtom() + " |$ester;ester$|");  
				l.set(cur+3, disulfide);
				l.remove(cur + 2);
			} else {
				return false;
			}
			for (int i = cur + 1; i >= 0; i--) {
				l.remove(i);
			}
			for (int i = 0; i < mul; i++) {
				if (mul > 1)
					sub = sub.cloneMe();
				sub.setSpaceSeparated(true);
				disulfide.addSubstituent(null, sub);
			}
			return true;
		}		
	}
	
	/**
	 * [multiplier] Str space salt: the Str gets a salt suffix, and removeSpaceBefore deletes the
	 * space in front of the match. A match at the list start that ends the list is refused, and
	 * after any non-separator token only a substituent or separate Str passes.
	 */
	static class ExplicitSalt extends PrettyRewriter {
		{
			this.removeSpaceBefore = true;
		}
		
		@Override
		boolean rewrite() {
			boolean atStart = false;
			boolean suspicious = false;
			if (name(-1, " ") || name(-1, ",") || name(-1, zeroWidthSpace)) {
				
			} else if (get(-1) == null) {
				atStart = true;
			} else {
				suspicious = true;
			}
			int multiplier = multiplier();
			if (multiplier == -1) {
				multiplier = 1;
			} else {
				optional(space());
			}
			Str s = structure();
			if (s == null || !sep(" ")) return false;
			if (!name("salt"))
				return false;
			// salt was matched by name; stepping back lets ending() read the same token as an
			// EndingToken.
			current--;
			EndingToken salt = ending();
			if (atStart && eol()) return false;
			if (suspicious && !s.isSubstituentOrSeparate())
				return false;
			s.addSuffix(suffix(salt, null, 1));
			// A cation after an acid (acetic acid, sodium salt) joins the acid as sodium joins
			// acetate, so the acid gives up its protons. Any other salt is put in
			// outsideComponent, and rewriteOnce adds it to components, so it leaves the token list
			// completely.
			Token acid = get(-2);
			if (name(-1, " ") && acid instanceof Str && ((Str) acid).isAcid() && s.isSeparate()) {
				for (int i = 0; i < multiplier; i++) {
					if (multiplier > 1)
						s = s.cloneMe();
					s.setSpaceSeparated(true);
					((Str) acid).addSubstituent(null, s);
				}
			} else {
				outsideComponent = s;
				outsideComponent.multiplicity = multiplier;
			}
			for (int i = current; --i >= 0; )
				remove(i);
			return true;
		}
	}
	
	/**
	 * [space][multiplier] hydro atom ide [space salt]: a one-atom unsubstituted Str becomes a
	 * hydro SaltStr with multiplicity mul, moved to components through outsideComponent. A
	 * trailing space without salt is given back.
	 */
	static class HydroSaltFormer extends PrettyRewriter {
		@Override
		boolean rewrite() {
			sep(" ");
			int mul = multiplier();
			if (mul == -1) mul = 1;
			if (hydro() == null)
				return false;
			Str atom = structure();
			if (atom == null || !atom.isMonoAtomic()) return false;
			if (atom.substituentCount() != 0) return false;
			if (!name("ide")) return false;
			if (sep(" ")) {
				if (!name("salt"))
					current--;
			}
			for (int i = current; --i >= 0; ) {
				remove(i);
			}
			SaltStr salt = new SaltStr(atom, true);
			salt.multiplicity = mul;
			outsideComponent = salt;
			return true;
		}
	}
	
	/**
	 * atom ide becomes a non-hydro SaltStr in place, for a one-atom Str without substituents.
	 */
	static class SaltFormer extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str atom = structure();
			if (atom == null || !atom.isMonoAtomic()) return false;
			// an ending before ide (methanide) makes it the anion of that parent, no salt
			if (atom.substituentCount() != 0 || atom.suffixCount() != 0) return false;
			if (!name("ide")) return false;
			for (int i = current; --i >= 0; ) {
				remove(i);
			}
			SaltStr salt = new SaltStr(atom, false);
			add(0, salt);
			return true;
		}
	}
	
	/**
	 * Str space [multiplier] salt: the salt becomes an ide suffix on the Str, counted mul times,
	 * or is paired with it in an AggregateStr. A sulfide or selenide word after a Str with an
	 * explicit radical is left to other rules.
	 */
	static class SaltAggregator extends PrettyRewriter {
		@Override
		boolean rewrite() {
			atBegining();
			Str s = structure();
			if (s == null) return false;
			if (!sep(" ")) return false;
			int mul = anyMultiplier();
			Token t = nextToken();
			if (t == null) return false;
			if ((!t.is("sulfide") && !t.is("selenide")) || !s.hasExplicitRadical()) {
				if (!(t instanceof SaltStr)) return false;
				SaltStr salt = (SaltStr)t;
				if (salt.hasSubstituents())
					throw new RuntimeException("Salt with substituents");
				for (int i = current; --i >= 0; ) 
					remove(i);
				// A salt without hydro becomes an ide suffix on the structure. A hydro salt, or the
				// anion of a charged cation (iron(3+) chloride, pyridinium chloride), is kept as a
				// separate aggregate part, repeated mul times.
				if (!salt.hasHydro() && s.getSuffix("ion") == null && s.getSuffix("ium") == null) {
					Suffix suff;
					if (t.is("sulfide")) {
						suff = new OxideSuffix("sulfide", "=S", 16, null, mul);
					} else {
						suff = new SaltEnding("ide", salt.getAtom(), mul, salt.getAtom(), salt.hasHydro());
					}
					s.addSuffix(suff);
					add(0, s);
					return true;
				}
				// Starting from one salt, the loop adds mul-1 clones, so mul 3 gives the Str plus
				// three salt parts.
				AggregateStr a = new AggregateStr(s, salt);
				
				while (mul-- > 1) a.add(salt.clone());
				add(0, a);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Non-static because it calls the parser's rewriteOnce on a bracket's inner list. Each call
	 * rewrites inside one bracket until a single token remains, then unwraps it if it is a
	 * bracket, a ring assembly, or any Str on pass 2. After spiro only one inner step is done per
	 * call, so outer rules get a turn between steps.
	 */
	class BracketRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Token whole = nextToken();
			if (!(whole instanceof BracketToken)) return false;
			boolean onlyOneStep = name(-1, "spiro");
			ArrayList<Token> inside = ((BracketToken) whole).inside;
			if (inside.isEmpty()) {
				// An empty bracket is deleted only when Ambiguity.suspicious allows it.
				if (Ambiguity.suspicious.allow()) {
					remove(0);
					return true;
				}
			}
			boolean doneSomething = false;
			// A leading dash inside the bracket is dropped and counts as progress.
			if (inside.get(0).is("-")) {
				inside.remove(0);
				doneSomething = true;
			}
			while (inside.size() > 1) {
				boolean step = rewriteOnce(inside, true);
				// When the inside is stuck, a bracket at the end of the list is an error;
				// elsewhere the rule reports the progress it made so outer rules can still act.
				if (!step) {
					if (eol())
						throw new RuntimeException("Could not parse: " + inside);
					return doneSomething;
				} else {
					if (onlyOneStep) {
						return true;
					}
					doneSomething = true;
					debugPrintStep(inside);
				}
			}
			Token t = inside.get(0);
			// Unwrapping records this rule in lastRewriter itself, since rewriteOnce never does so
			// for BracketRewriter.
			if (canRemoveSingle(t)) {
				remove(0);
				add(0, t);
				lastRewriter = this;
				return true;
			}
			return doneSomething;
		}
		
		private boolean canRemoveSingle(Token t) {
			if (t instanceof BracketToken) return true;
			if (t instanceof Str) {
				if (pass >= 2 || t instanceof RingAssemblyStr) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * A stereo locant list before a structure is added to it. A greek list followed by a D/L-type
	 * list is merged into the latter. In pass 1 the rule waits when a later token has all these
	 * locants, unless it is D/L on an amino acid. A single unbracketed chiral descriptor whose
	 * next structure has that position instead makes the first structure a substituent of the
	 * next.
	 */
	static class StereoRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList stereos = locantsFlex();
			if (stereos == null) return false;
			if (stereos.isGreek()) {
				LocantList actualStereo = locants();
				if (actualStereo != null && actualStereo.isStereoDL()) {
					actualStereo.addLocantsToStereo(stereos);
					stereos = actualStereo;
				}
			}
			if (!stereo(stereos))
				return false;
			Str parent = structure();
			if (parent == null) return false;
			if (pass == 1 && anyStructureHas(stereos, remainingTokens()) && !(stereos.isStereoDL() && parent instanceof AminoAcidStr)) {
				return false;
			}
			if (stereos.isUnbracketed() && stereos.size() == 1) {
				StereoNumber s = (StereoNumber) stereos.getLocant(0);
				Str next = structure();
				if (next != null && next.hasLocants(stereos) && s.isChiral()) {
					next.addStereo(stereos);
					next.addSubstituent(s.getBasicLocant(), parent);
					// Removes the stereo tokens and the first structure, leaving the next
					// structure.
					for (int i = current - 1; --i >= 0; ) {
						remove(i);
					}
					return true;
				} else if (next != null) {
					// undo next
					current--;
				}
			}
			parent.addStereo(stereos);
			// Removes the tokens before the structure, which stays.
			for (int i = current - 1; --i >= 0; ) {
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * A type-12 LocantList whose entries are all StereoNumber.
	 */
	static boolean stereo(Token t) {
		if (!(t instanceof LocantList)) return false;
		LocantList locants = (LocantList) t;
		if (locants.getType() != 12) return false;
		for (Locant l: locants.getLocantsList()) {
			if (!(l instanceof StereoNumber)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A single locant that is not numeric-greek, with its separator, before a Str whose one stereo
	 * entry is empty and neighbours it within 2, is merged into that entry if it is chiral, or D/L
	 * with a greek locant; the tokens before the Str are removed.
	 */
	static class SeparatedLocantStereoRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList loc = locants();
			if (loc == null) return false;
			if (!(loc.size() == 1 && !loc.getLocant(0).isNumGreekLocant()))
				return false;
			Str s = structureNoBracket();
			if (s == null)
				return false;
			LocantList stereos = s.getStereos();
			if (stereos == null)
				return false;
			if (!loc.neighbours(stereos, 2))
				return false;
			if (stereos.size() != 1) return false;
			StereoNumber l = (StereoNumber) stereos.getLocant(0);
			if (!l.isEmpty()) return false;
			if (!l.isChiral() && 
					(!l.isDLconfiguration() || !loc.isGreek()))
				return false;
			if (!stereos.addLocantsToStereo(loc))
				return false;
			removeUntil(s);
			return true;
		}
	}

	/**
	 * [multiplier] cyclo [type-0 numbering] chain builds a Cycle of the chain's length or, with
	 * the numbering, a VonBaeyerStr. A hetero atom after the chain or a HeteroChainStr sets the
	 * ring atoms, carbon (6) by default. cyclo before an unmultiplied ...ylene StructureToken is
	 * simply dropped.
	 */
	static class Cyclo extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			int cur = 0;
			int multiplier = RevolutionParser.cycloMultiplier(l.get(cur));
			if (multiplier != -1) {
				cur = 1;
			}
			if (!name(l, cur++, "cyclo"))
				return false;
			LocantList ringNumbering = null;
			if (get(l, cur) instanceof LocantList) {
				ringNumbering = (LocantList) get(l, cur++);
				if (ringNumbering.getType() != 0) return false;
			}
			// A multiplier needs a ring numbering list.
			if (multiplier != -1 && ringNumbering == null)
				return false;
			HeteroChainStr heteroChain = null;
			if (get(l, cur) instanceof HeteroChainStr) {
				heteroChain = (HeteroChainStr) get(l, cur);
			}
			int length = -1;
			if (ringNumbering == null) {
				if (heteroChain != null) {
					length = heteroChain.getMultiplicity();
				} else if (get(l, cur) instanceof StructureToken) {
					StructureToken s = (StructureToken) l.get(cur);
					if (multiplier == -1 && s.getName().endsWith("ylene")) {
						l.remove(0);
						return true;
					}
					if (!s.isChain())
						return false;
					// A chain token's length is its basic SMILES length, so CCCCCC gives a
					// six-membered ring.
					length = s.basicSmiles().length();
				} else {
					length = RevolutionParser.chainLength(get(l, cur));
					if (length == -1)
						return false;
				}
			}
			int atom = 6;
			int atom2 = -1;
			// A hetero token after the chain counts only when the chain token's name does not end
			// in an.
			if (RevolutionParser.hetero(l, cur + 1) && !get(l, cur).endsWith("an")) {
				cur++;
				atom = HeteroAtomStr.create(l.get(cur)).getAtno();
			} else if (heteroChain != null) {
				atom = heteroChain.getAtom();
				atom2 = heteroChain.getAtom2();
			}
			Str cycle;
			if (ringNumbering != null) {
				cycle = new VonBaeyerStr(ringNumbering, atom, atom2);
			} else {
				cycle = new Cycle(length, atom, atom2);
			}
			for (int i = cur + 1; --i >= 0; ) {
				l.remove(i);
			}
			l.add(0, str(cycle));
			return true;
		}
	}

	/**
	 * locants [-] [multiplier] Str: Str.consume decides whether it takes the locants. If so, the
	 * tokens before the Str go, and for a Markush Str a dash left as the first token of the list
	 * goes too.
	 */
	static class LocantEater extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = locantsFlex();
			int mul = multiplier();
			Str s = structure();
			if (locants == null || s == null) return false;
			if (!s.consume(locants, mul))
				return false;
			for (int i = current - 1; --i >= 0; ) {
				remove(i);
			}
			if (get(-2) == null && name(-1, "-") && s instanceof MarkushStr) {
				remove(-1);
			}
			return true;
		}
	}

	/**
	 * Two simple locant lists where the first ends with a plain number and the second begins with
	 * a greek letter: the number takes that greek letter, the second list's other entries are
	 * appended to the first, and the second list with its separators is removed; the first list
	 * and its separator stay.
	 */
	static class NumberGreekRewriter extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants1 = simpleLocants();
			if (locants1 == null) return false;
			sep("-");
			LocantList locants2 = simpleLocants();
			if (locants2 == null) return false;
			Locant l1 = locants1.getLocant(locants1.size() - 1);
			Locant l2 = locants2.getLocant(0);
			if (!l2.isGreekLetter())
				return false;
			if (!l1.isSimpleNumber())
				return false;
			((SimpleLocant)l1).greekLetter = ((SimpleLocant)l2).getAsGreekLetter();
			for (int i = current; --i >= 2; ) {
				remove(i);
			}
			if (locants2.size() > 1) {
				locants2.removeLocant(0);
				for (Locant l: locants2.getLocantsList()) {
					locants1.addLocant(l);
				}
			}
			return true;
		}
	}

	/**
	 * A primed locant list, a dash and a bracket with one locant list: the bracket is replaced by
	 * its list plus a new dash.
	 */
	static class SpiroLocantsBeforeLocants extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!(get(l, 0) instanceof LocantList)) return false;
			LocantList spiroLocants = (LocantList) get(l, 0);
			if (!hasPrime(spiroLocants)) return false;
			if (!sep(get(l, 1), "-")) return false;
			if (!(get(l, 2) instanceof BracketToken)) return false;
			BracketToken bracket = (BracketToken) get(l, 2);
			if (bracket.inside.size() != 1) return false;
			Token inside = bracket.inside.get(0);
			if (!(inside instanceof LocantList)) return false;
			LocantList locants = (LocantList) bracket.inside.get(0);
			l.remove(2);
			l.add(2, locants);
			l.add(3, new Separator('-'));
			return true;
		}
	}
	
	/**
	 * A type-5 list then a bracket with one locant list: the bracket is replaced by its list and a
	 * new dash, giving Fused plain tokens.
	 */
	static class FusedLocantsBeforeLocants extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!(get(l, 0) instanceof LocantList)) return false;
			LocantList fusion = (LocantList) get(l, 0);
			if (fusion.getType() != 5) return false;
			if (!(get(l, 1) instanceof BracketToken)) return false;
			BracketToken bracket = (BracketToken) get(l, 1);
			if (bracket.inside.size() != 1) return false;
			Token inside = bracket.inside.get(0);
			if (!(inside instanceof LocantList)) return false;
			LocantList locants = (LocantList) bracket.inside.get(0);
			l.remove(1);
			l.add(1, locants);
			l.add(2, new Separator('-'));
			return true;
		}
	}
	
	/**
	 * [multiplier] first [o] [space or dash] type-5 fusion list [space or dash] second become one
	 * FusedStr; a multiplier must equal the fusion list size.
	 */
	static class Fused extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int mul = multiplier();
			Str first = structure();
			if (first == null) {
				return false;
			}
			optional(sep("o"));
			optional(sep(" ") || sep("-"));
			LocantList fusion = fusion();
			if (fusion == null) return false;
			if (mul != -1 && mul != fusion.size())
				return false;
			optional(sep(" ") || sep("-"));
			Str second = structure();
			if (second == null) {
				return false;
			}
			// Deletes by identity until second reaches the start, then second too.
			while (get(0) != second) {
				remove(0);
			}
			remove(0);
			Str fused = new FusedStr(first, second, fusion);
			add(0, str(fused));
			return true;
		}
	}
	
	/**
	 * [multiplier] spiro type-0 numbering ring: a MonoCyclicSpiroSytem of carbon (6) or of the
	 * atoms of a HeteroChainStr. cur starts at -1 so that the optional multiplier shifts every
	 * later index by one.
	 */
	static class SimpleSpiro extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			int cur = -1;
			int mul = RevolutionParser.multiplier(l.get(0));
			if (mul == -1) {
				mul = 1;
			} else {
				cur++;
			}
			cur++;
			if (!name(l, cur, "spiro"))
				return false;
			cur++;
			if (!(get(l, cur) instanceof LocantList))
				return false;
			LocantList numbering = (LocantList) get(l, cur);
			if (numbering.getType() != 0) 
				return false;
			cur++;
			Str second = structureMaybeInBrackets(get(l, cur));
			if (second == null) return false;
			for (int i = cur; i >= 0; i--) {
				l.remove(i);
			}
			MonoCyclicSpiroSytem s;
			if (second instanceof HeteroChainStr) {
				HeteroChainStr h = (HeteroChainStr) second;
				if (h.hasBoth()) {
					s = new MonoCyclicSpiroSytem(numbering, h.getAtom(), h.getAtom2());
				} else {
					s = new MonoCyclicSpiroSytem(numbering, h.getAtom());
				}
			} else {
				s = new MonoCyclicSpiroSytem(numbering, 6);
			}
			l.add(0, str(s));
			return true;
		}
	}
	
	/**
	 * locants, spiro, multiplier, component: a MultipliedSpiroStr; the locant list is required.
	 */
	static class SpiroMulStruct extends PrettyRewriter {
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			if (!name("spiro"))
				return false;
			int mul = cycloMultiplier();
			Str component = structure();
			if (locants == null || mul == -1 || component == null)
				return false;
			Str s = new MultipliedSpiroStr(component, mul, locants);
			for (int i = current; --i >= 0; ) 
				remove(i);
			add(0, str(s));
			return true;
		}
	}
	
	/**
	 * spiro followed by a bracket holding exactly Str, dash, primed locants, dash, Str becomes a
	 * PolyCyclicSpiroSystem of both structures.
	 */
	static class ComplexSpiro extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (!name(l, 0, "spiro"))
				return false;
			if (!(get(l, 1) instanceof BracketToken))
				return false;
			List<Token> inside = ((BracketToken)get(l, 1)).inside;
			if (inside.size() != 5) return false;
			if (get(inside, 0) instanceof Str && sep(get(inside, 1), "-") && 
					get(inside, 2) instanceof LocantList && sep(get(inside, 3), "-") &&
					get(inside, 4) instanceof Str) {
				Str first = (Str) get(inside, 0);
				Str second = (Str) get(inside, 4);
				LocantList locants = (LocantList) get(inside, 2);
				if (!hasPrime(locants))
					return false;
				ArrayList<Str> structures = new ArrayList<Str>();
				structures.add(first);
				structures.add(second);
				Str spiro = new PolyCyclicSpiroSystem(structures, locants);
				l.remove(1);
				l.remove(0);
				l.add(0, str(spiro));
				return true;
			}
			return false;
		}
	}
	
	/**
	 * [locants][multiplier or per] hydro [-][space] parent: the parent receives mul hydros, or one
	 * hydro per locant; per uses SimpleLocant.Pers instead of explicit positions. Special, bridge
	 * and hetero parents and ide salts are refused, and four locants need a multiplier of 4.
	 */
	static class HydroRewriter extends PrettyRewriter {
		{
			this.removeDashBefore = true;
		}
		@Override
		boolean rewrite() {
			LocantList locants = locants();
			int mul = multiplierOrPer();
			if (mul == -1) mul = 1;
			else if (mul == PER) {
				if (locants != null ) return false;
				locants = SimpleLocant.Pers;
			}
			Hydro h = hydro();
			if (h == null) return false;
			optional(sep("-"));
			optional(sep(" "));
			Str parent = normalStructure();
			if (parent == null) return false;
			if (!parent.hasLocants(locants)) return false;
			if (nameE("ide") || parent.isSaltIde()) return false;
			if (locants != null) {
				if (locants != SimpleLocant.Pers && mul != locants.size())
					return false;
				parent.addHydros(locants, h);
			} else {
				for (int i = 0; i < mul; i++)
					parent.addHydro(h);
			}
			for (int i = current - 1; --i >= 0; ) {
				remove(i);
			}
			return true;
		}
	}
	
	/**
	 * An indicated hydrogen, optional dash and cyclic structure: the hydrogen is added to that
	 * structure.
	 */
	static class IndicatedHydroRewriter extends PrettyRewriter {
		{
			this.removeDashBefore = true;
		}
		@Override
		boolean rewrite() {
			Hydro h = indicatedH();
			if (h == null)
				return false;
			optional(sep("-"));
			Str parent = structure();
			if (parent == null || !parent.isCyclic())
				return false;
			parent.addHydro(h);
			for (int i = current - 1; --i >= 0; ) {
				remove(i);
			}
			return true;
		}
	}

	/**
	 * parent [space] [multiplier] ending with no locant before the ending: it becomes a suffix of
	 * the parent with that multiplier. A dash and locant list that end the list become the
	 * suffix's locants.
	 */
	static class EndingWithoutLocant extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str parent = structureNoBracket();
			if (parent == null) return false;
			boolean space = sep(" ");
			int multiplier = strictMultiplier();
			if (multiplier == -1)
				multiplier = 1;
			Token endingTok = nextToken();
			if (!isEnding(endingTok)) {
				return false;
			}
			// A space is only allowed before amide.
			if (space && !endingTok.is("amide"))
				return false;
			// yl with a count above 1 followed by another multiplier is refused.
			if (multiplier > 1 && endingTok.is("yl")) {
				if (multiplier() != -1) {
					return false;
				}
			}
			if (cannotHaveSuffix(parent) && !endingTok.is("yl")) 
				return false;
			// acet is the stem of acetic acid: it forms no ketone (acetone is a trivial name)
			if (parent.is("acet") && endingTok.is("one"))
				return false;
			if (parent.getName().endsWith("o") && !parent.is("spiro") && !(endingTok instanceof EndingToken))
				return false;
			if (parent.hasSuffixName("yl") && (!(endingTok instanceof EndingToken) && !endingTok.is("amine")))	
				return false;
			if (endingTok.is("amine")) {
				// A single amine is refused after a multiplier, on a methyl or on a cyclic parent.
				if (multiplier == 1 && (RevolutionParser.multiplier(get(-1)) != -1 || (parent.is("meth") && parent.hasSuffixName("yl")) || parent.isCyclic()))
					return false;
			}
			if (endingTok.is("amide")) {
				if (multiplier == 1 && parent.hasExplicitRadical())
					return false;
			}
			
			// An ane ending needs a single count and a parent that acceptsAne.
			if (UtilLegacy.isName(endingTok.getName(), "ane")) {
				if (multiplier > 1)
					return false;
				if (!parent.acceptsAne())
					return false;
			}

			if (endingTok.is("amine") && parent.hasSuffixName("yl") && multiplier == 1) {
			}
			
			int end = current;
			LocantList locants = null;
			// Locants after the ending count only when they end the list; otherwise end stays
			// before the dash and locants is dropped.
			if (sep("-")) {
				locants = rawLocants();
				if (locants != null && eol()) {
					end = current;
				} else {
					locants = null;
				}
			}
			
			// Removes offsets end-1 down to 1, keeping the parent at 0.
			for (int i = end; --i > 0; ) {
				remove(i);
			}
			
			parent.addSuffix(asSuffix(endingTok, locants, multiplier));
			return true;
		}
	}
	
	/**
	 * [multiplier -] locants [stereo -] [multiplier] [- atom locant -] sub [-][zero-width space]
	 * parent: sub is added to the parent at each locant, merged with the atom locant when given.
	 * Pass 1 needs a space before the parent and refuses ester parents; removeDashBefore clears a
	 * dash before the match.
	 */
	static class SubstituentWithLocant extends PrettyRewriter {
		{
			this.removeDashBefore = true;
		}
		@Override
		boolean rewrite() {
			int multiplier = multiplier();
			if (multiplier != -1)
				sep("-");
			LocantList locants = simpleLocants();
			if (locants == null || locants.isStereo()) return false;
			// A leading multiplier must equal the locant count.
			if (multiplier != -1 && locants.size() != multiplier) return false;
			LocantList stereo = null;
			if (stereo(get(current)) && sep(get(current + 1), "-")) {
				stereo = (LocantList) get(current);
				current += 2;
			}
			if (multiplier == -1) multiplier = multiplier();
			if (multiplier == -1) multiplier = 1;
			else optional(sep(" "));
			AtomLocant atomLocant = null;
			if (sep("-")) {
				atomLocant = atomLocant();
				if (atomLocant == null || !sep("-")) return false;
			}
			Str sub = structure();
			if (sub == null) return false;
			boolean subInBrackets = get(current - 1) instanceof BracketToken;
			optional(sep("-"));
			optional(sep(zeroWidthSpace));
			if (pass == 1 && !sep(" ")) 
				return false;
			Str parent = structureNoBracket();
			if (parent == null || parent.is("oxy") || parent.is("oxo")) return false;
			if (cannotBeParent(parent))
				return false;
			if (pass == 1 && parent.is("ester"))
				return false;
			int removeBottom = 0;
			
			locants = locants.expandOMP(multiplier);
			
			// Count mismatches: a sub binding twice takes both locants; sym with multiplier 2
			// becomes loc1,loc2 when the parent has loc2; at the list end a lone locant is paired
			// with an earlier single-locant list, or repeated, so 2 with tri gives 2,2,2; failing
			// that the locants move into sub or it is an error.
			if (multiplier != locants.size()) {
				if (multiplier == 1 && locants.size() == 2 && sub.connectsTwiceToParent()) {
					sub.setLocantInParent(locants);
					parent.addSubstituent(sub);
					for (int i = current - 1; --i >= 0; ) {
						remove(i);
					}
					return true;
				} else if (multiplier == 2 && locants.is(SpecialLocant.sym) && parent.hasLocant(SpecialLocant.loc2)) {
					locants = LocantList.create(SpecialLocant.loc1, SpecialLocant.loc2);
				} else if (!eol()) {
					return false;
				} else if (multiplier == 2 && locants.size() == 1 && name(-1, "-") && get(-2) instanceof LocantList && ((LocantList)get(-2)).size() == 1) {
					// The earlier locant list and its dash are deleted with the rest through
					// removeBottom.
					removeBottom = -2;
					locants.addFirstLocant(((LocantList)get(-2)).getLocant(0));
				} else if (locants.size() == 1 && parent.hasLocant(locants.getLocant(0))) {
					for (int i = 1; i < multiplier; i++) {
						locants.addLocant(locants.getLocant(0));
					}
				} else {
					if (!sub.tryAddLocantsBefore(locants, true)) 
						throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + multiplier + ") in " + tokens());
					locants = null;
				}
			}
			if (locants != null) {
				for (Locant locant: locants.getLocantsList()) {
					// A locant the parent cannot take belongs to the sub: for one unbracketed sub
					// that has it, the locant becomes the sub's locant-before and the first two
					// tokens are removed; acet, benzyl, benzoyl, phen, meth and benzene refuse.
					if (!parent.hasLocantForSubstituent(locant)) {
						// the locant belongs to the substituent instead of the parent
						if (!subInBrackets && sub.hasLocant(locant) && locants.size() == 1) {
							if (sub.is("acet") || sub.is("benzyl") || sub.is("benzoyl") || sub.is("phen") || sub.is("meth") || sub.is("benzene")) return false;
							if (!sub.tryAddLocantsBefore(LocantList.simpleList(locant), true)) {
								if (anyStructureHas(locant, remainingTokens())) return false;
								if (!sub.tryAddLocantsBefore(LocantList.simpleList(locant), false)) {
									sub.setLocantBefore(locant);
								}
							}
							remove(1);
							remove(0);
							return true;
						}
						return false;
					}
				}
			}
			
			if (stereo != null) {
				parent.addStereo(stereo);
			}

			// removeBottom is -2 after the pairing case, which removes the earlier list and dash
			// too.
			for (int i = current - 1; --i >= removeBottom; ) {
				remove(i);
			}
			if (locants == null) {
				for (int j = 0; j < multiplier; j++) {
					if (j > 0)
						sub = sub.cloneMe();
					parent.addSubstituent(null, sub);
				}
			} else {
				// Each locant gets its own clone of sub.
				for (Locant l: locants.getLocantsList()) {
					parent.addSubstituent(merge(l, atomLocant), sub.cloneMe());
				}
			}
			return true;
		}

		/**
		 * Keeps the position value from l and the primes and atom from the atom locant; locant 2
		 * with an atom locant on N gives an AtomLocant of value 2 on N.
		 */
		private Locant merge(Locant l, AtomLocant atomLocant) {
			if (atomLocant == null)
				return l;
			return AtomLocant.create(l.getValue(), atomLocant.getPrimes(), atomLocant.getAtno());
		}
	}

	/**
	 * A bracket holding locant, dash, sub, then a parent: sub is added at the single locant if the
	 * parent has it, and the bracket is removed.
	 */
	static class SubLocantInsideBrackets extends PrettyRewriter {
		@Override
		boolean rewrite() {
			BracketToken b = bracket();
			if (b == null || b.inside.size() != 3) return false;
			Str parent = structure();
			if (parent == null) return false;
			
			Token t0 = b.inside.get(0);
			Token t1 = b.inside.get(1);
			Token t2 = b.inside.get(2);
			if (!(t0 instanceof LocantList) || !t1.is("-") || !(t2 instanceof Str))
				return false;
			
			LocantList locants = (LocantList) t0;
			if (locants.size() != 1 || !parent.hasLocants(locants))
				return false;
			Str substituent = (Str) t2;
			parent.addSubstituent(locants.getLocant(0), substituent);
			remove(0);
			return true;
		}
	}
	
	/**
	 * [multiplier or per] sub parent without locants: sub is added multiplier times to the
	 * following Str, or once at the per locant. A multiplier preceded by a matching locant list is
	 * left for the locant rules. A bracket of exactly multiplier and sub also supplies the count.
	 */
	static class SubstituentWithoutLocant extends PrettyRewriter {
		@Override
		boolean rewrite() {
			int start = 0;
			boolean per = false;
			int multiplier = multiplier();
			if (multiplier == -1) { 
				multiplier = 1;
				if (name("per")) {
					per = true;
					start = 1;
				}
			} else {
				if (sep(get(-1), "-") && (get(-2) instanceof LocantList)) {
					LocantList locantsBefore = (LocantList) get(-2);
					if (locantsBefore.size() == multiplier && 
							!locantsBefore.isStereo()) 
						return false;
				}
				start = 1;
			}
			Str sub = structureMaybeInBrackets(get(start));
			if (sub == null && multiplier == 1 && get(start) instanceof BracketToken) {
				BracketToken bracket = (BracketToken) get(start);
				if (bracket.inside.size() != 2) return false;
				multiplier = RevolutionParser.multiplier(bracket.inside.get(0));
				if (multiplier == -1) return false;
				sub = structureMaybeInBrackets(bracket.inside.get(1));
			}
			if (sub == null) return false;
			if (name(start+1, "-") && get(start + 2) instanceof AminoAcidStr) {
				start++;
			}
			if (!(get(start+1) instanceof Str)) return false;
			Str parent = (Str) get(start + 1);
			
			// True when something follows the parent.
			boolean hasMoreTokens = start + 1 < length() - 1;
			if (cannotBeParent(parent) && (hasMoreTokens || pass == 0 || parent.isSeparateFragment()))
				return false;
			if (pass == 0 && sub.isChain() && parent.isChain() && hasMoreTokens)
				return false;
			if (get(start) instanceof BracketToken && get(start-1) instanceof Str && 
					structureMaybeInBrackets(get(start+2)) != null)
				return false;
			if (pass == 0 && parent.needsLocant())
				return false;
			if (multiplier > 1 && (parent.is("oxy") || parent.is("oxo")) && parent.substituents == null)
				return false;
			if (sub.is("amino") && parent.is("imino") && hasMoreTokens)
				return false;
			// Before amine, N-locants two back mean the locant rules should take it.
			if (nameE(start + 2, "amine")) {
				int offset = 0;
				if (multiplier == 1 && RevolutionParser.multiplier(get(-1)) != -1)
					offset = -1;
				if (isNLocantList(get(offset - 2)) && name(offset - 1, "-")) {
					return false;
				}
			}
			// sulfone and Bridge names from Ano, ending in ano!, are refused.
			if (sub.is("sulfone") || sub.getName().endsWith("ano!"))
				return false;
			if (sub.is("oximeXXX")) {
				return false;
			} else if (sub instanceof HydrazoneStr && multiplier == 1 || parent.is("oxime")) {
				parent.setSpaceSeparated(true);
				sub.addSubstituent(null, parent);
				remove(start + 1);
				start--;
			} else if (sub.is("oxime")) {
				sub.multiplicity = multiplier;
				parent.addSubstituent(null, sub);
			} else if (per) {
				parent.addSubstituent(SimpleLocant.Per, sub);
			} else {
				for (int i = 0; i < multiplier; i++) {
					if (multiplier > 1)
						sub = sub.cloneMe();
					sub.setMultiple(multiplier);
					parent.addSubstituent(null, sub);
				}
			}
			// Removes sub and any multiplier or per before it, leaving the parent.
			for (int i = start; i >= 0; i--) {
				remove(i);
			}
			return true;
		}
	}

	/**
	 * Str, dash, locants, dash, ending, or the same with a multiplier before the ending: the
	 * ending becomes a suffix with those locants. With a multiplier the expanded list must match
	 * it or parsing fails; stereo lists and a yl followed by another multiplier are refused.
	 */
	static class EndingWithLocant extends Rewriter {
		@Override
		boolean rewrite(List<Token> l) {
			if (l.size() < 5)
				return false;
			Token tok1 = get(l, 1);
			if (!(l.get(0) instanceof Str) || !sep(tok1, "-"))
				return false;
			Str base = (Str) l.get(0);
			if (cannotHaveSuffix(base))
				return false;
			if (get(l, 2) instanceof LocantList && sep(l.get(3), "-") &&
					isEnding(l.get(4))) {
				if (((LocantList)get(l, 2)).isStereo())
					return false;
				Token ending = l.remove(4);
				l.remove(3);
				LocantList locants = (LocantList) l.remove(2);
				l.remove(1);
				
				base.addSuffix(asSuffix(ending, locants, 1));
				return true;
			}
			if (get(l, 2) instanceof LocantList && sep(l.get(3), "-") &&
					multiplier(l.get(4)) != -1 && isEnding(l.get(5))) {
				if (name(l, 5, "yl") && multiplier(get(l, 6)) != -1)
					return false;
				Token ending = l.remove(5);
				int multiplier = RevolutionParser.multiplier(l.remove(4));
				l.remove(3);
				LocantList locants = (LocantList) l.remove(2);
				locants = locants.expandOMP(multiplier);
				l.remove(1);
				if (multiplier != locants.size()) {
					throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + multiplier + ") in " + l);
				}
				base.addSuffix(asSuffix(ending, locants, multiplier));
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Str, dash, a single simple locant and a single stereo entry: an empty stereo entry takes
	 * that locant and the stereo goes onto the Str. Only the stereo list and its separator are
	 * removed; the locant list stays.
	 */
	static class StereoAtRadical extends PrettyRewriter {
		@Override
		boolean rewrite() {
			Str parent = structure();
			if (parent == null || !sep("-")) 
				return false;
			LocantList locants = locants();
			if (locants == null || locants.size() != 1 || !(locants.getLocant(0) instanceof SimpleLocant)) 
				return false;
			SimpleLocant locant = (SimpleLocant) locants.getLocant(0);
			LocantList stereo = locants();
			if (stereo == null || stereo.size() != 1 || !stereo.isStereo())
				return false;
			StereoNumber sn = (StereoNumber) stereo.getLocant(0);
			if (sn.isEmpty()) {
				sn.setLocant(locant);
			}
			parent.addStereo(stereo);
			remove(current - 1);
			remove(current - 2);
			return true;
		}
	}

	/**
	 * Priority order of all rules: rewriteOnce takes the first that matches, so moving an entry
	 * changes which reading wins. Several classes appear more than once with different pass
	 * numbers, each at its own priority.
	 */
	final Rewriter[] rewriters =
	{
		new LocantEater(), 
		new NumberGreekRewriter(),
		new SpiroLocantsBeforeLocants(),
		new ComplexSpiro(),
		new BracketRewriter(),
		new Epi(),
		new AcidModifier(),
		new Tolyl(),
		new Carbox(),
		new Methylene(), 
		new MethyleneDioxy(),
		new EthyleneGlycol(),
		new Phosphoro(),
		new CasMultiplierAtEnd(),
		new MultiplierDash(),
		new OxyRewriter(),
		new AtomModifierRewriter().pass(1),
		new Disulfide(),
		new Hydrogen(), 
		new DoubleLocantBeforeRewriter(),
		new HeteroChainRewriter(),
		new PhenoIne(),
		new HeterAnthrene(),
		new SpecialPolyFused(),
		new FusedLocantsBeforeLocants(), // before Fused
		new BenzoFused(),
		new HantzschWidman(),
		new AnnuleneRewriter(),
		new Ano(),
		new SecTert(),
		new Cyclo(),
		new Fused(),
		new SimpleSpiro(),
		new ComplexSpiro(),
		new SpiroMulStruct(),
		new MultiplierDashRemover(),
		new Biphenyl(),
		new LocantsBeforeRewriter().pass(0), // after Fused, before Hydro
		new StereoRewriter().pass(1),
		
		new HydroRewriter(),
		new IndicatedHydroRewriter(), 
		
		new HydroSaltFormer(),
		new SaltFormer(),
		
		new EndingWithoutLocant(),
		new RingAssemblyRewriter().pass(1), // before SubstituentWithLocant
		new ChineseEster(),
		new EndingWithLocant(),
		
		new AtomModifierRewriter().pass(2),
		new SubstituentWithLocant().pass(0),
		new SubstituentWithoutLocant().pass(0),
		
		new ExplicitSalt(), // before ComplexRewriter
		new SaltAggregator(),
		new StereoRewriter().pass(2),
		
		new ComplexRewriter(),
		new InvertedComplexRewriter(),
		new ExplicitEster().pass(1),
		new ImplicitEsterRewriter(),
		new Ion(),
		new DetachedSuffix().pass(0),
		new SeparateRewriter(),
		new DiDiEther(),
		new SpaceClass(),
		new AlcoholRewriter(),
		
		// stereo
		new SeparatedLocantStereoRewriter(),
		
		new StructureSuffixRewriter(),
		
		new SuffixWithHydro(),
		new Lambda(),
		new MultipliedAcid(),
		
		new NumberAsChain(),	
		
		new EndingAsStructure(),
		new DashRemover(),
		new ZeroWidthSpaceRemover(),
		new MonoRemover(),
		new MultipliedStructureAfter().pass(0),
		new Poly(),
		new ThiolBreaker(),
		new Benzo(),
		new Mustard(),
		
		new LocantsBeforeRewriter().pass(1),
		new AcetalRw(),
		new MultipliedStructure(), 
		new DetachedSubstituent(),
		new DetachedSuffix().pass(1), 
		new SpaceSubstituent(),
		
		new BracketRewriter().pass(2),
		new BracketedLocants(), 
		new SubLocantInsideBrackets(),
		new LocantsBeforeRewriter().pass(2),
		
		new SubstituentWithLocant().pass(1),
		new LocantsBeforeRewriter().pass(3),
		new ExplicitEster().pass(2),

		new MultipliedStructureAfter().pass(1),
		new SubstituentWithoutLocant().pass(1),
		
		new RingAssemblyRewriter().pass(2),
		new BracketRemover(), 
		new IndicatedHydrogenSwapper(),
		new SpaceClass().pass(2),
		new StereoAtRadical(),
	};
	
	/**
	 * Returns its argument unchanged.
	 */
	private static Str str(Str s) {
		return s;
	}

	/**
	 * Last rule that changed a list, shown by debugPrintStep.
	 */
	private Rewriter lastRewriter;
	/**
	 * Parts split off by rules and, once parse0 returns, the main result; parse turns them into
	 * one Str or an AggregateStr.
	 */
	List<Str> components = new ArrayList<Str>();
	
	public void printStats() {
		for (Rewriter w: rewriters) {
			System.out.println(w.getName() + "\t" + w.applications + " apps");
		}
	}

	/**
	 * True for tokens that report cannotBeParent themselves, for a fixed set of substituent prefix
	 * names, and for any name starting with a dot.
	 */
	static boolean cannotBeParent(Token t) {
		if (t.cannotBeParent())
			return true;
		String name = t.getName();
		return name.equals("epi") || 
			name.equals("hydroxy") || name.equals("oxo") || name.equals("oxa") || 
			name.equals("thioxo") || 
			name.equals("chloro") || name.equals("iodo") || name.equals("bromo") || name.equals("fluoro") || 
			name.equals("imido") || 
			name.equals("nitro") || name.equals("nitroso") || name.equals("nitros") || 
			name.equals("cyano") || 
			name.startsWith(".") ||
			name.equals("diazo");
	}

	static boolean cannotBeSubstituent(Token t) {
		if (t.is("amide")) return true;
		return false;
	}
	
	/**
	 * Non-parents and the prefix-only words ending in oxy, oxo, thio, amino, imino and mercapto
	 * take no suffix; spiro returns false once it has passed cannotBeParent.
	 */
	static boolean cannotHaveSuffix(Token t) {
		if (cannotBeParent(t))
			return true;
		if (t.is("spiro"))
			return false;
		String name = t.getName();
		if (name.endsWith("oxy"))
			return true;
		return t.is("oxo") || t.is("thio") ||
				t.is("amino") || t.is("imino") || 
				t.is("mercapto");
	}

	/**
	 * Null past the end.
	 */
	static Token get(List<Token> tokens, int i) {
		if (i < tokens.size()) return tokens.get(i);
		return null;
	}

	/**
	 * Equal suffixes, or two that both start with yl such as yl and ylidene, count as replaceable.
	 */
	static boolean shouldReplaceSuffix(String suffix, String defaultSuffix) {
		if (suffix.equals(defaultSuffix)) return true;
		if (suffix.startsWith("yl") && defaultSuffix.startsWith("yl")) return true;
		return false;
	}
	
	static Suffix suffix(final EndingToken ending, LocantList locants, int multiplier) {
		return Suffix.create(ending, locants, multiplier);
	}

	/**
	 * Only Separator tokens count; another token with the same name does not.
	 */
	static boolean sep(Token t, String separator) {
		if (!(t instanceof Separator)) return false;
		String name = ((Separator) t).getName();
		return name.equals(separator);
	}
	
	static boolean val(List<Token> l, int rank, String val) {
		Token t = get(l, rank);
		if (t == null) {
			return false;
		}
		return t.isVal(val);
	}
	
	static boolean name(List<Token> l, int rank, String name) {
		return name(get(l, rank), name);
	}
	
	/**
	 * Null-safe, and matches through UtilLegacy.isName instead of plain equality.
	 */
	static boolean name(Token t, String name) {
		if (t == null) return false;
		return UtilLegacy.isName(t.getName(), name);
	}

	static boolean tok(Token t, String name) {
		if (t == null) {
			return false;
		}
		return t.getName().equals(name);
	}
	
	static boolean hetero(List<Token> l, int rank) {
		return hetero(get(l, rank));
	}
	
	/**
	 * ox always counts and meth never does; otherwise any unmodified one-atom Str.
	 */
	static boolean hetero(Token t) {
		if (!(t instanceof Str)) return false;
		if (t.is("ox"))	return true; 
		if (t.is("meth")) return false;
		Str st = (Str) t;
		return st.isMonoAtomic() && !st.isModified();
	}
	
	/**
	 * The single locant of a one-entry list, if it is a SimpleLocant, an AtomLocant or
	 * SpecialLocant.n; null otherwise.
	 */
	static Locant simpleLocant(Token t) {
		if (!(t instanceof LocantList)) return null;
		LocantList ll = (LocantList) t;
		if (ll.size() != 1) return null;
		Locant l = ll.getLocant(0);
		if (!(l instanceof SimpleLocant) && !(l instanceof AtomLocant) && l != SpecialLocant.n) return null;
		return l;
	}

	/**
	 * Any LocantList of type 12 passes, whatever its entries.
	 */
	static boolean simpleLocants(Token t) {
		if (!(t instanceof LocantList)) return false;
		LocantList l = (LocantList) t;
		if (l.getType() != 12) return false;
		return true;
	}

	/**
	 * Every locant's text starts with N; an empty list passes too.
	 */
	static boolean isNLocantList(Token t) {
		if (!(t instanceof LocantList)) return false;
		LocantList locants = (LocantList) t;
		for (Locant l: locants.getLocantsList()) {
			if (!l.toString().startsWith("N")) return false;
		}
		return true;
	}
	
	/**
	 * A locant with a nonzero getParent() counts as primed.
	 */
	static boolean hasPrime(LocantList locants) {
		for (Locant l: locants.getLocantsList()) {
			if (l.getParent() != 0) return true;
		}
		return false;
	}
	
	/**
	 * True when any locant is one, ortho/meta/para, sym, asym or vicinal.
	 */
	static boolean hasOne(LocantList locants) {
		for (Locant l: locants.getLocantsList()) {
			if (l.isOne()) return true;
			if (l.isOrthoMetaPara()) return true;
			if (l == SpecialLocant.sym || l == SpecialLocant.asym || l == SpecialLocant.vicinal) return true;
		}
		return false;
	}
	
	/**
	 * Only MULTIPLIER and BOTH number types give their value; other types give -1.
	 */
	static int multiplier(Token t) {
		if (!(t instanceof Number)) return -1;
		Number n = (Number) t;
		Number.Type type = n.getNumberType();
		if (type != Number.Type.MULTIPLIER && type != Number.Type.BOTH) return -1;
		return n.getData();
	}
	
	static int anyMultiplier(Token t) {
		if (!(t instanceof Number)) return -1;
		Number n = (Number) t;
		return n.getData();
	}
	
	static int latinMultiplier(Token t) {
		if (!(t instanceof Number)) return -1;
		Number n = (Number) t;
		Number.Type type = n.getNumberType();
		if (type == Number.Type.LATIN) return n.getData();
		return -1;
	}
	
	/**
	 * bi gives 2 whatever its number type.
	 */
	static int cycloMultiplier(Token t) {
		if (!(t instanceof Number)) return -1;
		if (t.is("bi")) return 2;
		Number n = (Number) t;
		Number.Type type = n.getNumberType();
		if (type != Number.Type.MULTIPLIER && type != Number.Type.BOTH) return -1;
		return n.getData();
	}
	
	/**
	 * Only CARBONCHAIN and BOTH number types give their value.
	 */
	static int chainLength(Token t) {
		if (!(t instanceof Number)) return -1;
		Number n = (Number) t;
		Number.Type type = n.getNumberType();
		if (type != Number.Type.CARBONCHAIN && type != Number.Type.BOTH) return -1;
		return n.getData();
	}
	
	/**
	 * Unwraps a one-Str bracket and marks the inner Str as root, which happens even when the
	 * caller only tests for null. A token with value ester is never a structure.
	 */
	static Str structureMaybeInBrackets(Token t) {
		if (t == null) return null;
		if (t.isVal("ester"))
			return null;
		if (t instanceof Str)
			return (Str) t;
		if (t instanceof BracketToken) {
			BracketToken b = (BracketToken) t;
			if (b.inside.size() == 1 && b.inside.get(0) instanceof Str) {
				Str res = (Str) b.inside.get(0);
				res.isRoot = true;
				return res;
			}
		}
		return null;
	}

	static boolean beforeDash(Token t) {
		return t instanceof Str || t instanceof BracketToken || t instanceof EndingToken;
	}

	/**
	 * EndingTokens always count, as do amide and hydrazide; for a Str with suffixes or
	 * substituents nothing else does, and otherwise amine and a fixed list of function words
	 * count.
	 */
	static boolean isEnding(Token t) {
		if (t instanceof EndingToken) return true;
		if (t == null) return false;
		String name = t.getName();
		if (name.equals("amide") || name.equals("hydrazide"))
			return true;
		if (t instanceof Str) {
			Str st = (Str) t;
			if (st.suffixes != null || st.substituents != null) return false;
		}
		if (t.is("amine"))
			return true;
		if (name.equals("sulfinamide") || name.equals("sulfonamide")) {
			return true;
		} else if (name.equals("carboxamide")) {
			return true;
		} else if (name.equals("acetamide")) {
			return true;
		} else if (name.equals("carbohydrazide")) {
			return true;
		} else if (name.equals("nitrile")) {
			return true;
		} else if (name.equals("carbonyl")) {
			return true;
		} else if (name.equals("sulfonyl")) {
			return true;
		} else if (name.equals("sulfinyl")) {
			return true;
		} else if (name.equals("formic acid")){
			return true;
		}
		return false;
	}
	
	/**
	 * amide and hydrazide get their own suffix classes; anything else is converted to an
	 * EndingToken first.
	 */
	static Suffix asSuffix(Token t, LocantList locants, int multiplier) {
		if (t.is("amide")) return new AmideSuffix((Str)t, locants, multiplier);
		if (t.is("hydrazide")) return new HydrazideSuffix((Str)t, locants, multiplier);
		EndingToken e = asEndingX(t);
		return suffix(e, locants, multiplier);
	}
	
	/**
	 * A Str becomes a new EndingToken with its name and value; other tokens give null.
	 */
	static EndingToken asEndingX(Token t) {
		if (t instanceof EndingToken) 
			return (EndingToken) t; 
		if (t instanceof Str) { 
			Str st = (Str) t;
			return new EndingToken(st.getName(), st.getValue());
		}
		return null;
	}
		
	
	/**
	 * Removes indices to down to 0 right to left, prepending each name, so the result reads in
	 * list order.
	 */
	static String removeAndGetName(List<Token> tokens, int from, int to) {
		String name = "";
		for (int i = to; i >= 0; i--) {
			name = tokens.remove(i).getName() + name;
		}
		return name;
	}
	
	/**
	 * True when some token has every locant in the list.
	 */
	static boolean anyStructureHas(LocantList locants, List<Token> tokens) {
		tokenLoop: for (Token t: tokens) {
			for (Locant l: locants.getLocantsList()) {
				if (!t.hasLocant(l))
					continue tokenLoop;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Scans only up to the first space token.
	 */
	static boolean anyStructureHas(Locant locant, List<Token> tokens) {
		for (Token t: tokens) {
			if (tok(t, " ")) break;
			if (t instanceof Str && ((Str)t).hasLocant(locant)) return true;
		}
		return false;
	}
}
