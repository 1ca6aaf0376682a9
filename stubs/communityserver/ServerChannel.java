// Stand-in: a channel carried by the community server stand-in.
package communityserver;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.community.kernel.enc.EncMngr;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgAcceptCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendOnCnl;
import com.pelrara.sametime.core.constants.EncLevel;

import java.io.IOException;

/**
 * A channel that a client created, to another logged-in user or to a service on the server.
 * Each end knows it by its own channel id.
 */
public class ServerChannel {

	// closes a channel whose target is not there
	static final int NOT_AVAILABLE = -2147483647;

	final ClientSession m_creator;

	final int m_creatorCnlId;

	final int m_prId, m_prVersion, m_extId, m_connServiceType;

	final byte m_priority;

	// the creator's encryption request as it came, and loaded
	final byte[] m_encRequest;

	final EncData m_encData;

	ClientSession m_peer;

	int m_peerCnlId;

	Service m_service;

	ServerChannel(ClientSession creator, int creatorCnlId, int prId, int prVersion, int extId,
		int connServiceType, byte priority, byte[] encRequest, EncData encData) {
		m_creator = creator;
		m_creatorCnlId = creatorCnlId;
		m_prId = prId;
		m_prVersion = prVersion;
		m_extId = extId;
		m_connServiceType = connServiceType;
		m_priority = priority;
		m_encRequest = encRequest;
		m_encData = encData;
	}

	public ClientSession getCreator() {
		return m_creator;
	}

	/**
	 * The service accepts the channel, with the encryption level it replies with.
	 */
	public void accept(EncLevel encLevel, byte[] data) {
		int status = EncMngr.localizeRequest(encLevel, m_encData);
		if (status != 0) {
			close(NOT_AVAILABLE, null);
			return;
		}
		try {
			m_creator.send(new VpkMsgAcceptCnl(m_creatorCnlId, m_prId, m_prVersion,
				m_connServiceType, data, m_encData, m_priority,
				m_creator.getServer().getServerInstance(), m_creator.isNgFormat()));
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
	}

	/**
	 * The service sends data to the client, encrypted when the channel is.
	 */
	public void send(short msgType, byte[] data) {
		boolean encrypted = m_encData.isEncrypted();
		try {
			m_creator.send(new VpkMsgSendOnCnl(m_creatorCnlId, msgType,
				encrypted ? EncMngr.encrypt(data, m_encData) : data, encrypted));
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
	}

	/**
	 * The service closes the channel.
	 */
	public void close(int reason, byte[] data) {
		m_creator.closedAtOtherEnd(m_creatorCnlId, reason, data);
	}

	/**
	 * Data from one end: passed on to the other.
	 */
	void received(ClientSession from, short msgType, byte[] data, boolean encrypted)
		throws IOException {
		if (m_service != null) {
			byte[] plain = encrypted ? EncMngr.decrypt(data, m_encData) : data;
			if (plain == null) {
				throw new IOException("Cannot decrypt on " + m_encData);
			}
			m_service.received(this, msgType, plain);
		} else if (from == m_creator) {
			m_peer.send(new VpkMsgSendOnCnl(m_peerCnlId, msgType, data, encrypted));
		} else {
			m_creator.send(new VpkMsgSendOnCnl(m_creatorCnlId, msgType, data, encrypted));
		}
	}

	/**
	 * One end destroyed the channel, or logged out: the other end is told.
	 */
	void destroyed(ClientSession by, int reason, byte[] data) {
		if (m_service != null) {
			m_service.channelClosed(this, reason);
		} else if (by == m_creator) {
			if (m_peer != null) {
				m_peer.closedAtOtherEnd(m_peerCnlId, reason, data);
			}
		} else {
			m_creator.closedAtOtherEnd(m_creatorCnlId, reason, data);
		}
	}
}
