// Stand-in for the JBI component kit's exception for an exchange the component refuses.
package org.objectweb.petals.component.common;

public class HandlingException extends Exception {

	public HandlingException(final String message) {
		super(message);
	}

	public HandlingException(final Throwable cause) {
		super(cause);
	}
}
