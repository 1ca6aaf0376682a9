package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.types.STUser;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file sent to a partner, or offered by one. Its requests go to the implementation half of
 * the component, and what happens to it reaches the service's listeners on the session's event
 * thread.
 */
public class FileTransfer {

	private final FileTransferComp m_comp;

	private final STUser m_partner;

	private final String m_fileName;

	private final long m_fileSize;

	// the content sent; null for a file offered to this user
	private final InputStream m_content;

	// the stream an offer accepted is written to
	private OutputStream m_out = null;

	// the channel and the bytes the receiver has got; kept by the implementation half only
	private Channel m_channel = null;

	/**
	 * On the sender, the count the receiver acknowledged; on the receiver, the bytes written to
	 * the stream so far.
	 */
	private long m_transferred = 0;

	/**
	 * Set when the chunk just sent was the end; channelClosed counts a transfer completed only if
	 * it is set.
	 */
	private boolean m_endSent = false;

	/**
	 * Made only by FileTransferComp.sendFile and by the implementation half when an offer arrives.
	 */
	FileTransfer(FileTransferComp comp, STUser partner, String fileName, long fileSize,
		InputStream content) {
		m_comp = comp;
		m_partner = partner;
		m_fileName = fileName;
		m_fileSize = fileSize;
		// Null content marks an offer to this user; the implementation half's accept and decline
		// act only on such transfers.
		m_content = content;
	}

	/**
	 * Accepts a file offered to this user: its content is written to the stream, which is closed
	 * when the transfer ends.
	 */
	public void accept(OutputStream out) {
		// Stored before the ACCEPT event is queued, so the stream is there when the first data
		// arrives.
		m_out = out;
		m_comp.sendEvent(new FileTransferEvent(this, FileTransferEvent.ACCEPT, 0, 0));
	}

	/**
	 * Declines a file offered to this user; the sender hears that it was declined.
	 */
	public void decline() {
		m_comp.sendEvent(new FileTransferEvent(this, FileTransferEvent.DECLINE, 0, 0));
	}

	/**
	 * @return the receiver of a file sent, or the sender of a file offered
	 */
	public STUser getPartner() {
		return m_partner;
	}

	public String getFileName() {
		return m_fileName;
	}

	public long getFileSize() {
		return m_fileSize;
	}

	InputStream getContent() {
		return m_content;
	}

	OutputStream getOut() {
		return m_out;
	}

	Channel getChannel() {
		return m_channel;
	}

	void setChannel(Channel channel) {
		m_channel = channel;
	}

	long getTransferred() {
		return m_transferred;
	}

	void setTransferred(long transferred) {
		m_transferred = transferred;
	}

	boolean isEndSent() {
		return m_endSent;
	}

	void setEndSent(boolean endSent) {
		m_endSent = endSent;
	}
}
