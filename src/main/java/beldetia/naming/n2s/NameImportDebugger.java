/*
 * Runs one chemical name through the name-to-structure pipeline with debug output. The name comes
 * from the single command-line argument or, otherwise, the first line of a bundled resource; it is
 * rewritten by LanguageRewriter and standardized. It is then lexed twice: once to print the token
 * tree, and once with the parser and dearomatizer debug flags on to build a molecule. That
 * molecule is printed as CXSMILES, passed to SystematicConverter.check and printed again if its
 * output changed. Exceptions in both stages are printed to standard output instead of ending the
 * run.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.Dearomatizer;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NameImportDebugger {
	private static String[] getTokenInfo(Token token) {
		String[] info = new String[4];
		info[0] = token.getName();
		info[1] = token.getClass().toString();
		// Keeps only the simple class name, e.g. "class a.b.BracketToken" becomes "BracketToken";
		// with no dot, index -1 keeps the whole string.
		int index = info[1].lastIndexOf('.');
		info[1] = info[1].substring(index+1);
		info[2] = token.getValue();
		info[3] = token.getTypeInString();
		return info;
	}
	
	private static void test(String name) {
		try {
			System.out.println(new NameImport().importName(name).toFormat("mrv"));
		} catch (MolFormatException e) {
			System.out.println(e.toString());
			e.printStackTrace(System.out);
		}
		
	}
	
	public static void main(String[] args) throws MolFormatException {
		boolean dataMining = false;
		String name;
		if (args.length == 1) {
			name = args[0];
		} else {
			name = readDebuggingInstructions();
		}
		
		System.out.println("Name: " + name);
		String translated = LanguageRewriter.rewrite(name);
		// Compared by reference, so a returned string that is a different object is reported even
		// if its text is equal.
		if (translated != name) {
			System.out.println("Translated: " + translated);
			name = translated;
		}
		System.out.println();
		name = Standardize.get(name);
		
		try {
			ArrayList<Token> list = NameLexer.parse(name, dataMining);
			printTokens(list);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		String oldSmiles = null;
		try {
			System.out.println("\nREVOLUTION 2");
			RevolutionParser.debug = true;
			Dearomatizer.dbg = true;
			ArrayList<Token> list = NameLexer.parse(name, dataMining);
			Str s = new RevolutionParser().parse(list, dataMining);
			System.out.println();
			Molecule res = s.getCompleteStructureClear();
			String newSmiles;
			try {
				newSmiles = res.toFormat("cxsmiles");
			} catch (Exception e) {
				newSmiles = displayMolecule(res);
			}
			System.out.println(newSmiles);
			
			// Output is taken before and after this call so that any change it makes to res is
			// shown as "Fixed to".
			SystematicConverter.check(res);
			
			String fixedSmiles;
			try {
				fixedSmiles = res.toFormat("cxsmiles");
			} catch (Exception e) {
				fixedSmiles = displayMolecule(res);
			}
			if (!fixedSmiles.equals(newSmiles)) {
				System.out.println("Fixed to: " + fixedSmiles);
				newSmiles = fixedSmiles;
			}
			
			if (oldSmiles != null && !newSmiles.equals(oldSmiles)) {
				System.out.println(oldSmiles + " !=");
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	private static String readDebuggingInstructions() {
		// Only the first line is read; if the resource is absent, the null stream makes the reader
		// constructor throw.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(NameImportDebugger.class.getResourceAsStream("/beldetia/naming/n2s/debug")))) {
			return r.readLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String displayMolecule(Molecule molecule) {
		// Used when CXSMILES export fails, with a valence error flagged in the text.
		String res = beldetia.marvin.io.formats.name.nameexport.Util.getDictionarySmiles(molecule);
		if (molecule.hasValenceError()) {
			res += " [valence error]";
		}
		return res;
	}

	private static void printTokens(ArrayList<Token> list) {
		printTokens(list, 0);
		System.out.println();
	}

	private static void printTokens(ArrayList<Token> list, int depth) {
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < depth; j++) {
				System.out.print('\t');
			}
			Token token = list.get(i);
			String[] info = getTokenInfo(token); 
			for (int j = 0; j < info.length; j++) {
				System.out.print(info[j] + "\t");
				// A value shorter than 8 characters gets a second tab so columns stay aligned at
				// 8-wide tab stops.
				if (info[j].length() < 8) {
					System.out.print("\t");
				}
			}
			System.out.println();
			if (token instanceof BracketToken) {
				// Bracket contents are printed recursively, indented one more tab per nesting
				// level.
				printTokens(((BracketToken) token).getInside(), depth + 1);
			}
		}
	}
}
