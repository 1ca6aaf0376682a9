package com.pelrara.sametime.core.types;

import java.io.Serializable;

/**
 * A user, group or server of a community. Two objects with the same id are equal, so a copy of
 * a user (such as a watched user) finds the entry of the user in a table.
 */
public abstract class STObject implements Cloneable, Serializable {

	private final STId m_id;

	private String m_name;

	private final String m_desc;

	protected STObject(STId id, String name, String desc) {
		m_id = id;
		m_name = name;
		m_desc = desc;
	}

	public STId getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getDesc() {
		return m_desc;
	}

	public Object clone() {
		try {
			// Shallow copy: the id is shared, and the name can then change on each copy
			// separately.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof STObject)) {
			return false;
		}
		STId otherId = ((STObject) obj).m_id;
		// Compares ids only, across subclasses, so an STUser and an STGroup with one id are equal.
		return m_id == null ? otherId == null : m_id.equals(otherId);
	}

	public int hashCode() {
		return m_id == null ? 0 : m_id.hashCode();
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + m_id + ", " + m_name + "]";
	}
}
