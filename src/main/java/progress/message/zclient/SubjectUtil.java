package progress.message.zclient;

/**
 * Helpers on subject strings.
 */
public final class SubjectUtil
{
    private SubjectUtil()
    {
    }

    /**
     * The subject code of s[begin, end): a hash of its characters (31 * h + c, as String.hashCode),
     * so equal strings give equal codes.
     */
    public static int computeSCode(String s, int begin, int end)
    {
        int h = 0;
        for (int i = begin; i < end; i++)
            h = 31 * h + s.charAt(i);
        return h;
    }

    static char dot()
    {
        return SessionConfig.defaultDOT != 0 ? SessionConfig.defaultDOT : '.';
    }

    static char singleLevel()
    {
        return SessionConfig.defaultSINGLELEVEL != 0 ? SessionConfig.defaultSINGLELEVEL : '*';
    }

    static char multiLevel()
    {
        return SessionConfig.defaultMULTILEVEL != 0 ? SessionConfig.defaultMULTILEVEL : '#';
    }

    /** The levels of a subject string. */
    static String[] levels(String s)
    {
        char dot = dot();
        int n = 1;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == dot)
                n++;
        String[] r = new String[n];
        int start = 0, k = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == dot) {
                r[k++] = s.substring(start, i);
                start = i + 1;
            }
        }
        return r;
    }

    private static boolean isSingle(String level)
    {
        return level.length() == 1 && level.charAt(0) == singleLevel();
    }

    private static boolean isMulti(String level)
    {
        return level.length() == 1 && level.charAt(0) == multiLevel();
    }

    /**
     * True when the subject matches the pattern: '*' matches exactly one level, '#' any number of
     * levels (none included); other levels must be equal.
     */
    public static boolean matches(String pattern, String subject)
    {
        return matches(levels(pattern), 0, levels(subject), 0);
    }

    private static boolean matches(String[] p, int pi, String[] s, int si)
    {
        while (pi < p.length) {
            if (isMulti(p[pi])) {
                // '#' takes none, one or more levels
                for (int k = si; k <= s.length; k++)
                    if (matches(p, pi + 1, s, k))
                        return true;
                return false;
            }
            if (si >= s.length)
                return false;
            if (!isSingle(p[pi]) && !p[pi].equals(s[si]))
                return false;
            pi++;
            si++;
        }
        return si == s.length;
    }

    /**
     * True when some subject matches both patterns (either may hold wildcards).
     */
    public static boolean intersect(String a, String b)
    {
        return intersect(levels(a), 0, levels(b), 0);
    }

    private static boolean intersect(String[] a, int ai, String[] b, int bi)
    {
        if (ai == a.length && bi == b.length)
            return true;
        if (ai < a.length && isMulti(a[ai])) {
            // '#' on a takes none or one more level of b
            if (intersect(a, ai + 1, b, bi))
                return true;
            return bi < b.length && intersect(a, ai, b, bi + 1);
        }
        if (bi < b.length && isMulti(b[bi]))
            return intersect(b, bi, a, ai);
        if (ai == a.length || bi == b.length)
            return false;
        if (isSingle(a[ai]) || isSingle(b[bi]) || a[ai].equals(b[bi]))
            return intersect(a, ai + 1, b, bi + 1);
        return false;
    }
}
