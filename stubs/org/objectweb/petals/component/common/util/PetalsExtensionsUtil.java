// Stand-in for the JBI component kit's reader of key/value extensions.
package org.objectweb.petals.component.common.util;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.petals.common.descriptor.Extensions;

public final class PetalsExtensionsUtil {

	public static Map<String, String> getExtensionsKeysValues(final Extensions extensions) {
		return new HashMap<String, String>(extensions);
	}

	public static String extractValueFromKeyValueExtension(final Extensions extensions, final String key) {
		return extensions.get(key);
	}

	public static String extractValueFromKeyValueExtension(final Extensions extensions, final String key,
			final String defaultValue) {
		return extensions.getOrDefault(key, defaultValue);
	}
}
