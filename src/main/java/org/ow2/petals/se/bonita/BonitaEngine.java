/*
 * Maps JBI message exchanges onto calls to a remote workflow server reached through the hero
 * ProjectSession and UserSession EJB interfaces. onExchange parses the request into a DOM node and
 * dispatches on the operation name to one do* handler. Each handler reads its parameters, checks
 * the mandatory ones, logs in through getInitialContextAndLogin, then creates fresh sessions by
 * JNDI lookup under the configured rmi-url. It initialises the session on a model or instance
 * before reading or writing properties, and builds the XML reply. A handler returns true when it
 * set an out message and false for in-only exchanges.
 */
package org.ow2.petals.se.bonita;

import hero.client.test.SimpleCallbackHandler;
import hero.interfaces.BnNodePropertyValue;
import hero.interfaces.BnNodeValue;
import hero.interfaces.BnProjectLightValue;
import hero.interfaces.BnProjectPropertyValue;
import hero.interfaces.Constants;
import hero.interfaces.ProjectSession;
import hero.interfaces.ProjectSessionHome;
import hero.interfaces.UserSession;
import hero.interfaces.UserSessionHome;
import hero.util.HeroException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.jbi.JBIException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.objectweb.petals.common.descriptor.Extensions;
import org.objectweb.petals.common.util.StringHelper;
import org.objectweb.petals.common.util.XMLUtil;
import org.objectweb.petals.component.common.HandlingException;
import org.objectweb.petals.component.common.se.AbstractServiceEngine;
import org.objectweb.petals.component.common.util.MessageExchangeWrapper;
import org.objectweb.petals.component.common.util.PetalsExtensionsUtil;
import org.objectweb.security.context.SecurityContext;
import org.objectweb.security.context.SecurityCurrent;
import org.ow2.petals.se.bonita.security.JavaSecurityUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no per-request fields. Every handler builds its own BonitaProject, naming context and
 * sessions, so anything shared between exchanges lives in the engine server, in JVM system
 * properties, in the inherited extensionProperties or in the static security helper.
 */
public class BonitaEngine extends AbstractServiceEngine {

	// operation names
	private static final String LIST_PROJECTS_OPERATION = "listProjects";
	/**
	 * Compared case-sensitively with equals against the exchange operation name in onExchange; any
	 * name not listed here ends in a HandlingException.
	 */
	private static final String GET_PROJECT_PROPERTIES_OPERATION = "getProjectProperties";
	private static final String INSTANCIATE_PROJECT_OPERATION = "instanciateProject";
	private static final String LIST_USER_ACTIVITIES_OPERATION = "listUserActivities";
	private static final String START_ACTIVITY_OPERATION = "startActivity";
	private static final String GET_ACTIVITY_PROPERTIES_OPERATION = "getActivityProperties";
	private static final String SET_ACTIVITY_PROPERTIES_OPERATION = "setActivityProperties";
	private static final String TERMINATE_ACTIVITY_OPERATION = "terminateActivity";

	// parameter keys
    public static final String LOGIN_KEY = "login";
    /**
     * login, password and role act as key prefixes: a key such as login2 is paired with role2 and
     * password2 by the shared suffix. loginContextName also starts with login, so login() must
     * exclude it by name.
     */
    public static final String PASSWORD_KEY = "password";
    public static final String ROLE_KEY = "role";
    public static final String RMI_URL_KEY = "rmi-url";
    public static final String LOGIN_CONTEXT_NAME_KEY = "loginContextName";
    
	/**
	 * Static, so one instance serves every engine instance; checkJavaSecurityConfiguration runs on
	 * it at the start of every login.
	 */
	private static final JavaSecurityUtil bonitaEngineJavaSecurityUtil = new JavaSecurityUtil(
	            "petals-bonita-engine_default_");

	@Override
	protected void init() throws JBIException {
		// Registers the validator for service unit extensions; this is the only setup this engine
		// does at init.
		setServiceUnitExtensionsValidator(new BonitaServiceUnitExtensionsValidator());
	}

