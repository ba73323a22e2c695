// Stand-in for the JBI container: loads the component from its descriptor, deploys example/su.xml and sends it requests.
package org.objectweb.petals.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.objectweb.petals.common.descriptor.Extensions;
import org.objectweb.petals.component.common.HandlingException;
import org.objectweb.petals.component.common.se.AbstractServiceEngine;
import org.objectweb.petals.component.common.util.MessageExchangeWrapper;
import org.w3c.dom.Document;

public final class ExampleHost {

	public static AbstractServiceEngine loadComponent() throws Exception {
		final Document jbi = parse(ExampleHost.class.getResourceAsStream("/jbi/jbi.xml"));
		final String className = jbi.getElementsByTagName("component-class-name").item(0).getTextContent().trim();
		final AbstractServiceEngine engine = (AbstractServiceEngine) Class.forName(className)
				.getDeclaredConstructor().newInstance();
		engine.start(new Extensions(jbi));
		return engine;
	}

	public static Document parse(final InputStream in) throws Exception {
		try (in) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	/** Sends one request; the out message, or null when there is none. */
	public static String send(final AbstractServiceEngine engine, final String operation, final Source request,
			final boolean inOnly) throws HandlingException {
		final MessageExchangeWrapper exchange = new MessageExchangeWrapper(operation, request, inOnly);
		// Calls the engine directly and waits for its answer, whereas a JBI container passes
		// exchanges to a component through its delivery channel.
		return engine.process(exchange) ? exchange.getOutMessageContent() : null;
	}

	/** Arguments: triples of operation, request file and in-only (true or false). */
	public static void main(final String[] args) throws Exception {
		final AbstractServiceEngine engine = loadComponent();
		engine.deploy(new Extensions(parse(new FileInputStream("example/su.xml"))));
		for (int i = 0; i + 2 < args.length; i += 3) {
			final boolean inOnly = Boolean.parseBoolean(args[i + 2]);
			System.out.println("> " + args[i] + " " + args[i + 1] + (inOnly ? " (in-only)" : ""));
			try {
				final String out = send(engine, args[i], new StreamSource(new File(args[i + 1])), inOnly);
				if (out != null) {
					System.out.println(out);
				}
			} catch (HandlingException e) {
				System.out.println("refused: " + e.getMessage());
			}
		}
	}
}
