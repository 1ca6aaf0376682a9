/*
 * Exercises the file-transfer component end to end: two sessions log in through the class-wide
 * TestServer, each with a Recorder attached to its file transfer service, and every send goes out
 * from the first session. Recorder turns each callback into a short string on a blocking queue, so
 * a test reads events in arrival order and compares them with assertEquals. The last offer a
 * Recorder received is kept so the test can accept or decline it. Both tests share the sessions
 * and recorders, so each test has to read every event it causes or the next test would read
 * leftovers.
 */
package com.pelrara.sametime.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Files sent between two users logged in to the server stand-in, as STFileTransferService sends,
 * accepts and declines them.
 */
public class FileTransferCompTest {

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

	/**
	 * The listener is added only after the login returns, so any event from before that point is
	 * not recorded.
	 */
	private static STSession login(String user, String password, Recorder rec) throws Exception {
		STSession session = s_server.login(user, password);
		service(session).addFileTransferServiceListener(rec);
		return session;
	}

	/**
	 * The component is looked up by name; the cast throws ClassCastException if what is registered
	 * under that name is not a FileTransferService.
	 */
	private static FileTransferService service(STSession session) {
		return (FileTransferService) session.getCompApi("com.pelrara.sametime.filetransfer.FileTransferComp");
	}

	/**
	 * The receiver is built from its id alone, with the id repeated as the second argument; the
	 * declared size is the array length, so it matches what the stream yields.
	 */
	private static void send(String receiver, String fileName, byte[] content) {
		service(s_anna).sendFile(new STUser(new STId(receiver, ""), receiver, ""), fileName,
			content.length, new ByteArrayInputStream(content));
	}

	@Test
	public void anAcceptedFileReachesTheReceiver() throws Exception {
		// more than one chunk
		byte[] content = new byte[40000];
		// Seed 1 makes the random content the same on every run.
		new Random(1).nextBytes(content);
		send("boris", "notes.bin", content);
		assertEquals("received anna notes.bin 40000", s_borisRec.next());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s_borisRec.m_offer.accept(out);

		// Progress comes after 32768 bytes and again at 40000 (32768 + 7232), then completion with
		// the total; the sender sees the same three events.
		assertEquals("progress 32768", s_borisRec.next());
		assertEquals("progress 40000", s_borisRec.next());
		assertEquals("completed 40000", s_borisRec.next());
		// Compared only after the completed event, by which point every byte has been written to
		// out.
		assertArrayEquals(content, out.toByteArray());
		assertEquals("progress 32768", s_annaRec.next());
		assertEquals("progress 40000", s_annaRec.next());
		assertEquals("completed 40000", s_annaRec.next());
	}

	@Test
	public void declinedAndUndeliverableFilesFail() throws Exception {
		send("boris", "a.txt", new byte[] { 1, 2, 3 });
		assertEquals("received anna a.txt 3", s_borisRec.next());
		s_borisRec.m_offer.decline();
		assertEquals("declined", s_annaRec.next());

		// maria is in the directory but not logged in
		send("maria", "a.txt", new byte[] { 1, 2, 3 });
		// The reason code is printed in hex by Recorder.
		assertEquals("failed 80000006", s_annaRec.next());
	}

	private static class Recorder implements FileTransferServiceListener {

		/**
		 * Callbacks arrive on other threads; the blocking queue hands them to the test thread in
		 * order.
		 */
		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

		/**
		 * Volatile because a callback thread writes it and the test thread reads it.
		 */
		volatile FileTransfer m_offer;

		/**
		 * Returns null after 10 seconds, so a missing event fails the assertEquals instead of
		 * hanging the test.
		 */
		String next() throws InterruptedException {
			return m_events.poll(10, TimeUnit.SECONDS);
		}

		public void fileTransferReceived(FileTransferEvent event) {
			// The offer is stored before its event is queued, so once the test reads the received
			// string, m_offer is already set.
			m_offer = event.getFileTransfer();
			m_events.add("received " + m_offer.getPartner().getId().getId() + " "
				+ m_offer.getFileName() + " " + m_offer.getFileSize());
		}

		public void fileTransferProgress(FileTransferEvent event) {
			m_events.add("progress " + event.getBytesTransferred());
		}

		public void fileTransferCompleted(FileTransferEvent event) {
			m_events.add("completed " + event.getBytesTransferred());
		}

		public void fileTransferDeclined(FileTransferEvent event) {
			m_events.add("declined");
		}

		public void fileTransferFailed(FileTransferEvent event) {
			m_events.add("failed " + Integer.toHexString(event.getReason()));
		}
	}
}
