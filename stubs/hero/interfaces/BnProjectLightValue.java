// Stand-in for the workflow server's project: a process model, or an instance made from one.
package hero.interfaces;

import hero.util.HeroException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BnProjectLightValue {

	private final String name;
	final String model;
	final String version;
	final Map<String, String> properties = new LinkedHashMap<String, String>();
	final List<BnNodeValue> nodes = new ArrayList<BnNodeValue>();

	BnProjectLightValue(final String name, final String model, final String version) {
		this.name = name;
		this.model = model;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	BnNodeValue node(final String nodeName) throws HeroException {
		for (BnNodeValue node : nodes) {
			if (node.getName().equals(nodeName)) {
				return node;
			}
		}
		throw new HeroException("No activity \"" + nodeName + "\" in \"" + name + "\".");
	}
}
