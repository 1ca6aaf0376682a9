/*
 * Adds ordered subgroups to a private group's persons and keeps each subgroup's parent link in
 * step, which getNestedPath reads.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A group that the user keeps in the buddy list. Its id is the name it was created with.
 */
public class XmlPrivateGroupImpl extends XmlBaseNestableGroup implements XmlPrivateGroup {

	private final ArrayList m_subGroups = new ArrayList();

	public XmlPrivateGroupImpl(String id) {
		// The id serves as the first name too; setName later changes only the name.
		super(id, id, "private");
	}

	/**
	 * Collects this group's persons, then each private subgroup's, depth first; a person in two
	 * groups appears twice.
	 */
	public XmlPerson[] getAllPersons() {
		ArrayList persons = new ArrayList(Arrays.asList(getPersons()));
		for (int i = 0; i < m_subGroups.size(); i++) {
			if (m_subGroups.get(i) instanceof XmlPrivateGroup) {
				persons.addAll(Arrays.asList(((XmlPrivateGroup) m_subGroups.get(i)).getAllPersons()));
			}
		}
		return (XmlPerson[]) persons.toArray(new XmlPerson[persons.size()]);
	}

	public XmlGroup[] getSubGroups() {
		return (XmlGroup[]) m_subGroups.toArray(new XmlGroup[m_subGroups.size()]);
	}

	public void addSubGroup(XmlGroup group) {
		// contains uses equals, which for nestable groups also compares persons and subgroups, so
		// only a group equal in all of these to one held is refused.
		if (group != null && !m_subGroups.contains(group)) {
			m_subGroups.add(group);
			((XmlBaseGroup) group).setParentGroup(this);
		}
	}

	public void removeSubGroup(XmlGroup group) {
		if (m_subGroups.remove(group)) {
			((XmlBaseGroup) group).setParentGroup(null);
		}
	}

	public boolean containsSubGroup(XmlGroup group) {
		return m_subGroups.contains(group);
	}
}
