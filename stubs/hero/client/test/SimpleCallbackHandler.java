// Stand-in for the workflow server client's callback handler: answers the login's name and password.
package hero.client.test;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SimpleCallbackHandler implements CallbackHandler {

	private final String name;
	private final char[] password;

	public SimpleCallbackHandler(final String name, final char[] password) {
		this.name = name;
		this.password = password;
	}

	public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback nameCallback) {
				nameCallback.setName(name);
			} else if (callback instanceof PasswordCallback passwordCallback) {
				passwordCallback.setPassword(password);
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
