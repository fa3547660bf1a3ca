package com.dortanex.infrastructure.logging.xml.ws;

import com.dortanex.xml.ws.confabulation.Direction;
import com.dortanex.xml.ws.confabulation.handlers.DirectionalHandler;
import com.dortanex.xslt.utilities.SourceUtility;
import com.dortanex.xslt.utilities.UnsupportedSourceType;
import com.dortanex.xslt.utilities.XSLTTransform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * JAX-WS format for handlers. A "logical" handler, so doesn't deal with SOAP-specific stuff
 */
public class LogMessage extends DirectionalHandler<LogicalMessageContext> implements LogicalHandler<LogicalMessageContext>
{
	/**
	 * Defaults to logging both directions with no label.
	 */
	public LogMessage()
	{
		this(Direction.Both);
	}
	
	public LogMessage(Direction direction)
	{
		this(direction, "");
	}
	
	public LogMessage(Direction direction, String label)
	{
		super(direction);
		this.label = label;
	}
	
	public LogMessage(String label) {
		this(Direction.Both, label);
	}

	@Override
    public boolean handleMessage(LogicalMessageContext messageContext)
    {
        try
        {
        	// Messages travelling in a direction this handler ignores pass through unlogged. The
        	// handler still returns true below.
        	if (this.directionIsRelevant(messageContext))
        	{
	            Source msgData = messageContext.getMessage().getPayload();
	
	            log(getDirection(messageContext), msgData, this.label);
        	}
        }
        catch (Exception e)
        {
        	// logging must never break message handling - so log and swallow
        	logger.error("Failed to log message: " + e.getMessage(), e);
        }
        
        // Always true, so the handler chain carries on whether or not logging worked.
        return true;
    }
	
	public static void log(Direction direction, Source msgData, String label) throws UnsupportedSourceType
	{
		// The declared exception reaches the catch in handleMessage when this is called from
		// there.
		log(direction, renderToString(SourceUtility.safelyDuplicate(msgData)), label);
	}
	
	public static void log(Direction direction, String msgData, String label)
	{
		// Card numbers are masked before anything is written. A null message stays null and is
		// logged as "null".
		String msgText = stripPossibleCardDetails(msgData);
		
		// Any direction other than Outbound or Inbound, null included, gets "???". With Outbound
		// and label "hotel" the line reads "OUT -> [hotel] <text>".
		logger.info((Direction.Outbound.equals(direction) ?
				"OUT ->" : (Direction.Inbound.equals(direction) ?
						"IN  <-" : 
						"??? --")) +
						(label != null && label.length() > 0 ? " [" + label + "]" : "") +
						" " + msgText + "\n");
	}
	
	/**
	 * Used when we wish to log a generic Object - e.g. the actual JAX-B representation of a message
	 */
	public static void log(Direction direction, Object o, JAXBContext ctx, String label)
	{
		try
		{
			log(direction, renderToString(o, ctx), label);
		}
		catch (Exception e)
		{
			// logging must never break message handling - so log and swallow
			logger.error("Failed to log message: " + e.getMessage(), e);
		}
	}
	
	private static String renderToString(Object o, JAXBContext ctx)
	{
		try
		{
			if (o == null)
			{
				return "(no message)";
			}
			else if (o instanceof Node)
			{
				logger.trace("Rendering Node to String");
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	
				factory.setNamespaceAware(true);
	
		        DocumentBuilder parser = factory.newDocumentBuilder();
	
		        DOMImplementationLS domImplementationLS = (DOMImplementationLS) parser.getDOMImplementation();
	
		        LSSerializer serializer = domImplementationLS.createLSSerializer();
		        
		        return serializer.writeToString((Node) o);
			}
			else if (ctx != null)
			{
				logger.trace("Rendering Object to String via JAXB");
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				javax.xml.bind.Marshaller marshaller = ctx.createMarshaller();
				
				marshaller.marshal(o, bos);
				
				return new String(bos.toByteArray());
			}
			else
			{
				logger.warn("Object cannot be rendered to string: " + o + " (provided context: " + ctx + ")");
				
				return "??? (message not renderable)";
			}
		}
		catch (Exception e)
		{
			// Wrapped so that the catch in the public log method can report it.
			throw new RuntimeException("Failed to render " + o + ", " + ctx + " to string", e);
		}
	}

	@Override
	public boolean handleFault(LogicalMessageContext messageContext)
	{
		// Faults are logged exactly like ordinary messages.
		return handleMessage(messageContext);
	}

	private static String renderToString(Source msgData)
	{
		if (msgData instanceof StreamSource) {
			// we can get the data to stream - so render it accordingly
			
			try
			{
				String msg = "";

				StreamSource ss = (StreamSource) msgData;
				
				// Uses the platform default charset. Reading line by line turns any line ending
				// into "\n" and adds one after the last line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(ss.getInputStream()));

				for (String line = reader.readLine(); line != null; line = reader.readLine())
					msg += line + "\n";

				return msg;
			}
			catch (IOException ioe)
			{
				throw new RuntimeException("I/O error occurred obtaining contents of message", ioe);
			}
		}
		else
		{
			// no direct access to the data - so transform it into a StreamResult
			
			try
			{
				// This is the initial capacity only; the buffer grows for larger messages.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
				
				XSLTTransform.transform(msgData, new StreamResult(bos), null, null);
					
				return new String(bos.toByteArray());
			}
			catch (Exception e)
			{
				throw new RuntimeException("Failed to render XML message as String", e);
			}
		}
	}
	
	/**
	 * Masks the leading and trailing digit groups of anything that looks like a card number
	 */
	public static String stripPossibleCardDetails(String s)
	{
		if (s != null)
		{
			Matcher m = cardPattern.matcher(s);
			
			StringBuffer sb = new StringBuffer();
			
			while (m.find())
			{
				String leader        = m.group(1);
				String leadingDigits = m.group(2);
				String middleDigits  = m.group(3);
				String trailingDigits = m.group(4);
				String trailer       = m.group(5);
				
				// Each masked digit becomes one "*", so length is kept. " 1234567890123456 " gives
				// " ********9012**** ".
				String blankedOutCard = leader + leadingDigits.replaceAll(".", "*") + middleDigits + trailingDigits.replaceAll(".", "*") + trailer;
				
				// Quoted because the leader or trailer may hold "$" or "\", which
				// appendReplacement would otherwise read as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(blankedOutCard));
			}
			
			m.appendTail(sb);
			
			return sb.toString();
		}
		else
		{
			return null;
		}
	}

	@Override
	public void close(MessageContext messageContext) {}

	private static final Logger logger = LoggerFactory.getLogger("com.dortanex.integration.xml.ws");

    // a possible card number: 6-8 leading digits, 4 middle digits and 4 trailing digits,
    // preceded and followed by at least one non-digit. The following non-digit is only looked at,
    // not consumed (the trailer group stays empty), so it can lead the next card.
	private static Pattern cardPattern = Pattern.compile("([^\\d]+)(\\d{6,8})(\\d{4})(\\d{4})()(?=[^\\d])");
	
	private String label = null;
}
