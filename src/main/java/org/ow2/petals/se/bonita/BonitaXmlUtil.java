/*
 * Turns any JAXP Source into a DOM Document by running an identity Transformer into an empty
 * DOMResult.
 */
package org.ow2.petals.se.bonita;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

public final class BonitaXmlUtil {

	/** The source as a DOM document. */
	public static Document createDOMNodeFromSource(final Source source) throws TransformerException {
		final DOMResult result = new DOMResult();
		TransformerFactory.newInstance().newTransformer().transform(source, result);
		// The DOMResult was given no node, so the transformer builds a new Document, which makes
		// this cast hold.
		return (Document) result.getNode();
	}
}
