package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * The server's answer for one name of a resolve request. Wire form: [UTF name][int status]
 * [int count] and count matches, each [short kind: 1 user, 2 group][STId][UTF name][UTF desc].
 */
public class ResolveResponse {

	/**
	 * Kinds on the wire. When read, any kind other than GROUP becomes a user.
	 */
	private static final short USER = 1;

	private static final short GROUP = 2;

	/** The name resolved. */
	String m_resolveString;

	/** 0, or the reason the name could not be resolved. */
	int m_statusCode;

	/** The users and groups the name matched. */
	STObject[] m_matches;

	public ResolveResponse(String resolveString, int statusCode, STObject[] matches) {
		m_resolveString = resolveString;
		m_statusCode = statusCode;
		m_matches = matches;
	}

	/**
	 * Reads the layout dump writes, in the same order. A count of 0 gives an empty match array.
	 */
	ResolveResponse(NdrInputStream in) throws IOException {
		m_resolveString = in.readUTF();
		m_statusCode = in.readInt();
		m_matches = new STObject[in.readInt()];
		for (int i = 0; i < m_matches.length; i++) {
			m_matches[i] = loadObject(in);
		}
	}

	void dump(NdrOutputStream out) throws IOException {
		out.writeUTF(m_resolveString);
		out.writeInt(m_statusCode);
		out.writeInt(m_matches.length);
		for (int i = 0; i < m_matches.length; i++) {
			dumpObject(out, m_matches[i]);
		}
	}

	/**
	 * Reads a user or group in the wire form of a match.
	 */
	static STObject loadObject(NdrInputStream in) throws IOException {
		short kind = in.readShort();
		STId id = new STId(in);
		String name = in.readUTF();
		String desc = in.readUTF();
		return (kind == GROUP) ? (STObject) new STGroup(id, name, desc) : new STUser(id, name, desc);
	}

	static void dumpObject(NdrOutputStream out, STObject object) throws IOException {
		// Anything that is not an STGroup is written as a user.
		out.writeShort(object instanceof STGroup ? GROUP : USER);
		object.getId().dump(out);
		// A null name or description is written as an empty string, so it is read back as "" and
		// not as null.
		out.writeUTF(object.getName() == null ? "" : object.getName());
		out.writeUTF(object.getDesc() == null ? "" : object.getDesc());
	}
}
