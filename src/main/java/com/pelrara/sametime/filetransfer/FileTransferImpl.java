package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation half of the file transfer component. Each transfer is a channel of the
 * file transfer service from the sender to the receiver, which the server carries between the
 * two users. The channel is created with the file name (UTF) and size (long); the receiver
 * declines it by closing it unopened with ST_DECLINED, or accepts it. The sender then sends the
 * content a chunk (bytes) at a time, each answered by the receiver with the bytes it has got so
 * far (long) before the next goes, and then the end (no data); the receiver closes the channel
 * with ST_OK once it has all the content.
 */
class FileTransferImpl extends STCompImpl implements ChannelListener, ChannelServiceListener {

	static final short MSG_DATA = 1;

	static final short MSG_DATA_RECEIVED = 2;

	static final short MSG_END = 3;

	static final int ST_OK = 0;

	// Reason given when a stream fails or an offer cannot be read
	static final int ST_FAIL = 0x80000001;

	/**
	 * Closing an offer with this reason makes the sender's channelOpenFailed report DECLINED
	 * rather than FAILED.
	 */
	static final int ST_DECLINED = 0x80000010;

	/**
	 * Example: when each read fills the buffer, a 100000-byte file goes as 32768, 32768, 32768 and
	 * 1696 bytes, then the end.
	 */
	private static final int CHUNK_SIZE = 32768;

	private final FileTransferComp m_comp;

	private ChannelService m_channelService;

	// transfers asked for, offered or under way, by channel
	private final Hashtable m_transfers = new Hashtable();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.filetransfer");

	FileTransferImpl(STSession session, FileTransferComp comp) throws DuplicateObjectException {
		super("com.pelrara.sametime.filetransfer.FileTransferComp", session);
		m_comp = comp;
		// The base component may not be loaded yet; componentLoaded registers the listener then.
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		if (m_channelService != null) {
			m_channelService.addChannelServiceListener(SvcTypes.ST_SVC_TYPE_FILE_TRANSFER, this);
		}
	}

	public void componentLoaded(STCompApi api) {
		// The null check keeps the listener from being registered twice.
		if (m_channelService == null && api instanceof ChannelService) {
			m_channelService = (ChannelService) api;
			m_channelService.addChannelServiceListener(SvcTypes.ST_SVC_TYPE_FILE_TRANSFER, this);
		}
	}

