package com.pelrara.sametime.community.kernel.enc;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * The encryption state of one channel. Wire form: the level (int) and a Diffie-Hellman public
 * key (bytes, empty when none). The creator sends the level it asks for with its key; the
 * acceptor answers with the agreed level and its own key; both then hold the same agreed value.
 */
public class EncData {

	// the level asked for, or as loaded: the level that the other side sent
	EncLevel m_encLevel;

	/**
	 * Set by load together with m_encLevel.
	 */
	EncLevel m_remoteLevel = EncLevel.ENC_LEVEL_NONE;

	/**
	 * Set by EncMngr only once the two levels agree; NONE until then.
	 */
	EncLevel m_agreedLevel = EncLevel.ENC_LEVEL_NONE;

	boolean m_forced = false;

	byte[] m_privateKey;

	/**
	 * Written by dump; set only when EncMngr makes a key pair.
	 */
	byte[] m_publicKey;

	byte[] m_remoteKey;

	// the agreed value, set once the channel is encrypted
	byte[] m_key;

	private String m_creatorId;

	private String m_acceptorId;

	public EncData(EncLevel encLevel) {
		m_encLevel = encLevel;
	}

	public void setCreatorId(String creatorId) {
		m_creatorId = creatorId;
	}

	public void setAcceptorId(String acceptorId) {
		m_acceptorId = acceptorId;
	}

	public EncLevel getEncLevel() {
		return m_encLevel;
	}

	public EncLevel remoteEncLevel() {
		return m_remoteLevel;
	}

	public EncLevel getMinAgreedLevel() {
		return m_agreedLevel;
	}

	public boolean isEncrypted() {
		return m_key != null;
	}

	/**
	 * @return true if a side asked for encryption outright, so that all data is encrypted
	 */
	public boolean isEncryptionForced() {
		return m_forced;
	}

	public void load(NdrInputStream in) throws IOException {
		m_encLevel = new EncLevel(in.readInt());
		// Overwrites the local level, so dump sends back the level that the other side sent until
		// EncMngr sets the agreed one.
		m_remoteLevel = m_encLevel;
		m_remoteKey = in.readBytes();
	}

	public void dump(NdrOutputStream out) throws IOException {
		out.writeInt(m_encLevel.getValue());
		out.writeBytes(m_publicKey);
	}

	public String toString() {
		// Shows the agreed level, not the one asked for.
		return "EncData[" + m_creatorId + " -> " + m_acceptorId + ", level "
			+ m_agreedLevel.getValue() + (isEncrypted() ? ", encrypted]" : "]");
	}
}
