/*
 * True for null or zero-length text; text made only of spaces counts as not empty.
 */
package app.utils;

public class StringChecker {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
