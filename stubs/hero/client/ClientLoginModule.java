// Stand-in for the workflow server client's JAAS login module: checks a login against the stand-in server.
package hero.client;

import hero.interfaces.Server;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.objectweb.security.context.SecurityContext;
import org.objectweb.security.context.SecurityCurrent;

public class ClientLoginModule implements LoginModule {

	private CallbackHandler handler;
	private String login;

	public void initialize(final Subject subject, final CallbackHandler handler, final Map<String, ?> sharedState,
			final Map<String, ?> options) {
		this.handler = handler;
	}

	/** With a password, checks it; without one, accepts the login that the propagated security context names. */
	public boolean login() throws LoginException {
		final NameCallback name = new NameCallback("login");
		final PasswordCallback password = new PasswordCallback("password", false);
		try {
			handler.handle(new Callback[] { name, password });
		} catch (IOException | UnsupportedCallbackException e) {
			throw new LoginException(e.toString());
		}
		final String theLogin = name.getName();
		if (password.getPassword() == null) {
			final SecurityCurrent current = SecurityCurrent.getCurrent();
			final SecurityContext context = current == null ? null : current.getGlobalSecurityContext();
			if (context == null || !context.getPrincipalName().equals(theLogin)) {
				throw new FailedLoginException("No security context for \"" + theLogin + "\".");
			}
		} else if (!Server.checkPassword(theLogin, new String(password.getPassword()))) {
			throw new FailedLoginException("Wrong login or password for \"" + theLogin + "\".");
		}
		login = theLogin;
		return true;
	}

	public boolean commit() {
		Server.setUser(login);
		return true;
	}

	public boolean abort() {
		login = null;
		return true;
	}

	public boolean logout() {
		return true;
	}
}
