// Stand-in for IAIK IXSIL iaik.ixsil.util.Utils: only the argument checks and searchReplace this
// project calls.
package iaik.ixsil.util;

public class Utils {

  private Utils() {
  }

  /** Throws IllegalArgumentException naming the argument when arg is null. */
  public static void checkArgForNull(Object arg, String argName) {
    if (arg == null) {
      throw new IllegalArgumentException("Argument \"" + argName + "\" must not be null.");
    }
  }

  /** Throws IllegalArgumentException naming the argument when the (error) condition is true. */
  public static void checkArgForCondition(String argName, boolean condition) {
    if (condition) {
      throw new IllegalArgumentException("Argument \"" + argName + "\" has an invalid value.");
    }
  }

  /** Replaces every occurrence of search in text by replace. */
  public static String searchReplace(String text, String search, String replace) {
    checkArgForNull(text, "text");
    checkArgForNull(search, "search");
    checkArgForNull(replace, "replace");
    return search.isEmpty() ? text : text.replace(search, replace);
  }
}
