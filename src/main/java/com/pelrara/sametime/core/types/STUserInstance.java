package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One login of a user: the user with the id of that login, its login type, the IP address it
 * came from and the server it is logged in to.
 * Wire form: the user id (STId), the name (UTF), the login id (STLoginId), the login type
 * (short), the IP address (in the old or new generation format), then the server's login id
 * (STLoginId) and name (UTF). The client version is not part of it.
 */
public class STUserInstance extends STUser {

	private final STLoginId m_loginId;

	private final short m_loginType;

	private final InetAddress m_ip;

	private final STServer m_serverId;

	/**
	 * Not on the wire: it stays 0 after reading until setVersion, and only toString shows it.
	 */
	private int m_version;

	public STUserInstance(STId id, String name, STLoginId loginId, short loginType, InetAddress ip,
		STServer serverId) {
		super(id, name, "");
		m_loginId = loginId;
		m_loginType = loginType;
		m_ip = ip;
		m_serverId = serverId;
	}

	/**
	 * Reads a user instance whose IP address is in the old (IPv4) format.
	 */
	public STUserInstance(NdrInputStream in) throws IOException {
		this(in, false);
	}

	/**
	 * @param generationIp true if the IP address is in the new generation (IPv6) format
	 */
	public STUserInstance(NdrInputStream in, boolean generationIp) throws IOException {
		// Java evaluates the arguments left to right, so the id is read before the name, in the
		// order of the wire form.
		super(new STId(in), in.readUTF(), "");
		m_loginId = new STLoginId(in);
		m_loginType = in.readShort();
		// The reader must pass the same generationIp the writer used: the old format is 4 bare
		// bytes, the new one has a 4-byte length first.
		m_ip = in.readInetAddress(generationIp);
		STLoginId serverLoginId = new STLoginId(in);
		m_serverId = new STServer(serverLoginId, in.readUTF(), "");
	}

	public void dump(NdrOutputStream out) throws IOException {
		dump(out, false);
	}

	public void dump(NdrOutputStream out, boolean generationIp) throws IOException {
		getId().dump(out);
		// A null name goes out as "", so it reads back as "", not null.
		out.writeUTF(getName() == null ? "" : getName());
		m_loginId.dump(out);
		out.writeShort(m_loginType);
		out.writeInetAddress(m_ip, generationIp);
		// With no server, an empty login id and name still go out, so the reader finds both
		// fields.
		if (m_serverId == null) {
			new STLoginId("", "").dump(out);
			out.writeUTF("");
		} else {
			m_serverId.getId().dump(out);
			out.writeUTF(m_serverId.getName() == null ? "" : m_serverId.getName());
		}
	}

	public STLoginId getLoginId() {
		return m_loginId;
	}

	public short getLoginType() {
		return m_loginType;
	}

	public STServer getServerId() {
		return m_serverId;
	}

	/**
	 * The community of the user, "" for the home community.
	 */
	public String getCommunityName() {
		return getId().getCommunityName();
	}

	public void setVersion(int version) {
		m_version = version;
	}

	public String toString() {
		return "STUserInstance[" + getId() + ", " + getName() + ", login " + m_loginId + ", type 0x"
			+ Integer.toHexString(m_loginType) + ", ip " + m_ip + ", version 0x"
			+ Integer.toHexString(m_version) + "]";
	}
}
