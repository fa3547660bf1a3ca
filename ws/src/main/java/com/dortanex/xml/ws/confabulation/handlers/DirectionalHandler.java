package com.dortanex.xml.ws.confabulation.handlers;

import com.dortanex.xml.ws.confabulation.Direction;

import javax.xml.ws.handler.MessageContext;

/**
 * Base of handlers that act only on messages travelling in the configured direction.
 */
public abstract class DirectionalHandler<C extends MessageContext>
{
	protected DirectionalHandler(Direction direction)
	{
		this.direction = direction;
	}

	/**
	 * Both is relevant to every message; otherwise the message's outbound property must match.
	 */
	protected boolean directionIsRelevant(C messageContext)
	{
		return Direction.Both.equals(this.direction) || this.direction.equals(getDirection(messageContext));
	}

	protected Direction getDirection(C messageContext)
	{
		return Boolean.TRUE.equals(messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) ?
				Direction.Outbound : Direction.Inbound;
	}

	private final Direction direction;
}
