package hit.db2sql;

/**
 * Searches SQL text. With skipLiterals, text inside '...' or "..." is passed over, so a match
 * inside a string literal or a delimited identifier is not found. The quote state is followed
 * from the start of the text, also when the search starts later.
 */
public class SqlSearch {

    /**
     * The index of the first pat at or after from, or -1.
     */
    public static int indexOf(String s, String pat, int from, boolean skipLiterals) {
        return find(s, pat, from, false, skipLiterals, false);
    }

    /**
     * The index of the first word at or after from that stands as a whole word (no letter, digit
     * or '_' right before or after it), or -1.
     */
    public static int indexOfWord(String s, String word, int from, boolean ignoreCase, boolean skipLiterals) {
        return find(s, word, from, ignoreCase, skipLiterals, true);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static int find(String s, String pat, int from, boolean ignoreCase, boolean skipLiterals, boolean wholeWord) {
        char quote = 0;
        int n = pat.length();
        for (int i = 0; i + n <= s.length(); i++) {
            char c = s.charAt(i);
            if (skipLiterals) {
                if (quote != 0) {
                    if (c == quote)
                        quote = 0;
                    continue;
                }
                if (c == '\'' || c == '"') {
                    quote = c;
                    continue;
                }
            }
            if (i < from || !s.regionMatches(ignoreCase, i, pat, 0, n))
                continue;
            if (wholeWord && ((i > 0 && isWordChar(s.charAt(i - 1)))
                    || (i + n < s.length() && isWordChar(s.charAt(i + n)))))
                continue;
            return i;
        }
        return -1;
    }
}
