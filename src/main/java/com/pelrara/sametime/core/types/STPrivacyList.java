package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Who may see the user: everybody but the people (and groups) listed when the list is excluding,
 * only them otherwise. Servers without group privacy send the old form, and with it the users
 * who asked to see the user (the requestors).
 * Wire form: the excluding flag (boolean), the count (int), then for each entry its type (short,
 * 0 user and 1 group, new form only), its id (STId) and its name (UTF). The requestors follow the
 * old form as a count (int) and, for each, an id (STId) and a name (UTF).
 * The tables are keyed by STId.
 */
public class STPrivacyList implements Cloneable {

	private static final short USER_TYPE = 0;

	private static final short GROUP_TYPE = 1;

	private boolean m_excluding;

	private Hashtable m_people = new Hashtable();

	private Hashtable m_groups = new Hashtable();

	private Hashtable m_requestors = new Hashtable();

	/**
	 * @param newForm true for the new form, which has an entry type and may hold groups
	 */
	public STPrivacyList(NdrInputStream in, boolean newForm) throws IOException {
		m_excluding = in.readBoolean();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// The old form has no type, so every entry is a user.
			short type = newForm ? in.readShort() : USER_TYPE;
			STId id = new STId(in);
			String name = in.readUTF();
			// Any type other than 1 is taken as a user.
			if (type == GROUP_TYPE) {
				// Keyed by id, so a repeated id replaces the earlier entry and the table can end
				// up smaller than the count.
				m_groups.put(id, new STGroup(id, name, ""));
			} else {
				m_people.put(id, new STUser(id, name, ""));
			}
		}
	}

	public static STPrivacyList loadNewList(NdrInputStream in) throws IOException {
		return new STPrivacyList(in, true);
	}

	/**
	 * Writes the list in the new or the old form; the old form leaves the groups out.
	 */
	public void dump(NdrOutputStream out, boolean newForm) throws IOException {
		out.writeBoolean(m_excluding);
		// The count must equal the entries written below. The old form leaves the groups out of
		// the count as well.
		out.writeInt(m_people.size() + (newForm ? m_groups.size() : 0));
		// Hashtable order, so entries can come out in a different order from how they were read.
		for (Enumeration e = m_people.elements(); e.hasMoreElements();) {
			if (newForm) {
				out.writeShort(USER_TYPE);
			}
			dumpEntry(out, (STObject) e.nextElement());
		}
		if (newForm) {
			for (Enumeration e = m_groups.elements(); e.hasMoreElements();) {
				out.writeShort(GROUP_TYPE);
				dumpEntry(out, (STObject) e.nextElement());
			}
		}
	}

	private static void dumpEntry(NdrOutputStream out, STObject entry) throws IOException {
		entry.getId().dump(out);
		// A nameless entry still writes a string, "".
		out.writeUTF(entry.getName() == null ? "" : entry.getName());
	}

	/**
	 * Reads the requestors that follow a list in the old form.
	 * @return false if the message ends before them (the server sent none)
	 */
	public boolean loadRequestors(NdrInputStream in) throws IOException {
		// No bytes left means the message ended with the list.
		if (in.available() == 0) {
			return false;
		}
		// Filled in a new table and assigned at the end, so a read failure leaves the previous
		// requestors in place.
		Hashtable requestors = new Hashtable();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			STId id = new STId(in);
			requestors.put(id, new STUser(id, in.readUTF(), ""));
		}
		m_requestors = requestors;
		return true;
	}

	public boolean isExcluding() {
		return m_excluding;
	}

	/**
	 * @return the listed users (STUser)
	 */
	public Enumeration elements() {
		// Users only; the groups are not included.
		return m_people.elements();
	}

	/**
	 * The live table, so changes to it change this list.
	 */
	public Hashtable getPeople() {
		return m_people;
	}

	public Hashtable getRequestors() {
		return m_requestors;
	}

	public Object clone() {
		try {
			// The tables are copied, so adding or removing in the copy leaves this list alone; the
			// entries themselves are shared.
			STPrivacyList copy = (STPrivacyList) super.clone();
			copy.m_people = (Hashtable) m_people.clone();
			copy.m_groups = (Hashtable) m_groups.clone();
			copy.m_requestors = (Hashtable) m_requestors.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
