// Stand-in for the workflow server's project session home.
package hero.interfaces;

public class ProjectSessionHome {

	public ProjectSession create() {
		return new ProjectSession();
	}
}
