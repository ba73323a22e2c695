// Stand-in for the workflow server's user session home.
package hero.interfaces;

public class UserSessionHome {

	public UserSession create() {
		return new UserSession();
	}
}
