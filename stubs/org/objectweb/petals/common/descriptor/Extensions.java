// Stand-in for the JBI component kit's descriptor extensions: the settings under a descriptor's <extensions> element.
package org.objectweb.petals.common.descriptor;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Extensions extends LinkedHashMap<String, String> {

	public Extensions(final Document descriptor) {
		final NodeList extensions = descriptor.getElementsByTagName("extensions");
		for (Node n = extensions.getLength() == 0 ? null : extensions.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				put(n.getNodeName(), n.getTextContent().trim());
			}
		}
	}

	public String getAttributeValue(final String name) {
		return get(name);
	}
}
