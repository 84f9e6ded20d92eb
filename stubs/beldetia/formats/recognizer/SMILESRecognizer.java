// Stand-in for the chemistry toolkit's beldetia.formats.recognizer.SMILESRecognizer: tells whether a string reads as SMILES.
package beldetia.formats.recognizer;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public final class SMILESRecognizer {
    private static final int MAX_LENGTH = 2000;

    private SMILESRecognizer() {
    }

    /** Cheap character and length check, then a strict CDK parse (aromatic parts must kekulise). */
    public static boolean canBeSMILES(String s) {
        if (s == null || s.isEmpty() || s.length() > MAX_LENGTH) return false;
        boolean letter = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                if (c > 'z') return false;
                letter = true;
            } else if (!(c >= '0' && c <= '9') && "()[]=#@+-\\/%.:*$~".indexOf(c) < 0) {
                return false;
            }
        }
        if (!letter) return false;
        try {
            return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(s).getAtomCount() > 0;
        } catch (CDKException | RuntimeException e) {
            return false;
        }
    }
}
