// Stand-in for the workflow server: users, process models and instances in memory, read from example/workflow.properties.
package hero.interfaces;

import hero.util.HeroException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Server {

	private static final Map<String, String> users = new HashMap<String, String>();
	static final Map<String, BnProjectLightValue> models = new TreeMap<String, BnProjectLightValue>();
	private static final Map<String, BnProjectLightValue> instances = new LinkedHashMap<String, BnProjectLightValue>();
	static String user;

	static {
		final Properties data = new Properties();
		try (InputStream in = new FileInputStream("example/workflow.properties")) {
			data.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("user.")) {
				users.put(key.substring(5), data.getProperty(key));
			} else if (key.startsWith("model.")) {
				final String name = key.substring(6);
				final BnProjectLightValue model = new BnProjectLightValue(name, name, data.getProperty(key));
				readPairs(data.getProperty(name + ".properties"), model.properties);
				for (String activity : data.getProperty(name + ".activities").split(",")) {
					final String[] nameAndPerformer = activity.split(":");
					final BnNodeValue node = new BnNodeValue(nameAndPerformer[0].trim(), nameAndPerformer[1].trim(), model);
					readPairs(data.getProperty(name + "." + node.getName()), node.properties);
					model.nodes.add(node);
				}
				models.put(name, model);
			}
		}
	}

	private static void readPairs(final String pairs, final Map<String, String> into) {
		if (pairs != null) {
			for (String pair : pairs.split(",")) {
				final String[] keyAndValue = pair.split("=", 2);
				into.put(keyAndValue[0].trim(), keyAndValue[1].trim());
			}
		}
	}

	public static boolean checkPassword(final String login, final String password) {
		return password.equals(users.get(login));
	}

	public static void setUser(final String login) {
		user = login;
	}

	static BnProjectLightValue model(final String name, final String version) throws HeroException {
		final BnProjectLightValue model = models.get(name);
		if (model == null || version != null && !version.equals(model.version)) {
			throw new HeroException("No model \"" + name + "\"" + (version == null ? "" : " in version " + version) + ".");
		}
		return model;
	}

	static BnProjectLightValue instance(final String name) throws HeroException {
		final BnProjectLightValue instance = instances.get(name);
		if (instance == null) {
			throw new HeroException("No instance \"" + name + "\".");
		}
		return instance;
	}

	/** A new instance of the model, its properties set from the map, its first activity ready. */
	static BnProjectLightValue instantiate(final BnProjectLightValue model,
			final Map<String, String> properties) {
		final BnProjectLightValue instance = new BnProjectLightValue(model.getName() + "_" + (instances.size() + 1),
				model.getName(), model.version);
		instance.properties.putAll(model.properties);
		instance.properties.putAll(properties);
		for (BnNodeValue modelNode : model.nodes) {
			final BnNodeValue node = new BnNodeValue(modelNode.getName(), modelNode.performer, instance);
			node.properties.putAll(modelNode.properties);
			instance.nodes.add(node);
		}
		instance.nodes.get(0).state = Constants.Nd.READY;
		instances.put(instance.getName(), instance);
		return instance;
	}

	/** The logged-in user's activities in that state, across instances. */
	static Collection<BnNodeValue> userNodes(final int state) {
		final Collection<BnNodeValue> result = new ArrayList<BnNodeValue>();
		for (BnProjectLightValue instance : instances.values()) {
			for (BnNodeValue node : instance.nodes) {
				if (node.state == state && node.performer.equals(user)) {
					result.add(node);
				}
			}
		}
		return result;
	}
}
