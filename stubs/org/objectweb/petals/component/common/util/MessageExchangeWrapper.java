// Stand-in for the JBI component kit's message exchange: an operation, its in message and its out message.
package org.objectweb.petals.component.common.util;

import javax.xml.transform.Source;

public class MessageExchangeWrapper {

	public static class Message {
		private final Source content;

		Message(final Source content) {
			this.content = content;
		}

		public Source getContent() {
			return content;
		}
	}

	private final String operationName;
	private final Message inMessage;
	private final boolean inOnly;
	private String outMessageContent;

	public MessageExchangeWrapper(final String operationName, final Source in, final boolean inOnly) {
		this.operationName = operationName;
		this.inMessage = new Message(in);
		this.inOnly = inOnly;
	}

	public String getOperationName() {
		return operationName;
	}

	public Message getInMessage() {
		return inMessage;
	}

	public boolean isInOnlyPattern() {
		return inOnly;
	}

	public void setOutMessageContent(final String content) {
		outMessageContent = content;
	}

	public String getOutMessageContent() {
		return outMessageContent;
	}
}
