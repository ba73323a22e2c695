/*
 * Tests the Bonita service engine in-process through ExampleHost. It deploys example/su.xml and
 * sends each operation an XML request, then checks the response text or the refusal message. One
 * engine is deployed once for the whole class, so instances made by one test remain visible to
 * later tests. For this reason instance names are read back from responses rather than fixed, and
 * listing checks use contains instead of exact matches.
 */
package org.ow2.petals.se.bonita;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.petals.common.descriptor.Extensions;
import org.objectweb.petals.component.common.HandlingException;
import org.objectweb.petals.component.common.se.AbstractServiceEngine;
import org.objectweb.petals.container.ExampleHost;
import org.ow2.petals.se.bonita.security.JavaSecurityUtil;

public class BonitaEngineTest {

	/**
	 * Shared by every test; deployed once in deployExample before any of them runs.
	 */
	private static AbstractServiceEngine engine;

	@BeforeClass
	public static void deployExample() throws Exception {
		engine = ExampleHost.loadComponent();
		engine.deploy(new Extensions(ExampleHost.parse(new FileInputStream("example/su.xml"))));
	}

	/**
	 * With inOnly true no response is expected, which setActivityProperties checks as a null
	 * result.
	 */
	private static String send(final String operation, final String request, final boolean inOnly)
			throws HandlingException {
		return ExampleHost.send(engine, operation, new StreamSource(new StringReader(request)), inOnly);
	}

	private static String send(final String operation, final String request) throws HandlingException {
		return send(operation, request, false);
	}

	/**
	 * Fails the test when the operation succeeds; otherwise returns the HandlingException message
	 * for the caller to match.
	 */
	private static String refusal(final String operation, final String request) {
		return assertThrows(HandlingException.class, () -> send(operation, request)).getMessage();
	}

	/**
	 * Values are pasted into the XML unescaped, so they must not contain quotes, ampersands or
	 * angle brackets.
	 */
	private static String activity(final String operation, final String login, final String instance,
			final String activity) throws HandlingException {
		return send(operation, "<r instanceName=\"" + instance + "\" activityName=\"" + activity + "\"><login>" + login
				+ "</login></r>");
	}

	/**
	 * The first instanceName attribute is the instance's own, because the response's project
	 * element carries it and the nested activity does not.
	 */
	private static String instantiate(final String login, final String project) throws HandlingException {
		final Matcher name = Pattern.compile("instanceName=\"([^\"]+)\"")
				.matcher(send("instanciateProject", "<r projectName=\"" + project + "\"><login>" + login + "</login></r>"));
		assertTrue(name.find());
		return name.group(1);
	}

	/**
	 * Wraps the given extension elements in a minimal jbi/services/extensions document for deploy.
	 */
	private static Extensions unit(final String extensions) throws Exception {
		return new Extensions(ExampleHost.parse(new ByteArrayInputStream(
				("<jbi><services><extensions>" + extensions + "</extensions></services></jbi>").getBytes())));
	}

	@Test
	public void deployRefusesUnitsThatCannotLogIn() throws Exception {
		// A separate engine, so refused deployments cannot disturb the shared one.
		final AbstractServiceEngine other = ExampleHost.loadComponent();
		other.deploy(new Extensions(ExampleHost.parse(new FileInputStream("example/su.xml"))));
		// The first unit has a login and a password but no RMI URL. In the second, login2 pairs
		// only with role2 and password2, neither of which is present; role3 belongs to another
		// suffix.
		assertThrows(HandlingException.class, () -> other.deploy(unit("<login>admin</login><password>a</password>")));
		assertThrows(HandlingException.class,
				() -> other.deploy(unit("<rmi-url>rmi://localhost</rmi-url><login2>jack</login2><role3>r</role3>")));
	}

	@Test
	public void listProjectsGivesAllOrStartableModels() throws Exception {
		// An empty request lists every model, startable or not.
		final String all = send("listProjects", "<r/>");
		assertTrue(all.contains("projectName=\"Approval\"") && all.contains("projectName=\"Leave\""));
		// With startableOnly, Approval must appear and Leave must not.
		final String startable = send("listProjects", "<r><startableOnly>true</startableOnly></r>");
		assertTrue(startable.contains("\"Approval\"") && !startable.contains("\"Leave\""));
	}

