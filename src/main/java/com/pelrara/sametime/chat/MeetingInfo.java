package com.pelrara.sametime.chat;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * What an invitation is for: a meeting of a type (see MeetingTypes), held in a place. Wire form:
 * the type (int), the display name (UTF), the encryption level (int), the place name, the
 * password and the url (each UTF).
 */
public class MeetingInfo {

	private final int m_type;

	private final String m_displayName;

	private final EncLevel m_encLevel;

	private final String m_placeName;

	private final String m_password;

	private final String m_url;

	public MeetingInfo(int type, String displayName, EncLevel encLevel, String placeName,
		String password, String url) {
		m_type = type;
		m_displayName = displayName;
		m_encLevel = encLevel;
		m_placeName = placeName;
		m_password = password;
		m_url = url;
	}

	public MeetingInfo(NdrInputStream in) throws IOException {
		// Java evaluates arguments left to right, so the reads follow the wire order: type,
		// display name, level, place, password, url.
		this(in.readInt(), in.readUTF(), new EncLevel(in.readInt()), in.readUTF(), in.readUTF(),
			in.readUTF());
	}

	/**
	 * Writes in the same order the stream constructor reads, so changing one order means changing
	 * both.
	 */
	public void dump(NdrOutputStream out) throws IOException {
		out.writeInt(m_type);
		out.writeUTF(m_displayName);
		out.writeInt(m_encLevel.getValue());
		out.writeUTF(m_placeName);
		out.writeUTF(m_password);
		out.writeUTF(m_url);
	}

	/**
	 * @return the name of the meeting, which is the name of its place
	 */
	public String getName() {
		// Same value as getPlaceName; the meeting has no separate name of its own.
		return m_placeName;
	}

	public String getPlaceName() {
		return m_placeName;
	}

	/**
	 * @return the name the meeting is shown by: its topic
	 */
	public String getDisplayName() {
		return m_displayName;
	}
}
