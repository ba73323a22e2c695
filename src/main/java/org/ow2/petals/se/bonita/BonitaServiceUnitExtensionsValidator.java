/*
 * Checks a service unit's extension key/value pairs before it is deployed. It requires a non-empty
 * RMI URL. It then requires every login key, other than the login context name, to have either a
 * password or a non-blank role carrying the same suffix.
 */
package org.ow2.petals.se.bonita;

import static org.ow2.petals.se.bonita.BonitaEngine.*;

import java.util.Map;

import org.objectweb.petals.common.descriptor.Extensions;
import org.objectweb.petals.common.util.StringHelper;
import org.objectweb.petals.component.common.HandlingException;
import org.objectweb.petals.component.common.ServiceUnitExtensionsValidator;
import org.objectweb.petals.component.common.util.PetalsExtensionsUtil;

public class BonitaServiceUnitExtensionsValidator implements ServiceUnitExtensionsValidator {

	/** Refuses a unit without rmi-url, or with a login that has neither its password nor its role. */
	public void validate(final Extensions extensions) throws HandlingException {
		final Map<String, String> keysValues = PetalsExtensionsUtil.getExtensionsKeysValues(extensions);
		if (StringHelper.isNullOrEmpty(keysValues.get(RMI_URL_KEY))) {
			throw new HandlingException("SU configuration error: missing '" + RMI_URL_KEY + "'.");
		}
		for (String key : keysValues.keySet()) {
			// LOGIN_CONTEXT_NAME_KEY is skipped even when it starts with LOGIN_KEY, because it
			// does not name a login.
			if (key.startsWith(LOGIN_KEY) && !key.equals(LOGIN_CONTEXT_NAME_KEY)) {
				// The suffix pairs the keys: if LOGIN_KEY is login, key login2 gives id 2 and is
				// checked against PASSWORD_KEY and ROLE_KEY each followed by 2.
				final String id = key.substring(LOGIN_KEY.length());
				final String role = keysValues.get(ROLE_KEY + id);
				// Any password value, even an empty one, is accepted, but a role must hold more
				// than whitespace.
				if (keysValues.get(PASSWORD_KEY + id) == null && (role == null || role.trim().length() == 0)) {
					throw new HandlingException("SU configuration error: '" + key + "' has neither '" + PASSWORD_KEY + id
							+ "' nor '" + ROLE_KEY + id + "'.");
				}
			}
		}
	}
}
