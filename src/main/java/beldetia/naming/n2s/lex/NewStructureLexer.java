package beldetia.naming.n2s.lex;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.data.Token;

import java.io.Reader;
import java.util.ArrayList;

/**
 * Lexes the words of a name: matches the text against the vocabulary of nomenclature fragments,
 * longest match first, and emits the tokens the parser works on (structures, endings, numbers,
 * elements, hydro prefixes, connectors...).
 */
public class NewStructureLexer {
    private NewStructureLexer() {
    }

    /**
     * Lexes the fragments at the start of {@code text} and appends their tokens to {@code out}.
     *
     * @return the number of characters lexed, 0 if no fragment matches
     * @throws NamePrefixException if the text ends inside a fragment
     */
    public static int addStructures(Reader text, ArrayList<Token> out) throws NamePrefixException {
        throw new UnsupportedOperationException("The vocabulary lexer is not there yet [n2s-lexer]");
    }
}
