package com.syvetia.gomel.andy.chat;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.chat.invitation.InvitationListener;
import com.pelrara.sametime.chat.invitation.InvitationManager;
import com.pelrara.sametime.chat.invitation.Inviter;
import com.pelrara.sametime.chat.invitation.InviterListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.filetransfer.FileTransferService;
import com.pelrara.sametime.filetransfer.FileTransferServiceListener;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener2;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.places.MyMsgListener;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.SectionListener;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.places.UserInPlaceListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The other user of a test, logged in through the toolkit: every IM, file transfer, invitation and
 * place callback it gets is recorded by the listener method's name, and the IMs, places, sections
 * and members it is told of are listened to in turn.
 */
public class Peer implements InvocationHandler {

	public final STSession session;

	public final Inviter inviter;

	/**
	 * The stage of the place last entered, once it is added.
	 */
	public volatile Section stage;

	/**
	 * Makes a second logout, as from a finally after an explicit one, do nothing.
	 */
	private boolean m_loggedIn = true;

	/**
	 * One proxy serves every listener interface; each call lands in invoke.
	 */
	public final Object listener = Proxy.newProxyInstance(Peer.class.getClassLoader(), new Class<?>[] {
		ImServiceListener.class, ImListener2.class, FileTransferServiceListener.class, InvitationListener.class,
		InviterListener.class, PlaceListener.class, SectionListener.class, UserInPlaceListener.class,
		MyMsgListener.class }, this);

	/**
	 * Callbacks come on toolkit threads, hence a concurrent queue; only poll moves them into
	 * m_seen.
	 */
	private final Queue<Object[]> m_events = new ConcurrentLinkedQueue<Object[]>();

	/**
	 * Drained but not yet taken; touched only by poll.
	 */
	private final List<Object[]> m_seen = new ArrayList<Object[]>();

	public Peer(int port, String user) throws Exception {
		this(port, user, user + "-pw");
	}

	public Peer(int port, String user, String password) throws Exception {
		session = TestServer.loggedIn(port, user, password);
		// The same IM type that openIm creates its IMs with.
		ims().registerImType(1);
		ims().addImServiceListener((ImServiceListener) listener);
		files().addFileTransferServiceListener((FileTransferServiceListener) listener);
		InvitationManager invitations = new InvitationManager(session);
		invitations.setListener((InvitationListener) listener);
		inviter = invitations.createInviter();
		inviter.setListener((InviterListener) listener);
	}

	public InstantMessagingService ims() {
		return (InstantMessagingService) session.getCompApi("com.pelrara.sametime.im.ImComp");
	}

	public FileTransferService files() {
		return (FileTransferService) session.getCompApi("com.pelrara.sametime.filetransfer.FileTransferComp");
	}

	public PlacesService places() {
		return (PlacesService) session.getCompApi("com.pelrara.sametime.places.PlacesComp");
	}

	public CommunityService community() {
		return TestServer.community(session);
	}

	/**
	 * Returns the event of the first callback of that name not yet taken, in whatever order it
	 * came among the others (its arguments for a callback that takes several), or null.
	 */
	public Object poll(String callback) {
		// Drains all queued so far, so events of other names wait in m_seen for later polls.
		for (Object[] next; (next = m_events.poll()) != null; ) {
			m_seen.add(next);
		}
		for (Object[] seen : m_seen) {
			if (seen[0].equals(callback)) {
				// Returns right after the remove, so the loop never goes on over the changed list.
				m_seen.remove(seen);
				// One argument gives the event; several give the whole record, e.g. {name, a, b}.
				return seen.length == 2 ? seen[1] : seen;
			}
		}
		return null;
	}

	/**
	 * Waits for the callback of that name, as poll takes it, without running the app.
	 */
	public Object expect(String callback) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (Object event; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if ((event = poll(callback)) != null) {
				return event;
			}
		}
		throw new AssertionError("No " + callback);
	}

	/**
	 * Opens an IM with the user, as the app opens them, and waits until it is open.
	 */
	public Im openIm(String userId) throws InterruptedException {
		Im im = ims().createIm(new STUser(new STId(userId, ""), userId, ""), EncLevel.ENC_LEVEL_ALL, 1);
		// Listened to before open, so imOpened is not missed.
		im.addImListener((ImListener2) listener);
		im.open();
		expect("imOpened");
		return im;
	}

	/**
	 * Enters the place, creating it (mode 0) or joining it (mode 1), as the app enters them.
	 */
	public Place enter(String name, String topic, short creationMode) {
		Place place = places().createPlace(name, topic, EncLevel.ENC_LEVEL_RC2_40, 0, (short) 2);
		// Listened to before enter, so entered and sectionAdded are recorded.
		place.addPlaceListener((PlaceListener) listener);
		place.enter("", creationMode, true);
		return place;
	}

	public void logout() {
		if (!m_loggedIn) {
			return;
		}
		m_loggedIn = false;
		community().logout();
		session.stop();
		session.unloadSession();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		// Object methods reach the proxy too; they are answered by identity and not recorded.
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? (Object) (proxy == args[0])
				: method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Peer listener";
		}
		Object event = args[0];
		// IMs, places, sections and members the peer did not create get the same listener, so
		// their callbacks are recorded too.
		if (event instanceof ImEvent && method.getName().equals("imReceived")) {
			((ImEvent) event).getIm().addImListener((ImListener2) listener);
		} else if (event instanceof PlaceEvent && method.getName().equals("entered")) {
			((PlaceEvent) event).getPlace().getMyselfInPlace().addMyMsgListener((MyMsgListener) listener);
		} else if (event instanceof PlaceEvent && method.getName().equals("sectionAdded")) {
			((PlaceEvent) event).getSection().addSectionListener((SectionListener) listener);
			// Set on a toolkit thread and read by the test, hence volatile.
			if (((PlaceEvent) event).getSection().isStage()) {
				stage = ((PlaceEvent) event).getSection();
			}
		} else if (event instanceof SectionEvent && method.getName().equals("usersEntered")) {
			for (UserInPlace user : ((SectionEvent) event).getUsers()) {
				user.addUserInPlaceListener((UserInPlaceListener) listener);
			}
		}
		// Record: name at 0, then the callback's arguments, e.g. {"imReceived", event}.
		Object[] call = new Object[args.length + 1];
		call[0] = method.getName();
		System.arraycopy(args, 0, call, 1, args.length);
		m_events.add(call);
		return null;
	}
}
