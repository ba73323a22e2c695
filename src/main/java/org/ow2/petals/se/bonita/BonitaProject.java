/*
 * Holds one workflow request or response: a project, an instance, an activity and their
 * properties. loadData fills the fields from a DOM request element. The load* methods then
 * overwrite parts of them from a ProjectSession, and toXml, processToXml and activityToXml write
 * them back out as XML text. loadActivityProperties and loadActivityState read the node named by
 * activityName in whatever project the session has selected, so activityName and the session's
 * selection (for example through loadProjectName) must come first. Both property maps are
 * LinkedHashMaps, so the XML lists properties in the order they were read.
 */
package org.ow2.petals.se.bonita;

import hero.interfaces.BnNodePropertyValue;
import hero.interfaces.BnProjectPropertyValue;
import hero.interfaces.Constants;
import hero.interfaces.ProjectSession;
import hero.util.HeroException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.petals.common.util.StringHelper;
import org.objectweb.petals.common.util.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The request and the response of an operation: a project, an instance, an activity and their properties. */
public class BonitaProject {

	/**
	 * The same element names are used when reading requests and when writing responses, so a
	 * response's properties can be sent back unchanged as a request.
	 */
	private static final String PROJECT_PROPERTY = "projectProperty";
	private static final String ACTIVITY_PROPERTY = "activityProperty";

	private String login;
	private String projectName;
	private String projectVersion;
	private String instanceName;
	private String activityName;
	private String activityState;
	/**
	 * Insertion order is kept, and a duplicate key replaces the value but stays at its first
	 * position: days=1 then days=2 gives one days entry with value 2.
	 */
	private final Map<String, String> projectProperties = new LinkedHashMap<String, String>();
	private final Map<String, String> activityProperties = new LinkedHashMap<String, String>();

	/** Reads the attributes, the login and the properties of a request element, and of its activity element. */
	public void loadData(final Node node) {
		final Element element = (Element) node;
		// An absent attribute keeps the current value, so a nested activity element only overrides
		// what it names: <r projectName="A"><activity activityName="x"/></r> ends with projectName
		// A and activityName x.
		projectName = attribute(element, "projectName", projectName);
		projectVersion = attribute(element, "projectVersion", projectVersion);
		instanceName = attribute(element, "instanceName", instanceName);
		activityName = attribute(element, "activityName", activityName);
		activityState = attribute(element, "activityState", activityState);
		// Only direct children are walked; text, comment and other non-element nodes are skipped.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			final Element property = (Element) child;
			if (child.getNodeName().equals("login")) {
				login = XMLUtil.getTextContent(child);
			} else if (child.getNodeName().equals(PROJECT_PROPERTY)) {
				// DOM getAttribute returns an empty string for a missing attribute, so a property
				// without key is stored under the empty key rather than failing.
				projectProperties.put(property.getAttribute("key"), property.getAttribute("value"));
			} else if (child.getNodeName().equals(ACTIVITY_PROPERTY)) {
				activityProperties.put(property.getAttribute("key"), property.getAttribute("value"));
			} else if (child.getNodeName().equals("activity")) {
				// The activity element is read by the same method, so its attributes, login and
				// property children land in the same fields as those of the outer element.
				loadData(child);
			}
		}
	}

	private static String attribute(final Element element, final String name, final String current) {
		return element.hasAttribute(name) ? element.getAttribute(name) : current;
	}

	public String getLogin() {
		return login;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(final String projectName) {
		this.projectName = projectName;
	}

	public String getProjectVersion() {
		return projectVersion;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(final String instanceName) {
		this.instanceName = instanceName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(final String activityName) {
		this.activityName = activityName;
	}

	public void setActivityState(final String activityState) {
		this.activityState = activityState;
	}

	public Map<String, String> getProjectProperties() {
		return projectProperties;
	}

	public Map<String, String> getActivityProperties() {
		return activityProperties;
	}

	/** The properties of the project that the session has selected. */
	public void loadProjectProperties(final ProjectSession projectSession) {
		// Cleared first so that values taken from the request do not mix with those the session
		// returns.
		projectProperties.clear();
		for (BnProjectPropertyValue property : projectSession.getProperties()) {
			projectProperties.put(property.getTheKey(), property.getTheValue());
		}
	}

	public void loadActivityProperties(final ProjectSession projectSession) throws HeroException {
		activityProperties.clear();
		// activityName is the node looked up, so it must be set before this call.
		for (BnNodePropertyValue property : projectSession.getNodeProperties(activityName)) {
			activityProperties.put(property.getTheKey(), property.getTheValue());
		}
	}

	public void loadActivityState(final ProjectSession projectSession) throws HeroException {
		// The session gives a state number that indexes nodeStateName, turning it into a state
		// name such as READY for the XML output.
		activityState = Constants.Nd.nodeStateName[projectSession.getNodeState(activityName)];
	}

	/** Selects the instance named by instanceName and reads the name of its model. */
	public void loadProjectName(final ProjectSession projectSession) throws HeroException {
		// This changes the session's selection, so later calls on the same session read this
		// instance.
		projectSession.initProject(instanceName);
		projectName = projectSession.getModelName();
	}

	/** The instance with its properties and, when an activity is named, that activity. */
	public String toXml() {
		return processToXml(true);
	}

	/** The project with its properties; withInstance adds the instance name and its named activity. */
	public String processToXml(final boolean withInstance) {
		final StringBuilder xml = new StringBuilder("<project");
		xml.append(attribute("projectName", projectName)).append(attribute("projectVersion", projectVersion));
		if (withInstance) {
			xml.append(attribute("instanceName", instanceName));
		}
		// The project's properties come straight after the opening tag, one line each.
		xml.append(">\n").append(propertiesToXml(PROJECT_PROPERTY, projectProperties));
		// The nested activity omits project and instance, since the enclosing element already
		// carries them, but it includes its state.
		if (withInstance && !StringHelper.isNullOrEmpty(activityName)) {
			xml.append(activityToXml(false, false, true));
		}
		return xml.append("</project>\n").toString();
	}

	/** The activity with its properties and, as chosen, its project, its instance and its state. */
	public String activityToXml(final boolean withProject, final boolean withInstance, final boolean withState) {
		// The activityName attribute comes first; like every attribute here, it is left out when
		// its value is null.
		final StringBuilder xml = new StringBuilder("<activity").append(attribute("activityName", activityName));
		if (withProject) {
			xml.append(attribute("projectName", projectName));
		}
		if (withInstance) {
			xml.append(attribute("instanceName", instanceName));
		}
		if (withState) {
			xml.append(attribute("activityState", activityState));
		}
		return xml.append(">\n").append(propertiesToXml(ACTIVITY_PROPERTY, activityProperties)).append("</activity>\n")
				.toString();
	}

	/**
	 * Writes one empty element per entry: key days with value 1 under projectProperty gives
	 * <projectProperty key="days" value="1"/> followed by a newline. An empty map gives an empty
	 * string.
	 */
	private static String propertiesToXml(final String element, final Map<String, String> properties) {
		final StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, String> property : properties.entrySet()) {
			xml.append('<').append(element).append(attribute("key", property.getKey()))
					.append(attribute("value", property.getValue())).append("/>\n");
		}
		return xml.toString();
	}

	/**
	 * A null value gives an empty string, so the attribute disappears. Ampersands are replaced
	 * first so the entities made by the later replacements are not escaped again: a<"b becomes
	 * name="a&lt;&quot;b".
	 */
	private static String attribute(final String name, final String value) {
		if (value == null) {
			return "";
		}
		return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
	}
}
