/*
 * Turns the requests of the API half into channel operations and channel callbacks into reports
 * for it. Requests come in through processSTEvent with the four positive ids. The channel
 * callbacks are turned into ImEvents with report ids and passed to sendEvent. Two tables keyed by
 * channel hold the state. An IM this user opens goes into m_ims at once and reports IM_OPENED when
 * its channel opens. An accepted incoming IM waits in m_receivedIms until its channel opens, then
 * moves to m_ims and reports IM_RECEIVED. An IM whose channel field is set is open or opening; the
 * field is cleared whenever the IM closes or fails to open.
 */
package com.pelrara.sametime.im;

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
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation half of the IM component. Each IM is a channel of the IM service to the
 * partner, which the server carries between the two users. The channel is created with the IM
 * type (int); a text message is the text (UTF), a data message the data type (int), the data
 * subtype (int) and the data (bytes).
 */
class ImImpl extends STCompImpl implements ChannelListener, ChannelServiceListener {

	/**
	 * Message type on the IM channel; channelMsgReceived switches on it, so both users must use
	 * the same values.
	 */
	static final short MSG_TEXT = 1;

	static final short MSG_DATA = 2;

	// Reason given when an IM is not open to send on, and to the partner when an IM of a type
	// not registered is rejected
	static final int ST_FAIL = 0x80000001;

	private final ImComp m_comp;

	private ChannelService m_channelService;

	// IMs asked for or open, by channel
	private final Hashtable m_ims = new Hashtable();

	// IMs received from a partner and accepted, by channel, until their channel opens
	private final Hashtable m_receivedIms = new Hashtable();

	/**
	 * Registered IM types as boxed Integers, without duplicates; channelReceived accepts an
	 * incoming channel only if its type is here.
	 */
	private final Vector m_imTypes = new Vector();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.im");

	/**
	 * The channel service may not be loaded yet; then the field stays null and componentLoaded
	 * picks it up later.
	 */
	ImImpl(STSession session, ImComp comp) throws DuplicateObjectException {
		super("com.pelrara.sametime.im.ImComp", session);
		m_comp = comp;
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		if (m_channelService != null) {
			// Listening on the OM service type is what routes channels from other users to
			// channelReceived.
			m_channelService.addChannelServiceListener(SvcTypes.ST_SVC_TYPE_OM, this);
		}
	}

