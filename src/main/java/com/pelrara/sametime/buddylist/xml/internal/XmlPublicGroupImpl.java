/*
 * Holds a public or external group whose community is fixed at construction; it adds no state to
 * XmlBaseNestableGroup.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;

/**
 * A directory group in the buddy list ("public"), or a group of another community ("external").
 */
public class XmlPublicGroupImpl extends XmlBaseNestableGroup implements XmlPublicGroup {

	public XmlPublicGroupImpl(String groupId, String name, String type, String uimCommunityId,
		boolean defaultCommunity) {
		super(groupId, name, type);
		setUimCommunityInfo(uimCommunityId, defaultCommunity);
	}

	public XmlPublicGroupImpl(STGroup group, String uimCommunityId, boolean defaultCommunity) {
		// Takes the id string of the group's STId and the type "public".
		this(group.getId().getId(), group.getName(), "public", uimCommunityId, defaultCommunity);
	}

	public String getCommunityId() {
		return getUimCommunityId();
	}

	public STGroup getSTGroup() {
		// Builds a new STGroup on each call, with an empty second id part.
		return new STGroup(new STId(getId(), ""), getName(), "");
	}
}
