// Stand-in for the JBI component kit's string helper.
package org.objectweb.petals.common.util;

public final class StringHelper {

	public static boolean isNullOrEmpty(final String s) {
		return s == null || s.length() == 0;
	}
}
