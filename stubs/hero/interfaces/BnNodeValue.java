// Stand-in for the workflow server's activity: its performer, state and properties.
package hero.interfaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BnNodeValue {

	private final String name;
	final String performer;
	private final BnProjectLightValue project;
	int state = Constants.Nd.INITIAL;
	final Map<String, String> properties = new LinkedHashMap<String, String>();

	BnNodeValue(final String name, final String performer, final BnProjectLightValue project) {
		this.name = name;
		this.performer = performer;
		this.project = project;
	}

	public String getName() {
		return name;
	}

	public BnProjectLightValue getBnProject() {
		return project;
	}

	/** Copies of the properties: setting one changes nothing on the server. */
	public Collection<BnNodePropertyValue> getBnPropertieCollection() {
		final Collection<BnNodePropertyValue> result = new ArrayList<BnNodePropertyValue>();
		properties.forEach((key, value) -> result.add(new BnNodePropertyValue(key, value)));
		return result;
	}
}
