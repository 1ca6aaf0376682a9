/*
 * Exercises IMs between two sessions that each register IM type 1 and attach a Recorder as their
 * IM service listener. Tests create IMs from the first session through createIm, which also adds
 * that session's Recorder as the IM's listener. The receiving Recorder adopts each incoming Im and
 * listens on it, so text, data and close events from both ends reach the two queues. Sessions and
 * recorders are shared by both tests, so each test reads every event it causes.
 */
package com.pelrara.sametime.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * IMs between two users logged in to the server stand-in, used as IMSTService uses them.
 */
public class ImCompTest {

	@ClassRule
	public static final TestServer s_server = new TestServer();

	private static STSession s_anna, s_boris;

	private static Recorder s_annaRec, s_borisRec;

	@BeforeClass
	public static void setUp() throws Exception {
		s_annaRec = new Recorder();
		s_anna = login("anna", "anna-pw", s_annaRec);
		s_borisRec = new Recorder();
		s_boris = login("boris", "boris-pw", s_borisRec);
	}

	private static STSession login(String user, String password, Recorder rec) throws Exception {
		STSession session = s_server.login(user, password);
		InstantMessagingService ims = (InstantMessagingService) session.getCompApi("com.pelrara.sametime.im.ImComp");
		// Only type 1 is registered, which is what makes the type 2 open in imsThatCannotOpenFail
		// fail.
		ims.registerImType(1);
		ims.addImServiceListener(rec);
		return session;
	}

	/**
	 * The listener is added before the caller opens or sends, so opened, failure and text events
	 * are not missed.
	 */
	private static Im createIm(STSession session, String partner, int imType, Recorder rec) {
		Im im = ((InstantMessagingService) session.getCompApi("com.pelrara.sametime.im.ImComp"))
			.createIm(new STUser(new STId(partner, ""), partner, ""), EncLevel.ENC_LEVEL_ALL, imType);
		im.addImListener(rec);
		return im;
	}

	@Test
	public void textDataAndCloseReachThePartner() throws Exception {
		Im im = createIm(s_anna, "boris", 1, s_annaRec);
		im.open();
		assertEquals("opened", s_annaRec.next());
		im.sendText(true, "Hello Boris");
		// The receiver first gets the new IM and then its first text, in that order.
		assertEquals("received anna", s_borisRec.next());
		assertEquals("text Hello Boris", s_borisRec.next());

		// The reply goes through the Im the receiver's Recorder captured in imReceived.
		s_borisRec.m_im.sendText(true, "Hi Anna");
		assertEquals("text Hi Anna", s_annaRec.next());

		// typing started, as IMSTService sends it
		im.sendData(true, 1, 0, null);
		// Recorder prints type and subtype as type/subtype; the null payload is not part of the
		// event string.
		assertEquals("data 1/0", s_borisRec.next());

		// One close(0) produces a closed event on both ends, after which the receiver's Im reports
		// itself not open.
		im.close(0);
		assertEquals("closed", s_annaRec.next());
		assertEquals("closed", s_borisRec.next());
		assertTrue(!s_borisRec.m_im.isOpen());
	}

	@Test
	public void imsThatCannotOpenFail() throws Exception {
		// maria is in the directory but not logged in
		Im im = createIm(s_anna, "maria", 1, s_annaRec);
		// Sending before open to a partner who is not logged in fails, and the failure hands back
		// the same text.
		im.sendText(true, "queued");
		assertEquals("sendTextFailed queued", s_annaRec.next());
		im.open();
		assertEquals("openFailed 80000006", s_annaRec.next());

		// boris registered only type 1
		createIm(s_anna, "boris", 2, s_annaRec).open();
		// This failure carries a different reason code from the logged-out partner.
		assertEquals("openFailed 80000001", s_annaRec.next());
	}

	private static class Recorder implements ImServiceListener, ImListener2 {

		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

		volatile Im m_im;

		String next() throws InterruptedException {
			return m_events.poll(10, TimeUnit.SECONDS);
		}

		public void imReceived(ImEvent event) {
			// The Recorder attaches itself to the incoming Im so later events on it land in the
			// same queue; m_im is set before the event is queued, so the test finds it set once it
			// reads the received string.
			m_im = event.getIm();
			m_im.addImListener(this);
			m_events.add("received " + m_im.getPartner().getId().getId());
		}

		public void imOpened(ImEvent event) {
			m_events.add("opened");
		}

		public void openImFailed(ImEvent event) {
			// The reason is printed in hex.
			m_events.add("openFailed " + Integer.toHexString(event.getReason()));
		}

		public void imClosed(ImEvent event) {
			m_events.add("closed");
		}

		public void textReceived(ImEvent event) {
			m_events.add("text " + event.getText());
		}

		public void dataReceived(ImEvent event) {
			m_events.add("data " + event.getDataType() + "/" + event.getDataSubType());
		}

		public void sendTextFailed(ImEvent event) {
			m_events.add("sendTextFailed " + event.getText());
		}

		public void sendDataFailed(ImEvent event) {
			m_events.add("sendDataFailed");
		}
	}
}
