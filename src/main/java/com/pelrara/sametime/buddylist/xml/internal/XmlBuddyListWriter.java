/*
 * Turns a buddy list into XML text and can write it to a stream. getBuddyListAsString writes the
 * header, the buddylist element, each community, then each root group; writeGroup writes a group's
 * persons and, for a private group, recurses into its subgroups one level deeper. Every value
 * passes through attr, which escapes it, and every line break and indent through newLine.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlCommunity;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes a buddy list as the XML that XmlBuddyListParser reads:
 * <pre>
 * &lt;buddylist version=".." lastUpdated=".."&gt;
 *   &lt;community id=".." name=".." host=".." providerId=".." userId=".." username=".."/&gt;
 *   &lt;group type="private|public|external" id=".." name=".." expanded="true|false" uimCommunityId=".."&gt;
 *     &lt;person contactId=".." external="true|false" gatewayCommunity=".." communityId=".."
 *       displayName=".." uimCommunityId=".."/&gt;
 *     &lt;group ...&gt;...&lt;/group&gt;
 *   &lt;/group&gt;
 * &lt;/buddylist&gt;
 * </pre>
 * Attributes with no value are left out.
 */
public class XmlBuddyListWriter {

	/**
	 * Created on the first getInstance call; the writer keeps no other state.
	 */
	private static XmlBuddyListWriter s_instance = null;

	private XmlBuddyListWriter() {
	}

	public static synchronized XmlBuddyListWriter getInstance() {
		if (s_instance == null) {
			s_instance = new XmlBuddyListWriter();
		}
		return s_instance;
	}

	/**
	 * @param indent the spaces each level is indented by; 0 writes the list on one line.
	 */
	public String getBuddyListAsString(XmlBuddyList buddyList, int indent) {
		// The list must be an XmlBuddyListImpl, or this cast throws ClassCastException.
		XmlBuddyListImpl list = (XmlBuddyListImpl) buddyList;
		StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		newLine(buf, indent, 0);
		buf.append("<buddylist");
		attr(buf, "version", list.getVersion());
		attr(buf, "lastUpdated", list.getLastUpdated());
		buf.append('>');
		// Communities precede every group because the parser hands the list its communities on
		// reaching the first group element.
		for (Iterator i = list.getCommunityConfigs().iterator(); i.hasNext();) {
			XmlCommunity community = (XmlCommunity) i.next();
			newLine(buf, indent, 1);
			buf.append("<community");
			attr(buf, "id", community.getId());
			attr(buf, "name", community.getName());
			attr(buf, "host", community.getHost());
			attr(buf, "providerId", community.getProviderId());
			attr(buf, "userId", community.getUserId());
			attr(buf, "username", community.getUsername());
			buf.append("/>");
		}
		XmlGroup[] groups = list.getRootGroups();
		for (int i = 0; i < groups.length; i++) {
			writeGroup(buf, groups[i], indent, 1);
		}
		newLine(buf, indent, 0);
		buf.append("</buddylist>");
		return buf.toString();
	}

	/**
	 * Writes the list in UTF-8 and closes the stream.
	 */
	public void writeBuddyList(XmlBuddyList buddyList, int indent, OutputStream out) throws IOException {
		// UTF-8 matches the encoding named in the header.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		try {
			writer.write(getBuddyListAsString(buddyList, indent));
		} finally {
			// Runs even when the write fails; closing the writer also closes out.
			writer.close();
		}
	}

	/**
	 * level counts depth: 1 for root groups, one more per enclosing group, and persons sit one
	 * below their group.
	 */
	private void writeGroup(StringBuffer buf, XmlGroup group, int indent, int level) {
		newLine(buf, indent, level);
		buf.append("<group");
		attr(buf, "type", group.getType());
		attr(buf, "id", group.getId());
		attr(buf, "name", group.getName());
		attr(buf, "expanded", String.valueOf(group.isExpanded()));
		attr(buf, "uimCommunityId", ((XmlBaseGroup) group).getUimCommunityId());
		buf.append('>');
		// A group that is not an XmlNestableGroup writes no persons; each person must be an
		// XmlPersonImpl.
		XmlPerson[] persons = (group instanceof XmlNestableGroup) ? ((XmlNestableGroup) group).getPersons() : new XmlPerson[0];
		for (int i = 0; i < persons.length; i++) {
			XmlPersonImpl person = (XmlPersonImpl) persons[i];
			newLine(buf, indent, level + 1);
			buf.append("<person");
			attr(buf, "contactId", person.getContactId());
			// Always written as true or false; the parser reads only "true" as external.
			attr(buf, "external", String.valueOf(person.isExternal()));
			attr(buf, "gatewayCommunity", person.getGatewayCommunity());
			attr(buf, "communityId", person.getCommunityId());
			attr(buf, "displayName", person.getDisplayName());
			attr(buf, "uimCommunityId", person.getUimCommunityId());
			buf.append("/>");
		}
		if (group instanceof XmlPrivateGroup) {
			XmlGroup[] subGroups = ((XmlPrivateGroup) group).getSubGroups();
			for (int i = 0; i < subGroups.length; i++) {
				writeGroup(buf, subGroups[i], indent, level + 1);
			}
		}
		newLine(buf, indent, level);
		buf.append("</group>");
	}

	/**
	 * Example: indent 2 at level 3 appends a line break and 6 spaces; indent 0 appends nothing at
	 * any level.
	 */
	private static void newLine(StringBuffer buf, int indent, int level) {
		if (indent > 0) {
			buf.append('\n');
			for (int i = 0; i < indent * level; i++) {
				buf.append(' ');
			}
		}
	}

	/**
	 * A null value leaves the attribute out, while an empty string is written with an empty value.
	 */
	private static void attr(StringBuffer buf, String name, String value) {
		if (value == null) {
			return;
		}
		buf.append(' ').append(name).append("=\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				// Line breaks and tabs become character references, since an XML parser turns
				// literal ones in an attribute value into spaces.
				case '\n': buf.append("&#10;"); break;
				case '\r': buf.append("&#13;"); break;
				case '\t': buf.append("&#9;"); break;
				default: buf.append(c);
			}
		}
		buf.append('"');
	}
}
