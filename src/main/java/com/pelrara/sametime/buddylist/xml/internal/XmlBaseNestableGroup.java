package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group holding persons. Two such groups are equal when XmlBaseGroup finds them equal, they hold
 * the same persons, and their subgroups are equal in the same order.
 */
public abstract class XmlBaseNestableGroup extends XmlBaseGroup implements XmlNestableGroup {

	private final ArrayList m_persons = new ArrayList();

	protected XmlBaseNestableGroup(String id, String name, String type) {
		super(id, name, type);
	}

	public XmlPerson[] getPersons() {
		return (XmlPerson[]) m_persons.toArray(new XmlPerson[m_persons.size()]);
	}

	public boolean addPerson(XmlPerson person) {
		// Persons with the same contact id and external flag count as the same person, so the
		// second one is refused.
		if (person == null || m_persons.contains(person)) {
			return false;
		}
		return m_persons.add(person);
	}

	public boolean removePerson(XmlPerson person) {
		return m_persons.remove(person);
	}

	public boolean containsPerson(XmlPerson person) {
		return m_persons.contains(person);
	}

	public boolean equals(Object obj) {
		// A null community filters nothing out, so every person and subgroup is compared.
		return (obj instanceof XmlBaseNestableGroup) && equalsByUimCommunity((XmlBaseNestableGroup) obj, null);
	}

	public int hashCode() {
		// Groups equal here are also equal by XmlBaseGroup, so the inherited hash stays
		// consistent.
		return super.hashCode();
	}

	/**
	 * Compares with another group, leaving out of this group the persons and subgroups of a
	 * community other than the given one (those of no community are kept). A null community
	 * leaves out nothing.
	 */
	public boolean equalsByUimCommunity(XmlBaseNestableGroup group, String uimCommunityId) {
		if (!super.equals(group)) {
			return false;
		}
		List persons = new ArrayList();
		for (int i = 0; i < m_persons.size(); i++) {
			// Every person must be an XmlPersonImpl; any other XmlPerson fails this cast.
			XmlPersonImpl person = (XmlPersonImpl) m_persons.get(i);
			if (inCommunity(person.getUimCommunityId(), uimCommunityId)) {
				persons.add(person);
			}
		}
		// Only this group is filtered; all of the other group's persons count. Example: this group
		// holds P1 in c1 and P2 in c2, and the other group holds P1. With c1 they are equal; with
		// null they are not.
		if (persons.size() != group.m_persons.size() || !group.m_persons.containsAll(persons)) {
			return false;
		}
		List subGroups = new ArrayList();
		XmlGroup[] mine = (this instanceof XmlPrivateGroup) ? ((XmlPrivateGroup) this).getSubGroups() : new XmlGroup[0];
		for (int i = 0; i < mine.length; i++) {
			if (inCommunity(((XmlBaseGroup) mine[i]).getUimCommunityId(), uimCommunityId)) {
				subGroups.add(mine[i]);
			}
		}
		XmlGroup[] others = (group instanceof XmlPrivateGroup) ? ((XmlPrivateGroup) group).getSubGroups() : new XmlGroup[0];
		if (subGroups.size() != others.length) {
			return false;
		}
		// Subgroups must match in order, while persons match in any order.
		for (int i = 0; i < others.length; i++) {
			Object subGroup = subGroups.get(i);
			boolean equal = (subGroup instanceof XmlBaseNestableGroup && others[i] instanceof XmlBaseNestableGroup)
				? ((XmlBaseNestableGroup) subGroup).equalsByUimCommunity((XmlBaseNestableGroup) others[i], uimCommunityId)
				: subGroup.equals(others[i]);
			if (!equal) {
				return false;
			}
		}
		return true;
	}

	private static boolean inCommunity(String communityId, String uimCommunityId) {
		// A person or group with no community passes every filter.
		return uimCommunityId == null || communityId == null || communityId.equals(uimCommunityId);
	}
}