	@Test
	public void getProjectPropertiesGivesTheModelsValues() throws Exception {
		// An exact match, so it pins the element nesting, attribute order, newlines and the
		// content wrapper of the response.
		assertEquals("<content>\n<project projectName=\"Leave\">\n<projectProperty key=\"days\" value=\"1\"/>\n"
				+ "</project>\n</content>", send("getProjectProperties", "<r projectName=\"Leave\"/>"));
		// Asking for a version the model does not have is refused, and the message names that
		// version.
		assertTrue(refusal("getProjectProperties", "<r projectName=\"Leave\" projectVersion=\"9\"/>").contains("version 9"));
	}

	@Test
	public void instanciateProjectSetsTheRequestedProperties() throws Exception {
		// The request's amount=7 replaces the model's amount of 100 but keeps its first position,
		// so amount still comes before status=new.
		final String out = send("instanciateProject", "<r projectName=\"Approval\" activityName=\"submit\">"
				+ "<projectProperty key=\"amount\" value=\"7\"/><activityProperty key=\"comment\" value=\"urgent\"/></r>");
		assertTrue(out.contains("<projectProperty key=\"amount\" value=\"7\"/>\n<projectProperty key=\"status\" value=\"new\"/>"));
		// The first activity is READY right after instantiation and carries the request's comment
		// property.
		assertTrue(out.contains("activityState=\"READY\">\n<activityProperty key=\"comment\" value=\"urgent\"/>"));
	}

	@Test
	public void listUserActivitiesGivesEachActivityItsOwnProperties() throws Exception {
		final String leave = instantiate("john", "Leave");
		// john starts and terminates Leave's request activity, which makes approve READY.
		activity("startActivity", "john", leave, "request");
		activity("terminateActivity", "john", leave, "request");
		final String approval = instantiate("admin", "Approval");
		// Each activity block must hold only that activity's own properties, not those of another
		// activity or instance.
		final String ready = send("listUserActivities", "<r><returnProperties>true</returnProperties></r>");
		assertTrue(ready.contains("<activity activityName=\"approve\" projectName=\"Leave\" instanceName=\"" + leave
				+ "\" activityState=\"READY\">\n<activityProperty key=\"decision\" value=\"pending\"/>\n</activity>"));
		assertTrue(ready.contains("<activity activityName=\"submit\" projectName=\"Approval\" instanceName=\"" + approval
				+ "\" activityState=\"READY\">\n<activityProperty key=\"comment\" value=\"none\"/>\n</activity>"));
		// admin finishes submit, then john finishes review, so review is TERMINATED at the end.
		for (final String[] step : new String[][] { { "admin", "submit" }, { "john", "review" } }) {
			activity("startActivity", step[0], approval, step[1]);
			activity("terminateActivity", step[0], approval, step[1]);
		}
		// john's terminated activities are listed across both instances, each with its own
		// property.
		final String terminated = send("listUserActivities",
				"<r><login>john</login><returnTerminatedActivities>true</returnTerminatedActivities></r>");
		assertTrue(terminated.contains("activityName=\"request\" projectName=\"Leave\" instanceName=\"" + leave
				+ "\" activityState=\"TERMINATED\">\n<activityProperty key=\"reason\" value=\"holiday\"/>\n</activity>"));
		assertTrue(terminated.contains("activityName=\"review\" projectName=\"Approval\" instanceName=\"" + approval
				+ "\" activityState=\"TERMINATED\">\n<activityProperty key=\"decision\" value=\"pending\"/>\n</activity>"));
	}

	@Test
	public void startActivityMakesItExecuting() throws Exception {
		final String instance = instantiate("admin", "Approval");
		// Starting a READY activity moves it to EXECUTING.
		assertTrue(activity("startActivity", "admin", instance, "submit").contains("activityState=\"EXECUTING\""));
	}

	@Test
	public void getActivityPropertiesGivesTheInstancesValues() throws Exception {
		final String instance = instantiate("admin", "Approval");
		// Expects processToXml with the instance: the project's properties in model order, then
		// the named activity with its name and state only.
		assertEquals("<project projectName=\"Approval\" instanceName=\"" + instance + "\">\n"
				+ "<projectProperty key=\"amount\" value=\"100\"/>\n<projectProperty key=\"status\" value=\"new\"/>\n"
				+ "<activity activityName=\"submit\" activityState=\"READY\">\n"
				+ "<activityProperty key=\"comment\" value=\"none\"/>\n</activity>\n</project>\n",
				activity("getActivityProperties", "admin", instance, "submit"));
	}

