/*
 * Two stateless joins of two strings: appendAndBuild adds both to the caller's builder and returns
 * all its text, e.g. builder "a" with "b" and "c" gives "abc"; concat returns just the pair.
 */
package util.strings;

/**
 * String joining used where the app composes its texts.
 */
public final class StringConcat {
    private StringConcat() {
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