	@Override
	protected boolean onExchange(final MessageExchangeWrapper exchange,
			final Extensions extensions) throws HandlingException {
		
        // A null operation name makes the equals call below throw a NullPointerException, which
        // the generic catch wraps into a HandlingException.
        String operation = exchange.getOperationName();

        // Handlers receive the first child of the parsed node, not the parsed node itself, and
        // read their parameters from that child's children or through BonitaProject.loadData.
        try {
            // get input message as a DOM tree
            Node message = BonitaXmlUtil
                    .createDOMNodeFromSource(exchange.getInMessage()
                            .getContent()).getFirstChild();

            // Each handler's boolean is passed straight back: true means an out message was set on
            // the exchange.
            if (operation.equals(LIST_PROJECTS_OPERATION)) {
                return doListProjects(message, exchange, extensions);
            } else if (operation.equals(GET_PROJECT_PROPERTIES_OPERATION)) {
            	return doGetProjectProperties(message, exchange, extensions);
            } else if (operation.equals(INSTANCIATE_PROJECT_OPERATION)) {
                return doInstanciateProject(message, exchange, extensions);
            } else if (operation.equals(LIST_USER_ACTIVITIES_OPERATION)) {
                return doListUserActivities(message, exchange, extensions);
            } else if (operation.equals(START_ACTIVITY_OPERATION)) {
                return doStartActivity(message, exchange, extensions);
            } else if (operation.equals(GET_ACTIVITY_PROPERTIES_OPERATION)) {
                return doGetActivityProperties(message, exchange, extensions);
            } else if (operation.equals(SET_ACTIVITY_PROPERTIES_OPERATION)) {
            	return doSetActivityProperties(message, exchange, extensions);
            } else if (operation.equals(TERMINATE_ACTIVITY_OPERATION)) {
            	return doTerminateActivity(message, exchange, extensions);
            } else {
                throw new HandlingException("Unknown operation: \"" + operation
                        + "\".");
            }
        } catch (HandlingException hE) {
        	// HandlingException is rethrown unchanged so validation messages are not wrapped a
        	// second time. Naming, login, remote, EJB creation and engine exceptions fall to the
        	// next catch.
        	throw hE;
        } catch (Exception e) {
        	// Wraps every other failure, including a failed JAAS login or an unreachable server,
        	// into the single exception type the framework expects.
        	throw new HandlingException(e);
        }
	}
      
	/**
	 * Builds the JNDI environment from two component-level attributes in extensionProperties plus
	 * the service unit's rmi-url, then logs in. The security check runs first, and the rmi-url
	 * check runs before any context is created, so a misconfigured unit fails without network
	 * access. The returned context is what the session lookups use.
	 */
	private InitialContext getInitialContextAndLogin(final Extensions extensions,
			final String login) throws HandlingException, NamingException, LoginException {
        // check java security config
        bonitaEngineJavaSecurityUtil.checkJavaSecurityConfiguration();
        // These explicit properties are what this context actually uses, whatever the system
        // properties hold.
        final Properties props = new Properties();
        props
                .put(
                        "java.naming.factory.initial",
                        extensionProperties
                                .getAttributeValue("java.naming.factory.initial"));
        props
                .put(
                        "java.naming.factory.url.pkgs",
                        extensionProperties
                                .getAttributeValue("java.naming.factory.url.pkgs"));
        props.put("java.naming.provider.url", getRmiUrl(extensions));
        // set the system properties that are not already set
        if (System.getProperty("java.naming.factory.initial") == null) {
            System
                    .setProperty(
                            "java.naming.factory.initial",
                            extensionProperties
                                    .getAttributeValue("java.naming.factory.initial"));
        }
        if (System.getProperty("java.naming.factory.url.pkgs") == null) {
            System
                    .setProperty(
                            "java.naming.factory.url.pkgs",
                            extensionProperties
                                    .getAttributeValue("java.naming.factory.url.pkgs"));
        }
        if (System.getProperty("java.naming.provider.url") == null) {
            System.setProperty("java.naming.provider.url", getRmiUrl(extensions));
        }
        // The context is created before the login, but login() does not use it; the two steps only
        // share the extensions.
        final InitialContext ic = new InitialContext(props);
        // The login name comes from the request. Null or empty means the default configured login.
        login(extensions, login);
        return ic;
	}

