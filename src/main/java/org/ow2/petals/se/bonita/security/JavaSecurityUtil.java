/*
 * Makes sure JAAS has a login configuration. When java.security.auth.login.config is unset, it
 * writes a default configuration to a temporary file and points the property at that file. The
 * default requires hero.client.ClientLoginModule for the bonita entry.
 */
package org.ow2.petals.se.bonita.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.objectweb.petals.component.common.HandlingException;

public class JavaSecurityUtil {

	private static final String LOGIN_CONFIG_PROPERTY = "java.security.auth.login.config";
	private static final String DEFAULT_LOGIN_CONFIG = "bonita {\n\thero.client.ClientLoginModule required;\n};\n";

	private final String prefix;

	public JavaSecurityUtil(final String prefix) {
		this.prefix = prefix;
	}

	/** Writes the default JAAS configuration to a temporary file when none is set. */
	public void checkJavaSecurityConfiguration() throws HandlingException {
		// A value that is already set is always left as it is and is never checked.
		if (System.getProperty(LOGIN_CONFIG_PROPERTY) != null) {
			return;
		}
		try {
			// The constructor's prefix starts the file name; File.createTempFile throws
			// IllegalArgumentException for a prefix shorter than three characters.
			final File file = File.createTempFile(prefix, ".config");
			file.deleteOnExit();
			Files.writeString(file.toPath(), DEFAULT_LOGIN_CONFIG);
			// The property is set only after the write succeeds, so a failed write leaves it unset
			// and a later call tries again.
			System.setProperty(LOGIN_CONFIG_PROPERTY, file.getAbsolutePath());
		} catch (IOException e) {
			throw new HandlingException(e);
		}
	}
}
