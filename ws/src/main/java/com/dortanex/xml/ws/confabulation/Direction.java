package com.dortanex.xml.ws.confabulation;

/**
 * The direction of a message relative to this side of the conversation.
 */
public enum Direction
{
	Inbound,
	Outbound,
	Both
}
