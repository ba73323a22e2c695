// Stand-in for the JBI component kit's XML helper.
package org.objectweb.petals.common.util;

import org.w3c.dom.Node;

public final class XMLUtil {

	public static String getTextContent(final Node node) {
		return node.getTextContent();
	}
}
