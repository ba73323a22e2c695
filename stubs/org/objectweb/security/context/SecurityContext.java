// Stand-in for the security context propagation library: who a call is made for.
package org.objectweb.security.context;

public class SecurityContext {

	private final String principalName;

	public SecurityContext(final String principalName, final String[] roles) {
		this.principalName = principalName;
	}

	public String getPrincipalName() {
		return principalName;
	}
}
