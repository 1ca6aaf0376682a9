package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 *	This is an XML SAX parser for the UserInfo service.
 */
class UserInfoXMLParser extends DefaultHandler {

	/**
	 *	Parse an XML string.
	 *
	 *	@param xml The XML string to parse.
	 *	@param handlerMap A mapping of a field type name to a ContentHandler implementation;
	 *		`this' uses this map to create an UserInfoField implementation for each parsed field.
	 *
	 *	@return true if a parsing was successful, false otherwise. If false is returned,
	 *		getLastError could be used to get details of the parsing problems.
	 *
	 *	@see getLastError
	 */
	public boolean parse(String xml, Map handlerMap) {
		// State from an earlier call is reset so that getLastError reflects only this parse.
		m_lastError = 0;
		m_handlerMap = handlerMap;

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Do not resolve external entities or DTDs.
			disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
			disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			reader.setContentHandler(this);
			reader.setErrorHandler(this);

			// Filtering happens before parsing so that one stray character does not fail the whole
			// document.
			StringReader xmlReader = new StringReader(filterUnicodeString(xml));
			InputSource inSource = new InputSource(xmlReader);
			reader.parse(inSource);
		} catch (ParserConfigurationException confException) {
			// Configuration problems are only logged.
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
					Level.FINER,
					this.getClass().getName(),
					"parse",
					"Sax parser configuration exception: ",
					confException);
		} catch (FactoryConfigurationError factConfException) {
			// Configuration problems are only logged.
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
					Level.FINER,
					this.getClass().getName(),
					"parse",
					"Sax factory configuration exception: ",
					factConfException);
		} catch (SAXParseException saxParseEx) {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
					Level.FINER,
					this.getClass().getName(),
					"parse",
					"Exception on parsing: ",
					saxParseEx);
			// Malformed XML gets this code. Other SAX and I/O failures get the one below.
			m_lastError = -2147483646;
			return false;
		} catch (SAXException saxEx) {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
					Level.FINER,
					this.getClass().getName(),
					"parse",
					"Exception on parsing: ",
					saxEx);
			m_lastError = -2147483645;
			return false;
		} catch (IOException ioException) {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
					Level.FINER,
					this.getClass().getName(),
					"parse",
					"Exception on parsing: ",
					ioException);
			m_lastError = -2147483645;
			return false;
		}

		// A configuration failure also reaches this line, leaving m_lastError at 0.
		return true;
	}

	/**
	 *	Get an array of UserInfoFields objects created during a parsing.
	 *  A possible reason why this method returns an empty array is that
	 *	a parsing was not successful, in this case an error code could
	 *	be found by using getLastError.
	 *
	 *	@return an array of UserInfoFields objects created during a parsing.
	 *  This method never returns null.
	 *
	 *	@see getLastError
	 */
	public UserInfoField[] getUserInfoFields() {
		// A presized array lets toArray fill it in place. An empty list gives a zero-length array.
		UserInfoField[] res = new UserInfoField[m_userInfoFields.size()];
		return (UserInfoField[]) m_userInfoFields.toArray(res);
	}

	// DefaultHandler callbacks:

	// Callback: Beginning of the document.
	public void startDocument() {
		// A fresh list per document stops fields from an earlier parse from accumulating.
		m_userInfoFields = new LinkedList();
	}

	// Callback: The document has concluded.
	public void endDocument() {
	}

	// Callback: Beginning of element on stream.
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Each open element gets its own buffer, and characters() always appends to the innermost
		// one. This keeps text of nested elements apart. endElement pops the buffer, so pushes and
		// pops must stay paired.
		m_contentStack.addLast(new StringBuffer());
		// With some parser setups qName can be null, so localName is used instead.
		if (qName == null)
			qName = localName;

		if (qName.equals("userinfo")) {
		} else if (qName.equals("user")) {
			m_userId = getAttributeByName(attributes, "id");
			String userError = getAttributeByName(attributes, "error");
			if (userError != null && userError.equals("UNKNOWN")) {
				// An unknown user sets its own error code, separate from the parse failures.
				m_lastError = -2147483643;
				m_userInfoFields = null;
			}
		} else if (qName.equals("field")) {
			m_name = getAttributeByName(attributes, "name");
			m_type = getAttributeByName(attributes, "type");
			m_fieldError = getAttributeByName(attributes, "error");
		}
	}

	// Callback: End of an element.
	public void endElement(String uri, String localName, String qName) throws SAXParseException {
		if (qName == null)
			qName = localName;

		Debug.stAssert(m_contentStack.size() > 0);
		// Surrounding whitespace is trimmed before the content reaches a handler.
		String content = ((StringBuffer) m_contentStack.removeLast()).toString().trim();

		if (qName.equals("field")) {
			// If an error for the current field has occurred - ignore it:
			if (m_fieldError != null) {
				// A field with an error attribute produces no UserInfoField at all.
				return;
			}

			// Types are matched in lower case, so map keys must be lower case. Any type missing
			// from the map falls back to the "_default" entry.
			String mapKey = m_type.toLowerCase();
			if (!m_handlerMap.containsKey(mapKey)) {
				mapKey = "_default";
			}

			ContentHandler handler = (ContentHandler) m_handlerMap.get(mapKey);
			if (handler == null) {
				Debug.stAssert(false);
				// This exception escapes reader.parse and lands in the SAXParseException branch of
				// parse. That branch sets the parse-error code and returns false.
				throw new SAXParseException(
					"No handler for type "
						+ m_type
						+ " and default handler not found",
					null);
			}

			UserInfoField field = handler.createFieldObject(m_type, m_name, content);
			m_userInfoFields.add(field);
		}
	}

	// Callback: Data.
	public void characters(char[] ch, int start, int length) {
		((StringBuffer) m_contentStack.getLast()).append(ch, start, length);
	}

	// Utilities:

	private static void disableFeature(XMLReader reader, String feature) {
		// Parsers that do not recognise a feature reject it. That is ignored so parsing still
		// proceeds.
		try {
			reader.setFeature(feature, false);
		} catch (SAXException e) {
			// The parser does not know this feature.
		}
	}

	private String getAttributeByName(Attributes attributes, String name) {
		String value = null;
		// getIndex returns -1 for an absent attribute, and then null is returned.
		int index = attributes.getIndex(name);
		if (index >= 0) {
			value = attributes.getValue(index);
		}
		return value;
	}

	public String getUserId() {
		return m_userId;
	}

	public int getLastError() {
		return m_lastError;
	}
	
	private String filterUnicodeString(String input) {
		String s = input;
		try {
			for (int i=0; i<s.length(); i++) {
			  char c = s.charAt(i);
			  // 0xFFFE and 0xFFFF are not legal XML characters. Surrogate halves are below this
			  // bound and pass through unchanged.
			  if (c > 0xFFFD) // max valid XML char - if it is more - it is error
			  {
				if (m_logger.isLoggable(Level.FINER))
					m_logger.logp(Level.FINEST, this.getClass().getName(), "parse", "invalid Unicode[" + i + "]=0x" + Integer.toHexString(c));
				// String.replace swaps every occurrence of this char, not just the one at i, so
				// later copies are already gone when the loop reaches them. The length never
				// changes, so i stays valid.
				s = s.replace(c, '\n');
			  }
			  else if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') // symbols [0..0x1f] could be only these
			  {
				if (m_logger.isLoggable(Level.FINER))
					m_logger.logp(Level.FINEST, this.getClass().getName(), "parse", "invalid XML char[" + i + "]=0x" + Integer.toHexString(c));
				s = s.replace(c, '\n');
			  }
			}
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINEST, this.getClass().getName(), "parse", "filterUnicodeString: succesfully");
		}catch (Exception ex) {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINEST, this.getClass().getName(), "parse", "filterUnicodeString: exception" + " - " + ex);
		}

		return s;
	}

	private List m_userInfoFields; // A list of the UserInfoField objects.
	private Map m_handlerMap;      // Mapping of a field type name to a ContentHandler.
	private String m_userId = null;    // Parsed user ID.
	private String m_name = null;      // Name of the current field.
	private String m_type = null;      // Type of the current field. 
	private String m_fieldError = null; // Error for the current parsed field.
	private boolean m_unknownUser = false; // True if the parser read that
	// the current user is unknown.

	int m_lastError; 		// A last error that had occurred during the parsing.

	private LinkedList m_contentStack = new LinkedList();	// Content parsed so far.

	// Log
	private Logger m_logger;
	UserInfoXMLParser()
	{
		m_logger = Logger.getLogger("com.pelrara.sametime.userinfo");
	}
} // UserInfoXMLParser
