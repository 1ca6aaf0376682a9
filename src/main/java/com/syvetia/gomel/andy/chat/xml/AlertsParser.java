/*
 * Converts alerts between XML and Alert objects. parse walks pull-parser events, building an Alert
 * for each alertMeWhen element and filling in its customMessage child. writeXml emits the same
 * layout, so its output can be read back by parse.
 */
package com.syvetia.gomel.andy.chat.xml;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AlertsParser {
	
	private static final String TAG = AlertsParser.class.getSimpleName();
	
	/**
	 * Alerts are keyed by internal id in a LinkedHashMap, so iteration follows document order; tag
	 * names are matched ignoring case.
	 */
	public static Map<Integer, Alert> parse(InputStream in) throws XmlPullParserException, IOException {
		Map<Integer, Alert> res = null;
		XmlPullParser parser = Xml.newPullParser();			
		parser.setInput(in, null);
		int eventType = parser.getEventType();
		Alert currentEntity = null;
		boolean done = false;
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			String name = null;
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					res = new LinkedHashMap<Integer, Alert>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(Alert.ALERT_ME_WHEN)) {
						currentEntity = new Alert(getAttributes(parser));
					}
					else if (currentEntity != null) {
						if (name.equalsIgnoreCase(Alert.CUSTOM_MESSAGE)) {
							// nextText consumes the element's text and leaves the parser on its
							// end tag.
							currentEntity.setCustomMessage(parser.nextText());								
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(Alert.ALERT_ME_WHEN) && currentEntity != null) {
						res.put(currentEntity.getInternalId(), currentEntity);
					}
					else if (name.equalsIgnoreCase(Alert.ALERTS)) {
						// Closing the root element stops the loop, so anything after it is not
						// read.
						done = true;
					}
					break;
	         }
	         eventType = parser.next();
	    }
		return res;
	}

	public static byte[] writeXml(Collection<Alert> messages) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			serializer.setOutput(out, null);
			serializer.startDocument("utf-8", false);
		    serializer.startTag("", Alert.ALERTS);
		    // The root records the write time in milliseconds and a fixed version, and parse
		    // ignores both.
		    serializer.attribute("", Alert.LAST_UPDATED, String.valueOf(System.currentTimeMillis()));
		    serializer.attribute("", Alert.VERSION, "1.0");
		    for (Alert msg: messages) {
		    	serializer.startTag("", Alert.ALERT_ME_WHEN);
				for (Map.Entry<String, String> e: msg.getAttributes().entrySet()) {
					serializer.attribute("", e.getKey(), e.getValue());						
				}
				// An empty or null custom message writes no child element, so parse leaves it
				// null.
				if (!TextUtils.isEmpty(msg.getCustomMessage())) {				
					serializer.startTag("", Alert.CUSTOM_MESSAGE);				
					serializer.text(msg.getCustomMessage());
					serializer.endTag("", Alert.CUSTOM_MESSAGE);
				}
				serializer.endTag("", Alert.ALERT_ME_WHEN);
		    }
		    serializer.endTag("", Alert.ALERTS);	    
		    serializer.endDocument();
		    return out.toByteArray();
		} catch (Exception e) {
			// Serializer and I/O checked exceptions are rethrown unchecked, so callers need no try
			// block.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies every attribute of the current start tag into a map. It returns null, not an empty
	 * map, when the tag has none.
	 */
	private static Map<String, String> getAttributes(XmlPullParser parser) {
		Map<String, String> messageAttributes = null; 
		final int attrCount = parser.getAttributeCount();
		if (attrCount > 0) {
			messageAttributes = new HashMap<String, String>(attrCount);
			for (int x = 0; x < attrCount; x++) {
				messageAttributes.put(parser.getAttributeName(x), parser.getAttributeValue(x));
			}
		}
		return messageAttributes;
	}
}
