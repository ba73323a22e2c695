// Stand-in for the workflow server's user session: the logged-in user's models and activities.
package hero.interfaces;

import static hero.interfaces.Constants.Nd.*;

import hero.util.HeroException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserSession {

	public Collection<BnProjectLightValue> getModelsLight() {
		return new ArrayList<BnProjectLightValue>(Server.models.values());
	}

	/** The models whose first activity the logged-in user performs. */
	public Collection<BnProjectLightValue> getModels() {
		final Collection<BnProjectLightValue> result = new ArrayList<BnProjectLightValue>();
		for (BnProjectLightValue model : Server.models.values()) {
			if (model.nodes.get(0).performer.equals(Server.user)) {
				result.add(model);
			}
		}
		return result;
	}

	public Collection<BnNodeValue> getToDoListAllInstances() {
		return Server.userNodes(READY);
	}

	public Collection<BnNodeValue> getActivityListAllInstances() {
		return Server.userNodes(EXECUTING);
	}

	public Collection<BnNodeValue> getTerminatedListAllInstances() {
		return Server.userNodes(TERMINATED);
	}

	public BnNodeValue getNode(final String instanceName, final String nodeName) throws HeroException {
		return Server.instance(instanceName).node(nodeName);
	}

	public void startActivity(final String instanceName, final String nodeName) throws HeroException {
		move(instanceName, nodeName, READY, EXECUTING);
	}

	/** Terminates an executing activity and makes the next one ready. */
	public void terminateActivity(final String instanceName, final String nodeName) throws HeroException {
		final BnNodeValue node = move(instanceName, nodeName, EXECUTING, TERMINATED);
		final List<BnNodeValue> nodes = node.getBnProject().nodes;
		final int next = nodes.indexOf(node) + 1;
		if (next < nodes.size()) {
			nodes.get(next).state = READY;
		}
	}

	private static BnNodeValue move(final String instanceName, final String nodeName, final int from, final int to)
			throws HeroException {
		final BnNodeValue node = Server.instance(instanceName).node(nodeName);
		if (node.state != from) {
			throw new HeroException("Activity \"" + nodeName + "\" is " + nodeStateName[node.state] + ", not "
					+ nodeStateName[from] + ".");
		}
		node.state = to;
		return node;
	}
}
