package com.dortanex.xslt.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

public class SourceUtility
{
	/**
	 * A copy of the source that can be read while the original stays readable. A DOM source is
	 * read without being used up; a byte stream is read once and handed to both again.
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
		throw new UnsupportedSourceType("Cannot duplicate a source of type " +
				(source != null ? source.getClass().getName() : "null"));
	}
}