	@Test
	public void setActivityPropertiesStoresTheValues() throws Exception {
		final String instance = instantiate("admin", "Approval");
		// The request stops inside the value attribute, so each send below supplies the value and
		// closes the element.
		final String request = "<r instanceName=\"" + instance + "\" activityName=\"submit\"><activityProperty key=\"comment\" value=\"";
		assertTrue(send("setActivityProperties", request + "checked\"/></r>").contains("value=\"checked\""));
		// An in-only call returns no response but still stores the value, which the next read
		// shows as final.
		assertNull(send("setActivityProperties", request + "final\"/></r>", true));
		assertTrue(activity("getActivityProperties", "admin", instance, "submit").contains("value=\"final\""));
	}

	@Test
	public void terminateActivityMakesTheNextOneReady() throws Exception {
		final String instance = instantiate("admin", "Approval");
		// The activity is started first because terminating needs EXECUTING, as refusesBadRequests
		// shows.
		activity("startActivity", "admin", instance, "submit");
		assertTrue(activity("terminateActivity", "admin", instance, "submit").contains("activityState=\"TERMINATED\""));
		// Terminating submit makes review, which john performs, READY in the same instance.
		assertTrue(send("listUserActivities", "<r><login>john</login></r>").contains(
				"activityName=\"review\" projectName=\"Approval\" instanceName=\"" + instance + "\" activityState=\"READY\""));
	}

	@Test
	public void refusesBadRequests() throws Exception {
		assertEquals("Unknown operation: \"archive\".", refusal("archive", "<r/>"));
		// An empty projectName counts as missing.
		assertEquals("'projectName' attribute not found or empty", refusal("instanciateProject", "<r projectName=\"\"/>"));
		assertEquals("'instanceName' attribute not found or empty", refusal("startActivity", "<r activityName=\"a\"/>"));
		assertEquals("'activityName' attribute not found or empty", refusal("terminateActivity", "<r instanceName=\"i\"/>"));
		final String instance = instantiate("admin", "Approval");
		// submit is still READY here, so terminating it is refused; startsWith allows further text
		// after the first sentence.
		assertTrue(refusal("terminateActivity", "<r instanceName=\"" + instance + "\" activityName=\"submit\"/>")
				.startsWith("The activity to terminate must be in the EXECUTING state."));
	}

	@Test
	public void logsInWithAPasswordOrAPropagatedRole() throws Exception {
		// An unknown login and a refused login each give their own message. john's startable
		// models include Leave but not Approval.
		assertTrue(refusal("listProjects", "<r><login>nobody</login></r>").endsWith("Unknown login \"nobody\"."));
		assertTrue(refusal("listProjects", "<r><login>jack</login></r>").contains("Wrong login or password"));
		final String johns = send("listProjects", "<r><login>john</login><startableOnly>true</startableOnly></r>");
		assertTrue(johns.contains("\"Leave\"") && !johns.contains("\"Approval\""));
	}

	@Test
	public void javaSecurityUtilWritesTheDefaultConfigurationOnlyWhenUnset() throws Exception {
		final String key = "java.security.auth.login.config";
		// The JAAS property is global to the JVM, so its value is saved here and restored at the
		// end.
		final String configured = System.getProperty(key);
		// A property that is already set must be left untouched by the check.
		System.setProperty(key, "custom.config");
		new JavaSecurityUtil("test_").checkJavaSecurityConfiguration();
		assertEquals("custom.config", System.getProperty(key));
		// Clearing the property makes the next check write the default file.
		System.clearProperty(key);
		new JavaSecurityUtil("test_").checkJavaSecurityConfiguration();
		final File written = new File(System.getProperty(key));
		assertTrue(written.getName().startsWith("test_"));
		assertTrue(Files.readString(written.toPath()).startsWith("bonita {"));
		// The property is restored only if it was set before; otherwise it stays pointing at the
		// temporary file.
		if (configured != null) {
			System.setProperty(key, configured);
		}
	}
}
