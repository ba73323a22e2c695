// Stand-in for the workflow server's project session: works on the model or instance it has selected.
package hero.interfaces;

import hero.util.HeroException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class ProjectSession {

	private BnProjectLightValue project;

	public void initModel(final String name) throws HeroException {
		project = Server.model(name, null);
	}

	public void initModelWithVersion(final String name, final String version) throws HeroException {
		project = Server.model(name, version);
	}

	public void instantiateProject(final String name, final Hashtable<String, String> properties)
			throws HeroException {
		project = Server.instantiate(Server.model(name, null), properties);
	}

	public void instantiateProject(final String name, final String version,
			final Hashtable<String, String> properties) throws HeroException {
		project = Server.instantiate(Server.model(name, version), properties);
	}

	public void initProject(final String instanceName) throws HeroException {
		project = Server.instance(instanceName);
	}

	public String getName() {
		return project.getName();
	}

	/** The name of the model that the selected instance was made from. */
	public String getModelName() {
		return project.model;
	}

	public Collection<BnProjectPropertyValue> getProperties() {
		final Collection<BnProjectPropertyValue> result = new ArrayList<BnProjectPropertyValue>();
		project.properties.forEach((key, value) -> result.add(new BnProjectPropertyValue(key, value)));
		return result;
	}

	public void setProperty(final String key, final String value) {
		project.properties.put(key, value);
	}

	public Collection<BnNodePropertyValue> getNodeProperties(final String nodeName) throws HeroException {
		return project.node(nodeName).getBnPropertieCollection();
	}

	public void setNodeProperty(final String nodeName, final String key, final String value, final boolean propagate)
			throws HeroException {
		// This stub ignores propagate, where the workflow server would also pass a propagated
		// property on to the activities that follow.
		project.node(nodeName).properties.put(key, value);
	}

	public int getNodeState(final String nodeName) throws HeroException {
		return project.node(nodeName).state;
	}
}
