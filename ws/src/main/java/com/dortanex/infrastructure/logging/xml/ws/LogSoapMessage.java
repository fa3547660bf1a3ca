/*
 * Writes the whole SOAP message, headers included, to a string when its direction is relevant,
 * masks card-like digit runs with LogMessage.stripPossibleCardDetails, and logs it at info level
 * with an IN or OUT prefix and label; faults take the same path.
 */
package com.dortanex.infrastructure.logging.xml.ws;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP handler format - has all context available but a bit clumsy cast-wise
 */
public class LogSoapMessage extends DirectionalHandler<SOAPMessageContext> 
	implements SOAPHandler<SOAPMessageContext>
{
	public LogSoapMessage(Direction d) {
		super(d);
	}

	public LogSoapMessage(Direction d, String label) {
		super(d);
		this.label = label;
	}

	@Override
    public Set<QName> getHeaders() {
        return null;
    }

	@Override
    public boolean handleMessage(SOAPMessageContext ctx) {
		try {
			if (this.directionIsRelevant(ctx)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
				ctx.getMessage().writeTo(bos);

				String msgText = LogMessage.stripPossibleCardDetails(new String(bos.toByteArray()));

				// The runtime sets MESSAGE_OUTBOUND_PROPERTY as a Boolean, and true selects the
				// OUT prefix.
				LOGGER.info((((Boolean) ctx.get(SOAPMessageContext.MESSAGE_OUTBOUND_PROPERTY)).booleanValue() ?
						"OUT " + label + " -> " :
							"IN " + label + " <-- ") + msgText + "\n");
			}
		}
		catch (Exception e) {
			// Unlike LogMessage, failures here are rethrown instead of swallowed, so they reach
			// the handler chain.
			throw new RuntimeException("Failed to add SOAP header: " + e, e);
		}

		return true;
	}

	@Override
    public boolean handleFault(SOAPMessageContext ctx) {
        return handleMessage(ctx);
    }

	@Override
    public void close(MessageContext ctx) {}

	/**
	 * Stays empty for the one-argument constructor, giving prefixes such as "OUT  -> ".
	 */
	private String label = "";
	
    private static final Logger LOGGER = LoggerFactory.getLogger("com.dortanex.integration.xml.ws");
}
