// Stand-in for the JBI component kit's service engine base: component settings, one deployed service unit, exchanges.
package org.objectweb.petals.component.common.se;

import javax.jbi.JBIException;

import org.objectweb.petals.common.descriptor.Extensions;
import org.objectweb.petals.component.common.HandlingException;
import org.objectweb.petals.component.common.ServiceUnitExtensionsValidator;
import org.objectweb.petals.component.common.util.MessageExchangeWrapper;

public abstract class AbstractServiceEngine {

	protected Extensions extensionProperties;
	private ServiceUnitExtensionsValidator validator;
	private Extensions serviceUnit;

	protected abstract void init() throws JBIException;

	protected abstract boolean onExchange(MessageExchangeWrapper exchange, Extensions extensions)
			throws HandlingException;

	protected void setServiceUnitExtensionsValidator(final ServiceUnitExtensionsValidator validator) {
		this.validator = validator;
	}

	/** Starts the component with the extensions of its descriptor. */
	public void start(final Extensions componentExtensions) throws JBIException {
		extensionProperties = componentExtensions;
		init();
	}

	/** Deploys a service unit; a unit that the validator refuses is not deployed. */
	public void deploy(final Extensions serviceUnitExtensions) throws HandlingException {
		if (validator != null) {
			validator.validate(serviceUnitExtensions);
		}
		// Only the last deployed unit is kept, and every exchange goes to it, whereas a JBI
		// component can host several deployed service units at once.
		serviceUnit = serviceUnitExtensions;
	}

	/** Hands an exchange to the component; true when it has an out message. */
	public boolean process(final MessageExchangeWrapper exchange) throws HandlingException {
		if (serviceUnit == null) {
			throw new HandlingException("No service unit deployed.");
		}
		return onExchange(exchange, serviceUnit);
	}
}