	private void sendFile(FileTransfer ft) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeUTF(ft.getFileName());
			out.writeLong(ft.getFileSize());
		} catch (IOException ioe) {
			// not thrown by a stream in memory
		}
		Channel c = m_channelService.createChannel(SvcTypes.ST_SVC_TYPE_FILE_TRANSFER,
			SvcTypes.ST_PROT_TYPE_FILE_TRANSFER, SvcTypes.ST_PROT_VERSION_FILE_TRANSFER,
			EncLevel.ENC_LEVEL_ALL, out.toByteArray(), ft.getPartner().getId());
		// The listener and map entry are set before open, so a quick channelOpened finds the
		// transfer.
		c.addChannelListener(this);
		ft.setChannel(c);
		m_transfers.put(c, ft);
		c.open();
	}

	/**
	 * Sends the next chunk of the content, or the end when there is none.
	 */
	private void sendChunk(FileTransfer ft) {
		byte[] chunk = new byte[CHUNK_SIZE];
		NdrOutputStream out = new NdrOutputStream();
		int length;
		try {
			// May return fewer bytes than the buffer holds; -1 at the end of the content sends
			// MSG_END with no data.
			length = ft.getContent().read(chunk);
			if (length > 0) {
				out.writeBytes(Arrays.copyOf(chunk, length));
			}
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			end(ft, FileTransferEvent.FAILED, ST_FAIL, true);
			return;
		}
		// Set before the send, so the receiver's close with ST_OK after the end counts as
		// completed.
		ft.setEndSent(length <= 0);
		// One chunk is in flight at a time; the next goes only when MSG_DATA_RECEIVED arrives.
		ft.getChannel().sendMsg(length > 0 ? MSG_DATA : MSG_END, out.toByteArray(), true);
	}

	private void accept(FileTransfer ft) {
		Channel c = ft.getChannel();
		// Acts only on an offer still tracked and not yet open, so a second accept, or one after
		// the offer ended, does nothing.
		if (ft.getContent() == null && m_transfers.get(c) == ft && !c.isOpen()) {
			c.accept(EncLevel.ENC_LEVEL_ALL, null);
		}
	}

	private void decline(FileTransfer ft) {
		Channel c = ft.getChannel();
		// A second decline finds nothing to remove and does nothing; the listener is removed first
		// so this close is not reported back here.
		if (ft.getContent() == null && m_transfers.remove(c) != null) {
			c.removeChannelListener(this);
			c.close(ST_DECLINED, null);
		}
	}

	/**
	 * The content received: written to the stream and acknowledged, or on a failure of the
	 * stream the transfer ends.
	 */
	private void received(FileTransfer ft, byte[] data) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			ft.getOut().write(data);
			// The running total is sent back as the acknowledgement and reported as progress.
			ft.setTransferred(ft.getTransferred() + data.length);
			out.writeLong(ft.getTransferred());
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			end(ft, FileTransferEvent.FAILED, ST_FAIL, true);
			return;
		}
		ft.getChannel().sendMsg(MSG_DATA_RECEIVED, out.toByteArray(), true);
		sendEvent(new FileTransferEvent(ft, FileTransferEvent.PROGRESS, 0, ft.getTransferred()));
	}

	/**
	 * Ends the transfer: its channel is closed with the reason when closeChannel is set, its
	 * stream is closed, and the end is reported; a stream that fails to close fails a completed
	 * transfer.
	 */
	private void end(FileTransfer ft, int eventId, int reason, boolean closeChannel) {
		Channel c = ft.getChannel();
		// Removed first, so later events on this channel find no transfer and are ignored.
		m_transfers.remove(c);
		c.removeChannelListener(this);
		// The sender closes its content, the receiver the stream it wrote to.
		Closeable stream = ft.getContent() != null ? ft.getContent() : ft.getOut();
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			if (eventId == FileTransferEvent.COMPLETED) {
				eventId = FileTransferEvent.FAILED;
				reason = ST_FAIL;
			}
		}
		// The listener is already removed, so this close does not come back through channelClosed.
		if (closeChannel) {
			c.close(reason, null);
		}
		sendEvent(new FileTransferEvent(ft, eventId, reason, ft.getTransferred()));
	}

	// *************************************************************************
	// Channel service listener
	// *************************************************************************
	/**
	 * A file offered by another user: waits for the user to accept or decline it.
	 */
	public void channelReceived(ChannelEvent event) {
		Channel c = event.getChannel();
		NdrInputStream in = new NdrInputStream(c.getCreateData());
		FileTransfer ft;
		try {
			// Java evaluates the arguments left to right, so the name is read before the size, in
			// the order sendFile writes them.
			ft = new FileTransfer(m_comp, c.getRemoteInfo(), in.readUTF(), in.readLong(), null);
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.fine("Rejecting an unreadable file offer from " + c.getRemoteInfo());
			}
			// An unreadable offer is closed at once and never reaches the listeners.
			c.close(ST_FAIL, null);
			return;
		}
		ft.setChannel(c);
		// Kept so that the user's accept or decline can find the channel.
		m_transfers.put(c, ft);
		c.addChannelListener(this);
		sendEvent(new FileTransferEvent(ft, FileTransferEvent.FILE_TRANSFER_RECEIVED, 0, 0));
	}

	// *************************************************************************
	// Channel listener
	// *************************************************************************
	/**
	 * The receiver accepted a file sent: its content starts.
	 */
	public void channelOpened(ChannelEvent event) {
		FileTransfer ft = (FileTransfer) m_transfers.get(event.getChannel());
		// Only the sender, which has content, starts sending when the channel opens.
		if (ft != null && ft.getContent() != null) {
			sendChunk(ft);
		}
	}

	public void channelOpenFailed(ChannelEvent event) {
		FileTransfer ft = (FileTransfer) m_transfers.get(event.getChannel());
		if (ft != null) {
			// The channel never opened, so it is not closed here.
			end(ft, event.getReason() == ST_DECLINED ? FileTransferEvent.DECLINED
				: FileTransferEvent.FAILED, event.getReason(), false);
		}
	}

	/**
	 * The receiver closes the channel with ST_OK once it has the end of the content; any other
	 * close fails the transfer.
	 */
	public void channelClosed(ChannelEvent event) {
		FileTransfer ft = (FileTransfer) m_transfers.get(event.getChannel());
		if (ft != null) {
			// On the receiver endSent is never set, so any close by the sender fails it; the
			// receiver completes only through MSG_END.
			boolean completed = ft.isEndSent() && event.getReason() == ST_OK;
			end(ft, completed ? FileTransferEvent.COMPLETED : FileTransferEvent.FAILED,
				completed ? ST_OK : event.getReason(), false);
		}
	}

	public void channelMsgReceived(ChannelEvent event) {
		FileTransfer ft = (FileTransfer) m_transfers.get(event.getChannel());
		if (ft == null) {
			return;
		}
		NdrInputStream in = new NdrInputStream(event.getData());
		try {
			switch (event.getMessageType()) {
			case MSG_DATA:
				// Receiver side: write, acknowledge and report progress.
				received(ft, in.readBytes());
				break;
			case MSG_DATA_RECEIVED:
				// Sender side: the receiver's count replaces ours before the next chunk goes.
				ft.setTransferred(in.readLong());
				sendEvent(new FileTransferEvent(ft, FileTransferEvent.PROGRESS, 0, ft.getTransferred()));
				sendChunk(ft);
				break;
			case MSG_END:
				// The receiver closes with ST_OK, which the sender's channelClosed counts as
				// completed.
				end(ft, FileTransferEvent.COMPLETED, ST_OK, true);
				break;
			}
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			// A message that cannot be read fails the transfer and closes its channel.
			end(ft, FileTransferEvent.FAILED, ST_FAIL, true);
		}
	}

	// *************************************************************************
	// events processing
	// *************************************************************************
	public void processSTEvent(STEvent event) {
		if (!(event instanceof FileTransferEvent)) {
			super.processSTEvent(event);
			return;
		}
		FileTransferEvent e = (FileTransferEvent) event;
		switch (e.getId()) {
		case FileTransferEvent.SEND_FILE:
			sendFile(e.getFileTransfer());
			// Consumed so that the base class does not handle it as well.
			e.setConsumed(true);
			break;
		case FileTransferEvent.ACCEPT:
			accept(e.getFileTransfer());
			e.setConsumed(true);
			break;
		case FileTransferEvent.DECLINE:
			decline(e.getFileTransfer());
			e.setConsumed(true);
			break;
		}
	}
}
