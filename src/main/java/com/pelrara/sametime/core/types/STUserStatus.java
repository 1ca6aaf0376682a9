package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * The status of a user: a type (such as 0x20 active, 0x60 away, 0x80 do not disturb, 0 offline,
 * with 0x200 added for a mobile client), the time it was set and a description.
 * Wire form: the type as a short, the time as an int, the description as a UTF string.
 */
public class STUserStatus implements Serializable {

	private static final short MOBILE_FLAG = 0x200;

	/**
	 * The only mutable field; the time and the description are fixed.
	 */
	private short m_statusType;

	private final int m_time;

	private final String m_description;

	public STUserStatus(short statusType, int time, String description) {
		m_statusType = statusType;
		m_time = time;
		m_description = description;
	}

	public STUserStatus(NdrInputStream in) throws IOException {
		m_statusType = in.readShort();
		// Same order as dump: short, int, UTF.
		m_time = in.readInt();
		m_description = in.readUTF();
	}

	/**
	 * Writes the status; a null description is written as "".
	 */
	public void dump(NdrOutputStream out) throws IOException {
		out.writeShort(m_statusType);
		out.writeInt(m_time);
		out.writeUTF(m_description == null ? "" : m_description);
	}

	public short getStatusType() {
		return m_statusType;
	}

	public void setStatusType(short statusType) {
		m_statusType = statusType;
	}

	public int getTime() {
		return m_time;
	}

	public String getStatusDescription() {
		return m_description;
	}

	/**
	 * Tells whether this is the given status. The mobile flag (0x200) rides on the type: asked
	 * for alone, it tells whether the flag is set; otherwise it is left out of the comparison, so
	 * an active mobile user (0x220) is active (0x20).
	 */
	public boolean isStatus(short status) {
		// Asked for 0x200 alone, only the flag bit is tested, so every mobile status matches.
		if (status == MOBILE_FLAG) {
			return (m_statusType & MOBILE_FLAG) != 0;
		}
		// Example: 0x220 & ~0x200 = 0x20, which equals active; the cast compares the result as a
		// short, like status.
		return (short) (m_statusType & ~MOBILE_FLAG) == status;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof STUserStatus)) {
			return false;
		}
		STUserStatus other = (STUserStatus) obj;
		return m_statusType == other.m_statusType && m_time == other.m_time
			&& (m_description == null ? other.m_description == null
				: m_description.equals(other.m_description));
	}

	public int hashCode() {
		// The time is left out; objects that are equal under equals still hash alike.
		return m_statusType * 31 + (m_description == null ? 0 : m_description.hashCode());
	}
}
