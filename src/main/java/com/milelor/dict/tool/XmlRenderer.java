/*
 * Turns an XML string into HTML text that lists each non-blank text node as "[element] text" plus
 * a line break, indented by how deeply it is nested. The parser runs without namespace processing;
 * on a parse or read error the trace is printed and null is returned.
 */
package com.milelor.dict.tool;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlRenderer {
	public static String xml2html(String xml) {
		Reader reader = new StringReader(xml);
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			return parseXML(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return null;
	}

	private static String parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
	{
		// A fresh pull parser starts at START_DOCUMENT, so the builder exists before any text is
		// seen.
		StringBuilder sb = null;
		int eventType = parser.getEventType();
		int levelWritten = 0;
		// Holds the open element names, so the stack size is the current depth and its top is the
		// innermost element.
		Stack<String> names = new Stack<String>();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					sb = new StringBuilder(256);
					break;

				case XmlPullParser.START_TAG:
					names.push(parser.getName());
					break;

				case XmlPullParser.END_TAG:
					names.pop();
					break;

				case XmlPullParser.TEXT:
					String text = parser.getText();
					text = text.trim();
					if (!text.isEmpty())
					{
						// The first text sets the base depth; later text is indented by two spaces
						// per level deeper than that. E.g. base 2 and depth 4 adds four &nbsp;.
						if (levelWritten > 0)
						{
							int level = names.size();
							addIndentation(level-levelWritten, sb);
						}
						else
						{
							levelWritten = names.size();
						}
						// Example: "<a><b>hi</b></a>" appends "[b] hi<br />".
						sb.append('[').append(names.peek()).append("] ").append(text).append("<br />");
					}
					break;
			}

			eventType = parser.next();
		}

		return (sb != null? sb.toString(): null);
	}
	
	/**
	 * A level of zero or less adds nothing, so text no deeper than the first text is not indented.
	 */
	private static void addIndentation(int level, StringBuilder sb)
	{
		for (int i=0; i<level; i++) sb.append("&nbsp;&nbsp;");
	}
}
