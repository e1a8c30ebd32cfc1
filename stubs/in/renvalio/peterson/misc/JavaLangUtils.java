// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.misc;

public class JavaLangUtils {

	private JavaLangUtils() {
	}

	/**
	 * Joins the elements with separator: {"a", "b"} and "," give "a,b". A null array gives null,
	 * an empty one "".
	 */
	public static String implode(String[] array, String separator) {
		if (array == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(array[i]);
		}
		return builder.toString();
	}

	public static String implode(int[] array, String separator) {
		if (array == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(array[i]);
		}
		return builder.toString();
	}
}
