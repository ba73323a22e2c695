// Stand-in for the JBI component kit's check of a service unit's extensions, run when the unit is deployed.
package org.objectweb.petals.component.common;

import org.objectweb.petals.common.descriptor.Extensions;

public interface ServiceUnitExtensionsValidator {

	void validate(Extensions extensions) throws HandlingException;
}
