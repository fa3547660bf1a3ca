/*
 * Runs one JAXP transformation of a Source into a Result. Without a stylesheet it is the identity
 * transform, which SourceUtility uses to copy a SAX source into a DOM.
 */
package com.dortanex.xslt.utilities;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

public class XSLTTransform
{
	/**
	 * Transforms source into result with the stylesheet and its parameters; a null stylesheet
	 * copies the source unchanged.
	 */
	public static void transform(Source source, Result result, Source stylesheet, Map<String, Object> parameters)
			throws TransformerException
	{
		TransformerFactory factory = TransformerFactory.newInstance();
		// A new Transformer per call means parameters set for one call never carry into the next.
		Transformer transformer = stylesheet == null ? factory.newTransformer() : factory.newTransformer(stylesheet);
		if (parameters != null)
		{
			for (Map.Entry<String, Object> parameter : parameters.entrySet())
				transformer.setParameter(parameter.getKey(), parameter.getValue());
		}
		transformer.transform(source, result);
	}
}
