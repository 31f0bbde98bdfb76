/*
 * Holds one compile-time switch; debugEnabled parses the literal "false", so it is false.
 */
package app.courses;

final public class BuildFlags {

    final public static boolean debugEnabled = Boolean.parseBoolean("false");

}
