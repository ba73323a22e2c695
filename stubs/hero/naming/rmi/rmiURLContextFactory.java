// Stand-in for the workflow server's naming service: the initial context and rmi:// URL contexts that give the session homes.
package hero.naming.rmi;

import hero.interfaces.ProjectSessionHome;
import hero.interfaces.UserSessionHome;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

public class rmiURLContextFactory implements InitialContextFactory, ObjectFactory {

	public Context getInitialContext(final Hashtable<?, ?> environment) {
		return context();
	}

	public Object getObjectInstance(final Object obj, final Name name, final Context nameCtx,
			final Hashtable<?, ?> environment) {
		return context();
	}

	/** A context that answers lookup and close only. */
	private static Context context() {
		return (Context) Proxy.newProxyInstance(rmiURLContextFactory.class.getClassLoader(),
				new Class<?>[] { Context.class }, (proxy, method, args) -> {
					if (method.getName().equals("lookup")) {
						return lookup(String.valueOf(args[0]));
					} else if (method.getName().equals("close")) {
						return null;
					}
					// Every Context method but lookup and close throws in this stub, where a real
					// naming context would also list, bind and give its environment.
					throw new OperationNotSupportedException(method.getName());
				});
	}

	private static Object lookup(final String name) throws NameNotFoundException {
		if (name.endsWith("/ejb/hero/ProjectSession")) {
			return new ProjectSessionHome();
		} else if (name.endsWith("/ejb/hero/UserSession")) {
			return new UserSessionHome();
		}
		throw new NameNotFoundException(name);
	}
}
