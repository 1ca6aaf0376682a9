package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

/**
 * Tells group types apart and creates groups by type.
 */
public class XmlGroupUtil {

	private XmlGroupUtil() {
	}

	/**
	 * Checks the class rather than the type string, unlike the two checks below; null gives false.
	 */
	public static boolean isPrivateGroup(XmlGroup group) {
		return group instanceof XmlPrivateGroup;
	}

	public static boolean isPublicGroup(XmlGroup group) {
		return group != null && "public".equalsIgnoreCase(group.getType());
	}

	public static boolean isExternalGroup(XmlGroup group) {
		return group != null && "external".equalsIgnoreCase(group.getType());
	}

	/**
	 * @param type "private", "public" or "external"
	 * @param id the group id
	 * @param uimCommunityId the default community, which the group is given
	 */
	public static XmlGroup getGroup(String type, String id, String uimCommunityId) {
		if ("private".equalsIgnoreCase(type)) {
			XmlPrivateGroupImpl group = new XmlPrivateGroupImpl(id);
			// A private group made here always counts as being in the default community.
			group.setUimCommunityInfo(uimCommunityId, true);
			return group;
		}
		// The name starts empty, and any type but private gives a public group that keeps the
		// given type.
		return new XmlPublicGroupImpl(id, "", type, uimCommunityId, true);
	}

	public static XmlPrivateGroup getNewPrivateGroup(String name) {
		return new XmlPrivateGroupImpl(name);
	}
}