	public void start() {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "start", this + ": Start Called.");
		}
		// By start the channel service must have been found, either in the constructor or in
		// componentLoaded.
		Debug.stAssert(m_channelService != null);
	}

	public void componentLoaded(STCompApi api) {
		// The null check takes only the first ChannelService, so this listener is never added
		// twice.
		if (m_channelService == null && api instanceof ChannelService) {
			m_channelService = (ChannelService) api;
			m_channelService.addChannelServiceListener(SvcTypes.ST_SVC_TYPE_OM, this);
		}
	}

	void registerImType(int imType) {
		// Boxed values compare by equals, so registering type 1 twice leaves one element.
		if (!m_imTypes.contains(Integer.valueOf(imType))) {
			m_imTypes.addElement(Integer.valueOf(imType));
		}
	}

	private void openIm(Im im) {
		// already open or opening
		if (im.getChannel() != null) {
			return;
		}
		// The create data is the IM type alone, which channelReceived reads back on the partner's
		// side.
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(im.getImType());
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			// The IM is left without a channel, so a later open tries again.
			return;
		}
		Channel c = m_channelService.createChannel(SvcTypes.ST_SVC_TYPE_OM, SvcTypes.ST_PROT_TYPE_OM,
			SvcTypes.ST_PROT_VERSION_OM, im.getEncLevel(), out.toByteArray(), im.getPartner().getId());
		// The listener is added and the IM recorded before open, so channelOpened or
		// channelOpenFailed finds the IM in m_ims.
		c.addChannelListener(this);
		im.setChannel(c);
		m_ims.put(c, im);
		c.open();
	}

	private void closeIm(Im im, int reason) {
		Channel c = im.getChannel();
		if (c == null) {
			return;
		}
		// Clearing the IM's channel first lets a later open create a new one; removing it from
		// both tables also covers an accepted IM whose channel has not opened yet.
		im.setChannel(null);
		m_ims.remove(c);
		m_receivedIms.remove(c);
		// the channel's own close is not waited for: the IM is closed here
		c.removeChannelListener(this);
		c.close(reason, null);
		sendEvent(new ImEvent(im, ImEvent.IM_CLOSED, reason));
	}

	private void sendText(Im im, boolean encrypted, String text) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeUTF(text);
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			// A null stream marks the failure, so the check below reports SEND_TEXT_FAILED with
			// ST_FAIL and the original text.
			out = null;
		}
		// The short-circuit calls sendMsg only when the text was encoded.
		if (out == null || !sendMsg(im, MSG_TEXT, out.toByteArray(), encrypted)) {
			sendEvent(new ImEvent(im, ImEvent.SEND_TEXT_FAILED, ST_FAIL, encrypted, text));
		}
	}

	private void sendData(Im im, boolean encrypted, int dataType, int dataSubType, byte[] data) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(dataType);
			out.writeInt(dataSubType);
			out.writeBytes(data);
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			out = null;
		}
		// Same failure path as sendText, carrying back the type, subtype and data that were not
		// sent.
		if (out == null || !sendMsg(im, MSG_DATA, out.toByteArray(), encrypted)) {
			sendEvent(new ImEvent(im, ImEvent.SEND_DATA_FAILED, ST_FAIL, encrypted, dataType,
				dataSubType, data));
		}
	}

	/**
	 * @return false when the IM is not open
	 */
	private boolean sendMsg(Im im, short msgType, byte[] data, boolean encrypted) {
		Channel c = im.getChannel();
		// Both an IM never opened or already closed (no channel) and one still opening (channel
		// not open) count as not open.
		if (c == null || !c.isOpen()) {
			return false;
		}
		c.sendMsg(msgType, data, encrypted);
		return true;
	}

	// *************************************************************************
	// Channel service listener
	// *************************************************************************
	/**
	 * An IM channel from another user: accepted when its IM type is registered, else rejected.
	 */
	public void channelReceived(ChannelEvent event) {
		Channel c = event.getChannel();
		int imType;
		try {
			imType = new NdrInputStream(c.getCreateData()).readInt();
		} catch (IOException ioe) {
			// Unreadable create data gives -1, which is accepted only if that type was registered.
			imType = -1;
		}
		if (!m_imTypes.contains(Integer.valueOf(imType))) {
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.fine("Rejecting an IM of the unregistered type " + imType + " from "
					+ c.getRemoteInfo());
			}
			// No Im is created for a rejected channel; the partner sees ST_FAIL as the reason.
			c.close(ST_FAIL, null);
			return;
		}
		Im im = new Im(m_comp, c.getRemoteInfo(), c.getEncLevel(), imType);
		// Setting the channel now makes an open() on this Im do nothing, since openIm sees a
		// channel.
		im.setChannel(c);
		m_receivedIms.put(c, im);
		// The listener is added before accepting, so the coming channelOpened reaches this object.
		c.addChannelListener(this);
		c.accept(EncLevel.ENC_LEVEL_ALL, null);
	}

	// *************************************************************************
	// Channel listener
	// *************************************************************************
	public void channelOpened(ChannelEvent event) {
		Channel c = event.getChannel();
		// The received table is checked first, so an incoming channel reports IM_RECEIVED, which
		// ImComp also passes to its service listeners, and never IM_OPENED.
		Im im = (Im) m_receivedIms.remove(c);
		if (im != null) {
			m_ims.put(c, im);
			sendEvent(new ImEvent(im, ImEvent.IM_RECEIVED, 0));
		} else if ((im = (Im) m_ims.get(c)) != null) {
			sendEvent(new ImEvent(im, ImEvent.IM_OPENED, 0));
		}
	}

	public void channelOpenFailed(ChannelEvent event) {
		Channel c = event.getChannel();
		m_receivedIms.remove(c);
		// Only IMs in m_ims are reported; an accepted incoming IM that fails to open is dropped
		// without an event.
		Im im = (Im) m_ims.remove(c);
		if (im != null) {
			im.setChannel(null);
			sendEvent(new ImEvent(im, ImEvent.OPEN_IM_FAILED, event.getReason()));
		}
	}

	public void channelClosed(ChannelEvent event) {
		Channel c = event.getChannel();
		m_receivedIms.remove(c);
		// An IM closed through closeIm is already gone from m_ims, so no event follows here for
		// it.
		Im im = (Im) m_ims.remove(c);
		if (im != null) {
			im.setChannel(null);
			sendEvent(new ImEvent(im, ImEvent.IM_CLOSED, event.getReason()));
		}
	}

	public void channelMsgReceived(ChannelEvent event) {
		Im im = (Im) m_ims.get(event.getChannel());
		// Messages on channels not in m_ims, such as an accepted one not yet open, are ignored.
		if (im == null) {
			return;
		}
		NdrInputStream in = new NdrInputStream(event.getData());
		try {
			// Message types other than the two known ones produce no event.
			switch (event.getMessageType()) {
			case MSG_TEXT:
				sendEvent(new ImEvent(im, ImEvent.TEXT_RECEIVED, 0, event.isEncrypted(), in.readUTF()));
				break;
			case MSG_DATA:
				// the fields are read in the order they are written
				int dataType = in.readInt();
				int dataSubType = in.readInt();
				sendEvent(new ImEvent(im, ImEvent.DATA_RECEIVED, 0, event.isEncrypted(), dataType,
					dataSubType, in.readBytes()));
				break;
			}
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
		}
	}

	// *************************************************************************
	// events processing
	// *************************************************************************
	public void processSTEvent(STEvent event) {
		if (!(event instanceof ImEvent)) {
			super.processSTEvent(event);
			return;
		}
		ImEvent e = (ImEvent) event;
		// Ids other than the four requests, including the reports, leave the event unconsumed.
		switch (e.getId()) {
		case ImEvent.OPEN_IM:
			openIm(e.getIm());
			e.setConsumed(true);
			break;
		case ImEvent.CLOSE_IM:
			closeIm(e.getIm(), e.getReason());
			e.setConsumed(true);
			break;
		case ImEvent.SEND_TEXT:
			sendText(e.getIm(), e.isEncrypted(), e.getText());
			e.setConsumed(true);
			break;
		case ImEvent.SEND_DATA:
			sendData(e.getIm(), e.isEncrypted(), e.getDataType(), e.getDataSubType(), e.getData());
			e.setConsumed(true);
			break;
		}
	}
}