	/**
     * Perform the login
     */
    private static void login(final Extensions extensions, String login)
    		throws LoginException, NamingException, HandlingException {
        // Builds the configured accounts from key/value extensions. For example, login2=alice
        // gives id 2, so alice gets the values of role2 and password2. A plain login key gives an
        // empty id and pairs with role and password. If two keys carry the same login value, the
        // entry seen last overwrites the earlier role and password.
        final Map<String, String> keysValues = PetalsExtensionsUtil.getExtensionsKeysValues(extensions);
        // collect the configured logins with their roles and passwords
        final Map<String, String> loginRoleMap = new HashMap<String, String>();
        final Map<String, String> loginPasswordMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : keysValues.entrySet()) {
        	// loginContextName is excluded explicitly because startsWith alone would treat it as a
        	// login entry with id ContextName.
        	if (entry.getKey().startsWith(LOGIN_KEY)
                        && !entry.getKey().equals(LOGIN_CONTEXT_NAME_KEY)) {
                String id = entry.getKey().substring(LOGIN_KEY.length());
                final String roleKey = ROLE_KEY + id;
                final String passwordKey = PASSWORD_KEY + id;
                final String theLogin = entry.getValue();
                final String theRole = PetalsExtensionsUtil.extractValueFromKeyValueExtension(extensions, roleKey);
                final String thePassword = PetalsExtensionsUtil.extractValueFromKeyValueExtension(extensions, passwordKey);
                loginRoleMap.put(theLogin, theRole);
                loginPasswordMap.put(theLogin, thePassword);
            }
        }
        // An empty request login falls back to the plain login key without a membership check. A
        // non-empty one must be a configured login value, otherwise the login is refused before
        // any server call.
        if (login == null || login.length() == 0) {
            login = PetalsExtensionsUtil.extractValueFromKeyValueExtension(extensions, LOGIN_KEY); 
        } else if (!loginRoleMap.containsKey(login)) {
            throw new LoginException("Unknown login \"" + login + "\".");
        }
        final String role = loginRoleMap.get(login);
        // A role that is non-blank after trimming selects security-context propagation; a missing
        // or whitespace-only role, such as "  ", selects the password path.
        final boolean useContextPropagation = role != null && role.trim().length() > 0;
        CallbackHandler handler = null;
        if (useContextPropagation) {
        	// Reuses the thread's current security holder when there is one, so the global context
        	// set below replaces whatever an earlier exchange left there.
        	SecurityCurrent current = SecurityCurrent.getCurrent();
            if (current == null) {
            	current = new SecurityCurrent();
            }
            final SecurityContext sc = new SecurityContext(login,
            		new String[] { role });
            current.setGlobalSecurityContext(sc);
            // In the propagation path the callback handler gets a null password; identity travels
            // in the SecurityContext holding the login and its single role.
            handler = new SimpleCallbackHandler(login, null);
        } else { // use login and password
            // The password comes from the map built above, so it is the one paired with this login
            // by key suffix.
            final String password = loginPasswordMap.get(login);
            handler = new SimpleCallbackHandler(login, password
            		.toCharArray());
        }
        // Falls back to the JAAS configuration entry named bonita when the unit sets no
        // loginContextName; LoginContext resolves this name against the JAAS configuration.
        String loginContextName = PetalsExtensionsUtil.extractValueFromKeyValueExtension(extensions,
                LOGIN_CONTEXT_NAME_KEY, "bonita");
        final LoginContext lc = new LoginContext(loginContextName, handler);
        // A rejected login throws LoginException, which aborts the handler before any session is
        // created.
        lc.login();
    }
  
    /**
     * Reads rmi-url on every call; it is used both as the JNDI provider URL and as the prefix of
     * every EJB lookup name.
     */
    private static String getRmiUrl(Extensions extensions)
			throws HandlingException {
    	String rmiUrl = PetalsExtensionsUtil.extractValueFromKeyValueExtension(extensions, RMI_URL_KEY);
        // Null, empty and whitespace-only values are all treated as missing.
        if (rmiUrl == null || rmiUrl.trim().length() == 0) {
        	throw new HandlingException("SU configuration error: missing '" + RMI_URL_KEY + "'.");
        } else {
        	return rmiUrl;
        }
    }

    /**
     * Looks up <rmi-url>/ejb/hero/ProjectSession. narrow casts the remote home stub to
     * ProjectSessionHome, and create() returns a new session bean on every call, so no session
     * state survives between exchanges.
     */
    private static ProjectSession getProjectSession(InitialContext ic,
    		Extensions extensions) throws NamingException, RemoteException, CreateException, HandlingException {
        final Object psHome = ic.lookup(getRmiUrl(extensions) + "/ejb/hero/ProjectSession");
        final ProjectSessionHome prjHome = (ProjectSessionHome) PortableRemoteObject.narrow(psHome,
                ProjectSessionHome.class);
        return prjHome.create();
    }
    
    /**
     * Same lookup pattern as getProjectSession, under <rmi-url>/ejb/hero/UserSession; each call
     * yields a new UserSession.
     */
    private static UserSession getUserSession(InitialContext ic, Extensions extensions)
			throws NamingException, RemoteException, CreateException, HandlingException {
        final Object usHome = ic.lookup(getRmiUrl(extensions) + "/ejb/hero/UserSession");
        final UserSessionHome usrHome = (UserSessionHome) PortableRemoteObject.narrow(usHome,
                UserSessionHome.class);
        return usrHome.create();
    }
    
    /**
     * Writes only the request keys that already exist as properties of the session's current
     * project; request keys the engine does not define are silently ignored. The session must
     * already be initialised on the target instance.
     */
    private static void setProjectProperties(final ProjectSession projectSession,
    		final BonitaProject bonitaProject)
    		throws RemoteException, DOMException, HeroException {
        final Map<String, String> map = bonitaProject.getProjectProperties();
        // An empty map returns before the remote getProperties call, so requests without project
        // properties cost no round trip.
        if (map.size() == 0) {
        	// no properties to set
            return;
        }
        final Collection<BnProjectPropertyValue> properties = projectSession.getProperties();
        for (BnProjectPropertyValue property : properties) {
            String key = property.getTheKey();
            if (map.containsKey(key)) {
                // set the property
                property.setTheValue(map.get(key));
                projectSession.setProperty(property.getTheKey(), property.getTheValue());
            }
        }
    }
    
    /**
     * Writes request activity properties onto the named node, again only for keys the node already
     * has, and keeps each property's propagate flag. The node is read through the user session but
     * written through the project session by activity name alone, so the project session must be
     * initialised on the same instance.
     */
    private static void setActivityProperties(final ProjectSession projectSession,
    		final UserSession userSession, final BonitaProject bonitaProject)
    		throws RemoteException, DOMException, HeroException {
        // Both names are required; doInstanciateProject relies on this to skip the step when the
        // request names no activity.
        if (bonitaProject.getInstanceName() == null
                || bonitaProject.getActivityName() == null) {
            // no properties to set
            return;
        }
        final Map<String, String> map = bonitaProject.getActivityProperties();
        if (map.size() == 0) {
            // no properties to set
            return;
        }
        // Fetched only once the map is known to be non-empty, so no remote node lookup happens
        // when there is nothing to write.
        final BnNodeValue node = userSession.getNode(bonitaProject.getInstanceName(), bonitaProject.getActivityName());
        final Collection<BnNodePropertyValue> properties = node.getBnPropertieCollection();
        for (BnNodePropertyValue property : properties) {
            final String key = property.getTheKey();
            if (map.containsKey(key)) {
                // set the property
                property.setTheValue(map.get(key));
                projectSession.setNodeProperty(bonitaProject.getActivityName(), property.getTheKey(),
                        property.getTheValue(), property.getPropagate());
            }
        }
    }
    
    /**
     * Reads the property definitions of a process model, not of an instance. The version is
     * optional and selects which init call is made. The reply holds one processToXml entry inside
     * a content element.
     */
    private boolean doGetProjectProperties(Node message,
			MessageExchangeWrapper exchange, final Extensions extensions)
    		throws LoginException, NamingException, RemoteException, CreateException, HeroException, HandlingException {
    	
        BonitaProject bonitaProject = new BonitaProject();
        bonitaProject.loadData(message);
        String projectName = bonitaProject.getProjectName();
        String projectVersion = bonitaProject.getProjectVersion();
        // check mandatory properties
        if (projectName == null
                || projectName.trim().length() == 0) {
            // Checked before login, so a malformed request never reaches the server.
            throw new HandlingException(
                    "'projectName' attribute not found or empty");
        }
        // log in
        InitialContext ic = getInitialContextAndLogin(extensions, bonitaProject.getLogin());
        // init the project with or without version
        ProjectSession projectSession = getProjectSession(ic, extensions);
        if (projectVersion == null
                || projectVersion.trim().length() == 0) {
            // no version
            projectSession.initModel(projectName);
        } else {
            // A whitespace-only version counts as absent and falls back to initModel.
            projectSession.initModelWithVersion(projectName, projectVersion);
        }
        // clear the activity properties map not useful here
        bonitaProject.getActivityProperties().clear();
        // load project properties from engine
        bonitaProject.loadProjectProperties(projectSession);
        // build out message
        StringBuilder content = new StringBuilder();
        content.append("<content>\n");
        content.append(bonitaProject.processToXml(false));
        content.append("</content>");
        // Always replies, even for an in-only exchange, unlike the write operations.
        exchange.setOutMessageContent(content.toString());
        return true;
	}

	/**
	 * Reads the state and properties of one activity of a running instance. Both instanceName and
	 * activityName are mandatory. The loads below all run against the same project session after
	 * initProject.
	 */
	private boolean doGetActivityProperties(Node message,
			MessageExchangeWrapper exchange, final Extensions extensions)
    		throws LoginException, NamingException, RemoteException, CreateException, HeroException, HandlingException {
		
        BonitaProject bonitaProject = new BonitaProject();
        bonitaProject.loadData(message);
        String instanceName = bonitaProject.getInstanceName();
        String activityName = bonitaProject.getActivityName();
        // check mandatory properties
        if (instanceName == null
                || instanceName.trim().length() == 0) {
            // instanceName is checked first, so a request missing both attributes reports only
            // instanceName.
            throw new HandlingException(
                    "'instanceName' attribute not found or empty");
        } else if (activityName == null
                || activityName.trim().length() == 0) {
            throw new HandlingException(
                    "'activityName' attribute not found or empty");
        }
        // log in
        InitialContext ic = getInitialContextAndLogin(extensions, bonitaProject.getLogin());
        // get projectSession
        ProjectSession projectSession = getProjectSession(ic, extensions);
        // load project name from engine
        bonitaProject.loadProjectName(projectSession);
        // init the project
        projectSession.initProject(instanceName);
        // These loads depend on initProject above having pointed the session at the instance.
        bonitaProject.loadProjectProperties(projectSession);
        bonitaProject.loadActivityProperties(projectSession);
        bonitaProject.loadActivityState(projectSession);
        // build out message
        exchange.setOutMessageContent(bonitaProject.toXml());
        return true;
	}

	/**
	 * Writes project and activity properties of a running instance. For request-response exchanges
	 * it then reloads everything from the engine, so the reply shows the values actually stored
	 * rather than just those sent.
	 */
	private boolean doSetActivityProperties(Node message,
			MessageExchangeWrapper exchange, final Extensions extensions)
			throws HandlingException, RemoteException, CreateException, DOMException,
			HeroException, LoginException, NamingException {
		
        // Only keys already defined on the project or node are written; see setProjectProperties
        // and setActivityProperties.
        BonitaProject bonitaProject = new BonitaProject();
        bonitaProject.loadData(message);
        String instanceName = bonitaProject.getInstanceName();
        String activityName = bonitaProject.getActivityName();
        // check mandatory properties
        if (instanceName == null
                || instanceName.trim().length() == 0) {
            throw new HandlingException(
                    "'instanceName' attribute not found or empty");
        } else if (activityName == null
                || activityName.trim().length() == 0) {
            throw new HandlingException(
                    "'activityName' attribute not found or empty");
        }
        // log in
        InitialContext ic = getInitialContextAndLogin(extensions, bonitaProject.getLogin());
        // get projectSession
        ProjectSession projectSession = getProjectSession(ic, extensions);
        // get UserSession
        UserSession userSession = getUserSession(ic, extensions);
        // init the project
        projectSession.initProject(instanceName);
        // set project properties
        setProjectProperties(projectSession, bonitaProject);
        // Runs after the project properties are written, in the same initialised session.
        setActivityProperties(projectSession, userSession, bonitaProject);
        // Returning false tells the framework no out message was set; the writes above have
        // already happened.
        if (exchange.isInOnlyPattern()) {
            // no response for in-only
            return false;
        }
        // load new props from engine
        bonitaProject.loadProjectName(projectSession);
        // Reloaded from the engine after the writes, so the reply reflects the stored state.
        bonitaProject.loadProjectProperties(projectSession);
        bonitaProject.loadActivityProperties(projectSession);
        bonitaProject.loadActivityState(projectSession);
        exchange.setOutMessageContent(bonitaProject.toXml());
        return true;
	}

	/**
	 * Creates a new instance of a model, passing the request's project properties at instantiation
	 * time. Activity properties are applied afterwards, only when the request names an activity.
	 */
	private boolean doInstanciateProject(Node message,
			MessageExchangeWrapper exchange, final Extensions extensions)
			throws LoginException, NamingException, RemoteException, CreateException,
			HeroException, HandlingException {
		
		BonitaProject bonitaProject = new BonitaProject();
		bonitaProject.loadData(message);
		String projectName = bonitaProject.getProjectName();
		String projectVersion = bonitaProject.getProjectVersion();
		// check mandatory properties
		if (projectName == null || projectName.trim().length() == 0) {
			// Only projectName is mandatory here; instanceName is produced by the engine.
			throw new HandlingException(
					"'projectName' attribute not found or empty");
		}
		// log in
		InitialContext ic = getInitialContextAndLogin(extensions, bonitaProject.getLogin());
		// get projectSession
		ProjectSession projectSession = getProjectSession(ic, extensions);
		// get UserSession
		UserSession userSession = getUserSession(ic, extensions);
		// retrieve project properties
		Hashtable map = new Hashtable(bonitaProject.getProjectProperties());
		// instantiate project
		if (projectVersion == null || projectVersion.trim().length() == 0) {
			// no version
			projectSession.instantiateProject(projectName, map);
		} else {
			// A whitespace-only version counts as absent, as in doGetProjectProperties.
			projectSession.instantiateProject(projectName, projectVersion, map);
		}
		// retrieve instance name
		bonitaProject.setInstanceName(projectSession.getName());
		// set activity properties
		setActivityProperties(projectSession, userSession, bonitaProject);
		// The new instance exists by this point even though the caller gets no reply.
		if (exchange.isInOnlyPattern()) {
			// no response for in-only
			return false;
		}
		// load new props from engine
		bonitaProject.setInstanceName(projectSession.getName());
		// Reloaded so the reply shows the engine's values, including defaults for keys the request
		// did not set.
		bonitaProject.loadProjectProperties(projectSession);
		// Without an activity name the reply carries only instance and project data; for example,
		// a request naming only the project gets no activity state.
		if (!StringHelper.isNullOrEmpty(bonitaProject.getActivityName())) {
			bonitaProject.loadActivityProperties(projectSession);
			bonitaProject.loadActivityState(projectSession);
		}
		// build out message
		exchange.setOutMessageContent(bonitaProject.toXml());
		return true;
	}

	/**
	 * Starts one activity of a running instance, then applies the request's properties and
	 * optionally replies with the refreshed data. Properties are written after startActivity, so
	 * they land on the activity already started.
	 */
	private boolean doStartActivity(final Node message,
			final MessageExchangeWrapper exchange, final Extensions extensions)
			throws LoginException, NamingException, RemoteException, CreateException,
			HeroException, HandlingException {
		
        BonitaProject bonitaProject = new BonitaProject();
        bonitaProject.loadData(message);
        String instanceName = bonitaProject.getInstanceName();
        String activityName = bonitaProject.getActivityName();
        // check mandatory properties
        if (instanceName == null
                || instanceName.trim().length() == 0) {
            // Checked before login, so a malformed request never reaches the server.
            throw new HandlingException(
                    "'instanceName' attribute not found or empty");
        } else if (activityName == null
                || activityName.trim().length() == 0) {
            throw new HandlingException(
                    "'activityName' attribute not found or empty");
        }
        // log in
        InitialContext ic = getInitialContextAndLogin(extensions, bonitaProject.getLogin());
        // get projectSession
        ProjectSession projectSession = getProjectSession(ic, extensions);
        // get UserSession
        UserSession userSession = getUserSession(ic, extensions);
        // init project
        projectSession.initProject(instanceName);
        // start an activity
        userSession.startActivity(instanceName, activityName);
        // set project properties
        setProjectProperties(projectSession, bonitaProject);
        // The node is read again here, after the start, so the values written are applied to the
        // node as it stands now.
        setActivityProperties(projectSession, userSession, bonitaProject);
        // The activity is already started by this point, so an in-only caller gets no confirmation
        // either way.
        if (exchange.isInOnlyPattern()) {
            // no response for in-only
            return false;
        }
        // reload new props from engine
        bonitaProject.loadProjectName(projectSession);
        bonitaProject.loadProjectProperties(projectSession);
        bonitaProject.loadActivityProperties(projectSession);
        // The reloaded state is read after the start, so the reply shows the engine's current
        // state for the activity.
        bonitaProject.loadActivityState(projectSession);
        // build out message
        exchange.setOutMessageContent(bonitaProject.toXml());
        return true;

	}

	/**
	 * Finishes one activity of a running instance. It refuses unless the activity is executing,
	 * writes the request's properties first, captures the reply data, and only then terminates. A
	 * failure in terminateActivity propagates, and no reply is set.
	 */
	private boolean doTerminateActivity(Node node,
			MessageExchangeWrapper exchange, Extensions extensions)
			throws LoginException, NamingException, RemoteException, CreateException,
			HeroException, HandlingException {
		
        BonitaProject bonitaProject = new BonitaProject();
        bonitaProject.loadData(node);
        String instanceName = bonitaProject.getInstanceName();
        String activityName = bonitaProject.getActivityName();
        // check mandatory properties
        if (instanceName == null
                || instanceName.trim().length() == 0) {
            // Checked before login, so a malformed request never reaches the server.
            throw new HandlingException(
                    "'instanceName' attribute not found or empty");
        } else if (activityName == null
                || activityName.trim().length() == 0) {
            throw new HandlingException(
                    "'activityName' attribute not found or empty");
        }
        // log in
        InitialContext ic = getInitialContextAndLogin(extensions, bonitaProject.getLogin());
        // get projectSession
        ProjectSession projectSession = getProjectSession(ic, extensions);
        // get UserSession
        UserSession userSession = getUserSession(ic, extensions);
        // init the project
        projectSession.initProject(instanceName);
        // Any other state, such as an activity not yet started, is rejected before any property is
        // written.
        if (projectSession.getNodeState(activityName) != Constants.Nd.EXECUTING) 
        	throw new HandlingException("The activity to terminate must be in " +
        			"the EXECUTING state. Call the operation startActivity " +
        			"before terminateActivity.");
        // set project properties
        setProjectProperties(projectSession, bonitaProject);
        // Writes happen before termination, while the node is still executing.
        setActivityProperties(projectSession, userSession, bonitaProject);
        // The reply data are read before termination, so the state cannot be loaded from the
        // engine afterwards; it is set by hand instead.
        if (!exchange.isInOnlyPattern()) {
        	// if out, load the props and report the state after termination
            bonitaProject.loadProjectName(projectSession);
            bonitaProject.loadProjectProperties(projectSession);
            bonitaProject.loadActivityProperties(projectSession);
            // Uses the engine's own name for the TERMINATED constant, so the reported state
            // matches what loadActivityState would report for a terminated node.
            bonitaProject.setActivityState(Constants.Nd.nodeStateName[Constants.Nd.TERMINATED]);
        }
        // terminate the activity
        userSession.terminateActivity(instanceName, activityName);
        // Checked again because the earlier branch only decided whether to gather reply data;
        // termination must run in both cases.
        if (exchange.isInOnlyPattern()) {
            return false;
        }
        exchange.setOutMessageContent(bonitaProject.toXml());
        return true;
	}

	/**
	 * Lists process models visible to the login, with their properties when asked. Parameters are
	 * read from direct child elements; unknown elements are ignored, and absent flags stay false.
	 * One BonitaProject is reused, its name overwritten for each model.
	 */
	private boolean doListProjects(final Node node,
			final MessageExchangeWrapper exchange, final Extensions extensions)
			throws HandlingException, LoginException, NamingException, RemoteException,
			CreateException, HeroException {

		String login = null;
		boolean returnProperties = false;
		boolean startableOnly = false;
		BonitaProject bonitaProject = new BonitaProject();

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getNodeName().equals("login")) {
					login = XMLUtil.getTextContent(child);
				} else if (child.getNodeName().equals("returnProperties")) {
					// Boolean.parseBoolean yields true only for "true", ignoring case; for example
					// "yes" or "1" gives false.
					returnProperties = Boolean.parseBoolean(XMLUtil
							.getTextContent(child));
				} else if (child.getNodeName().equals("startableOnly")) {
					startableOnly = Boolean.parseBoolean(XMLUtil
							.getTextContent(child));
				}
			}
		}

		// log in
		InitialContext ic = getInitialContextAndLogin(extensions, login);
		// retrieve project session
		ProjectSession projectSession = getProjectSession(ic, extensions);
		// retrieve user session
		UserSession userSession = getUserSession(ic, extensions);
		// get the list of processes
		final Collection<BnProjectLightValue> models;
		// The flag only chooses which user-session call supplies the model list; everything after
		// is the same.
		if (startableOnly) {
			// startable only
			models = userSession.getModels();
		} else {
			// all models
			models = userSession.getModelsLight();
		}
		StringBuilder projectsString = new StringBuilder();
		projectsString.append("<content>\n");
		// With no models the reply is just an empty content element. When returnProperties is set,
		// initModel is called for each model before its properties load, so each entry gets its
		// own properties.
		for (BnProjectLightValue model : models) {
			String projectName = model.getName();
			bonitaProject.setProjectName(projectName);
			if (returnProperties) {
				// load project properties
				projectSession.initModel(projectName);
				bonitaProject.loadProjectProperties(projectSession);
			}
			// Without returnProperties, nothing sets project properties on the reused object, so
			// each entry comes out from name alone.
			projectsString.append(bonitaProject.processToXml(false));
		}
		projectsString.append("</content>");
		exchange.setOutMessageContent(projectsString.toString());
		return true;
	}

	/**
	 * Lists the login's activities across all instances, optionally with their properties, and
	 * optionally appends terminated ones. A single BonitaProject is refilled for each node, so
	 * every field used in the output is reset or overwritten on each iteration.
	 */
	private boolean doListUserActivities(Node node,
			MessageExchangeWrapper exchange, Extensions extensions)
			throws HandlingException, LoginException, NamingException, RemoteException,
			CreateException, HeroException {
		
		// init params
		String login = null;
		// All three flags default to false when their element is absent; parsing follows
		// Boolean.parseBoolean as in doListProjects.
		boolean returnProperties = false;
		boolean returnTerminatedActivities = false;
		BonitaProject project = new BonitaProject();
		// get params and set props
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getNodeName().equals("login")) {
					login = XMLUtil.getTextContent(child);
				} else if (child.getNodeName().equals("returnProperties")) {
					returnProperties = Boolean.parseBoolean(XMLUtil
							.getTextContent(child));
				} else if (child.getNodeName().equals(
						"returnTerminatedActivities")) {
					returnTerminatedActivities = Boolean.parseBoolean(XMLUtil
							.getTextContent(child));
				}
			}
		}
		// log in
		InitialContext ic = getInitialContextAndLogin(extensions, login);
		// retrieve project session
		ProjectSession projectSession = getProjectSession(ic, extensions);
		// retrieve user session
		UserSession userSession = getUserSession(ic, extensions);
		StringBuilder activitiesString = new StringBuilder();
		activitiesString.append("<content>\n");

		// The activity list comes first, then the to-do list. ArrayList keeps both in order and
		// does not remove duplicates, so a node present in both lists is output twice.
		Collection<BnNodeValue> activities = new ArrayList<>();
		activities.addAll(userSession.getActivityListAllInstances());
		activities.addAll(userSession.getToDoListAllInstances());
		for (BnNodeValue activity : activities) {
			// for each node, fills bonita project
			project.setActivityName(activity.getName());
			// The instance name comes from the node's own project, so loadProjectName and
			// loadActivityState below query the instance the node belongs to.
			project.setInstanceName(activity.getBnProject().getName());
			project.loadProjectName(projectSession);
			project.loadActivityState(projectSession);
			// Cleared on every iteration so that properties of the previous activity do not leak
			// into this entry when returnProperties is false.
			project.getActivityProperties().clear();
			if (returnProperties) {
				// get the set of properties
				Collection<BnNodePropertyValue> activityProperties = activity.getBnPropertieCollection();
				for (BnNodePropertyValue property : activityProperties) {
					project.getActivityProperties().put(property.getTheKey(), property.getTheValue());
				}
			}
			activitiesString.append(project.activityToXml(true, true, true));
		}
		// get also the completed activities
		if (returnTerminatedActivities) {
			// Fetched only when the flag is set, so by default this extra remote call is skipped.
			Collection<BnNodeValue> terminatedActivities = userSession.getTerminatedListAllInstances();
			for (BnNodeValue terminatedActivity : terminatedActivities) {
				// new set of props
				project.getActivityProperties().clear();
				// for each node, fills bonita project
				project.setActivityName(terminatedActivity.getName());
				project.setInstanceName(terminatedActivity.getBnProject().getName());
				project.loadProjectName(projectSession);
				project.loadActivityState(projectSession);
				// get the set of properties
				Collection<BnNodePropertyValue> activityProperties = terminatedActivity.getBnPropertieCollection();
				for (BnNodePropertyValue property : activityProperties) {
					project.getActivityProperties().put(property.getTheKey(), property.getTheValue());
				}
				activitiesString.append(project.activityToXml(true, true, true));
			}
		}
		// mark the end of the out part
		activitiesString.append("</content>");
		// Always replies, even for in-only exchanges; an empty result is an empty content element.
		exchange.setOutMessageContent(activitiesString.toString());
		return true;
	}
}
