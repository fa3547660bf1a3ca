package com.dortanex.xslt.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

public class SourceUtility
{
	/**
	 * A copy of the source that can be read while the original stays readable. A DOM source is
	 * read without being used up; a byte stream is read once and handed to both again; a SAX source
	 * that reads no stream (its events made afresh on each parse, as for JAXB content) is copied
	 * into a DOM.
	 */
	public static Source safelyDuplicate(Source source) throws UnsupportedSourceType
	{
		if (source instanceof DOMSource)
		{
			return new DOMSource(((DOMSource) source).getNode(), source.getSystemId());
		}
		else if (source instanceof StreamSource && ((StreamSource) source).getInputStream() != null)
		{
			StreamSource original = (StreamSource) source;
			try (InputStream in = original.getInputStream())
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				original.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				return new StreamSource(new ByteArrayInputStream(bytes.toByteArray()), source.getSystemId());
			}
			catch (IOException e)
			{
				throw new UnsupportedSourceType("Failed to read stream source: " + e.getMessage());
			}
		}
		else if (source instanceof SAXSource && ((SAXSource) source).getInputSource().getByteStream() == null
				&& ((SAXSource) source).getInputSource().getCharacterStream() == null)
		{
			try
			{
				DOMResult copy = new DOMResult();
				XSLTTransform.transform(source, copy, null, null);
				return new DOMSource(copy.getNode(), source.getSystemId());
			}
			catch (TransformerException e)
			{
				throw new UnsupportedSourceType("Failed to copy SAX source: " + e.getMessage());
			}
		}
		throw new UnsupportedSourceType("Cannot duplicate a source of type " +
				(source != null ? source.getClass().getName() : "null"));
	}
}
