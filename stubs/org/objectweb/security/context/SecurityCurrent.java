// Stand-in for the security context propagation library: holds the global security context; the last one made is current.
package org.objectweb.security.context;

public class SecurityCurrent {

	private static SecurityCurrent current;
	private SecurityContext globalSecurityContext;

	public SecurityCurrent() {
		current = this;
	}

	public static SecurityCurrent getCurrent() {
		return current;
	}

	public void setGlobalSecurityContext(final SecurityContext context) {
		globalSecurityContext = context;
	}

	public SecurityContext getGlobalSecurityContext() {
		return globalSecurityContext;
	}
}
