/*
 * Builds an XmlBuddyListImpl from buddy list XML through SAX callbacks. The first element must be
 * buddylist; community elements are gathered and handed to the list once, when the first group
 * starts or the document ends. A stack tracks the open groups: a group's start pushes it, and its
 * end pops it and adds it to the list as a root or to the private group beneath it, so XML nesting
 * becomes subgroup nesting. Persons join the group on top of the stack.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlCommunity;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

import java.util.ArrayList;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a buddy list from the XML that XmlBuddyListWriter writes. A list that cannot be read is
 * returned marked as failed.
 */
public class XmlBuddyListParser extends DefaultHandler {

	private final String m_sessionName;

	private final XmlBuddyListImpl m_buddyList;

	private final ArrayList m_communities = new ArrayList();

	private boolean m_communitiesSet = false;

	private final Stack m_groups = new Stack();

	private boolean m_root = true;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.buddylist");

	public XmlBuddyListParser(String sessionName) {
		m_sessionName = sessionName;
		m_buddyList = new XmlBuddyListImpl(sessionName);
	}

	/**
	 * Any failure, including a SAXException thrown below, is logged and marks the list failed
	 * instead of reaching the caller.
	 */
	public void parse(InputSource source) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, this);
		} catch (Exception e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "parse", "Buddy list not read", e);
			}
			m_buddyList.setFailedParse(true);
		}
	}

	public XmlBuddyListImpl getBuddyList() {
		return m_buddyList;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		if (m_root) {
			if (!"buddylist".equals(qName)) {
				throw new SAXException("Not a buddy list: " + qName);
			}
			m_root = false;
			m_buddyList.setVersion(attrs.getValue("version"));
			m_buddyList.setLastUpdated(attrs.getValue("lastUpdated"));
		} else if ("community".equals(qName)) {
			XmlCommunity community = new XmlCommunity();
			community.setId(attrs.getValue("id"));
			community.setName(attrs.getValue("name"));
			community.setHost(attrs.getValue("host"));
			community.setProviderId(attrs.getValue("providerId"));
			community.setUserId(attrs.getValue("userId"));
			community.setUsername(attrs.getValue("username"));
			m_communities.add(community);
		} else if ("group".equals(qName)) {
			setCommunities();
			String type = attrs.getValue("type");
			// A private group gets the id attribute as its id and, until the next line, as its
			// name; other types become public groups whose community the following lines set.
			XmlBaseGroup group = (XmlBaseGroup) ("private".equalsIgnoreCase(type)
				? XmlGroupUtil.getNewPrivateGroup(attrs.getValue("id"))
				: XmlGroupUtil.getGroup(type, attrs.getValue("id"), null));
			group.setName(attrs.getValue("name"));
			// Only "false" collapses the group; a missing attribute means expanded.
			group.setExpanded(!"false".equals(attrs.getValue("expanded")));
			group.setUimCommunityInfo(attrs.getValue("uimCommunityId"), m_sessionName);
			m_groups.push(group);
		} else if ("person".equals(qName) && !m_groups.isEmpty()) {
			XmlPersonImpl person = new XmlPersonImpl(attrs.getValue("contactId"),
				"true".equals(attrs.getValue("external")), attrs.getValue("gatewayCommunity"),
				attrs.getValue("communityId"), attrs.getValue("uimCommunityId"), null);
			person.setDisplayName(attrs.getValue("displayName"));
			((XmlBaseNestableGroup) m_groups.peek()).addPerson(person);
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if ("group".equals(qName)) {
			XmlGroup group = (XmlGroup) m_groups.pop();
			// With no group left open the popped group is a root; otherwise it joins the enclosing
			// group only when that one is private.
			if (m_groups.isEmpty()) {
				m_buddyList.addRootGroup(group);
			} else if (m_groups.peek() instanceof XmlPrivateGroup) {
				((XmlPrivateGroup) m_groups.peek()).addSubGroup(group);
			}
		}
	}

	/**
	 * Covers a list with no groups, which never calls setCommunities from startElement.
	 */
	public void endDocument() {
		setCommunities();
	}

	/**
	 * Gives the list its communities before its first group, so that the groups can tell whether
	 * they belong to the default one.
	 */
	private void setCommunities() {
		if (!m_communitiesSet) {
			m_communitiesSet = true;
			m_buddyList.setCommunityConfigs(m_communities);
		}
	}
}
