/*
 * Exercises group chat through invitations and places between two sessions. Each session gets an
 * InvitationManager and an Inviter, both reporting to that session's Recorder, and enter() creates
 * a place with fixed encryption and enters it at once. Recorder adds itself to the stage section,
 * to each user in the place and to its own member as these appear, so one queue gathers place,
 * section, member, message and invitation events. Events from different connections can
 * interleave, so expect() looks for an event among those already seen instead of by position.
 * Sessions and recorders are shared by all tests.
 */
package com.pelrara.sametime.places;

import static org.junit.Assert.fail;

import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.chat.invitation.Invitation;
import com.pelrara.sametime.chat.invitation.InvitationListener;
import com.pelrara.sametime.chat.invitation.InvitationManager;
import com.pelrara.sametime.chat.invitation.Inviter;
import com.pelrara.sametime.chat.invitation.InviterListener;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Group chats between users logged in to the server stand-in: invitations and places, used as
 * InvitationService and PlaceService use them.
 */
public class PlacesCompTest {

	@ClassRule
	public static final TestServer s_server = new TestServer();

	private static STSession s_anna, s_boris;

	private static Recorder s_annaRec, s_borisRec;

	/**
	 * The invitee for both invitation tests.
	 */
	private static final STUser BORIS = new STUser(new STId("boris", ""), "Boris Kim", "");

	@BeforeClass
	public static void setUp() throws Exception {
		s_annaRec = new Recorder();
		s_anna = login("anna", "anna-pw", s_annaRec);
		s_borisRec = new Recorder();
		s_boris = login("boris", "boris-pw", s_borisRec);
	}

	/**
	 * Both the manager's and the inviter's listener are set, so incoming invitations and the
	 * answers to sent ones reach the same Recorder.
	 */
	private static STSession login(String user, String password, Recorder rec) throws Exception {
		STSession session = s_server.login(user, password);
		InvitationManager invitationManager = new InvitationManager(session);
		invitationManager.setListener(rec);
		rec.m_inviter = invitationManager.createInviter();
		rec.m_inviter.setListener(rec);
		return session;
	}

	/**
	 * The tests pass 0 to create a place and 1 to join one; joining with 1 where nobody is fails.
	 * The listener is added before enter so the entered or enterFailed event is not missed.
	 */
	private static Place enter(STSession session, String name, String topic, short creationMode,
		Recorder rec) {
		Place place = ((PlacesService) session.getCompApi("com.pelrara.sametime.places.PlacesComp"))
			.createPlace(name, topic, EncLevel.ENC_LEVEL_RC2_40, 0, (short) 2);
		place.addPlaceListener(rec);
		place.enter("", creationMode, true);
		return place;
	}

	@Test
	public void invitedUserJoinsTalksTypesAndLeaves() throws Exception {
		Place place = enter(s_anna, "room-1", "Release plans", (short) 0, s_annaRec);
		s_annaRec.expect("entered room-1");
		// The creator also sees itself as a user who entered.
		s_annaRec.expect("usersEntered anna");

		// The invite carries the name of the place just created, so the invitee can enter that
		// same place.
		s_annaRec.m_inviter.invite(new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, "Release plans",
			EncLevel.ENC_LEVEL_RC2_40, place.getName(), "", ""), "Release plans", new STUser[] { BORIS }, true);
		s_borisRec.expect("invited room-1 Release plans Anna Berg");
		// The meeting info is read before accepting; the join below uses its name and display
		// name.
		MeetingInfo info = s_borisRec.m_invitation.getMeetingInfo();
		s_borisRec.m_invitation.accept();
		s_annaRec.expect("accepted boris");

		Place borisPlace = enter(s_boris, info.getName(), info.getDisplayName(), (short) 1, s_borisRec);
		s_borisRec.expect("entered room-1");
		// The joiner sees both the existing user and itself enter, while the creator sees only the
		// newcomer.
		s_borisRec.expect("usersEntered anna");
		s_borisRec.expect("usersEntered boris");
		s_annaRec.expect("usersEntered boris");

		// m_stage was set by sectionAdded when the stage section appeared.
		s_annaRec.m_stage.sendText("Hello Boris");
		s_borisRec.expect("text anna Hello Boris");

		borisPlace.getMyselfInPlace().changeAttribute(new STExtendedAttribute(8));
		// The creator sees the change through the UserInPlace listener that usersEntered added for
		// the joiner.
		s_annaRec.expect("attributeChanged boris 8");
		borisPlace.getMyselfInPlace().removeAttribute(8);
		s_annaRec.expect("attributeRemoved boris 8");

		// The leaver gets left; everyone still inside gets userLeft.
		borisPlace.leave(0);
		s_borisRec.expect("left");
		s_annaRec.expect("userLeft boris");
		place.leave(0);
		s_annaRec.expect("left");
	}

	@Test
	public void declinedAndUnreachableInviteesAreTold() throws Exception {
		s_annaRec.m_inviter.invite(new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, "Lunch",
			EncLevel.ENC_LEVEL_RC2_40, "room-2", "", ""), "Lunch", new STUser[] { BORIS,
				new STUser(new STId("maria", ""), "Maria Lind", "") }, true);
		// The invitee who is not logged in fails on their own, while the other invitee still
		// receives the invitation.
		s_annaRec.expect("failed maria");
		s_borisRec.expect("invited room-2 Lunch Anna Berg");
		s_borisRec.m_invitation.decline(0);
		// The decline reason is passed back unchanged.
		s_annaRec.expect("declined boris 0");
	}

	@Test
	public void joiningAPlaceNoOneIsInFails() throws Exception {
		enter(s_boris, "room-3", "Nobody here", (short) 1, s_borisRec);
		// Nobody is in this place, so joining with mode 1 fails.
		s_borisRec.expect("enterFailed");
	}

	private static class Recorder implements PlaceListener, SectionListener, UserInPlaceListener,
		MyMsgListener, InvitationListener, InviterListener {

		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

		// events come in the order of each connection, not across connections
		final List<String> m_seen = new ArrayList<String>();

		/**
		 * Set once in login, before any test runs.
		 */
		Inviter m_inviter;

		volatile Invitation m_invitation;

		volatile Section m_stage;

		/**
		 * First tries to remove one matching event from m_seen; failing that, it polls one more
		 * event, stores it and tries again. For example, awaiting A while B arrives first parks B,
		 * then takes A; a later expect(B) removes B without polling. Events never awaited stay in
		 * m_seen and can satisfy a later expect for the same string. After 10 seconds without an
		 * event it fails and lists what was seen.
		 */
		void expect(String event) throws InterruptedException {
			while (!m_seen.remove(event)) {
				String next = m_events.poll(10, TimeUnit.SECONDS);
				if (next == null) {
					fail("No " + event + ", only " + m_seen);
				}
				m_seen.add(next);
			}
		}

		public void entered(PlaceEvent event) {
			// Adding the message listener to its own member on entry is what lets stage text sent
			// to this user reach the queue.
			event.getPlace().getMyselfInPlace().addMyMsgListener(this);
			m_events.add("entered " + event.getPlace().getName());
		}

		public void enterFailed(PlaceEvent event) {
			m_events.add("enterFailed");
		}

		public void left(PlaceEvent event) {
			m_events.add("left");
		}

		public void sectionAdded(PlaceEvent event) {
			// Only the stage section is kept and listened to; other sections are ignored.
			if (event.getSection().isStage()) {
				m_stage = event.getSection();
				m_stage.addSectionListener(this);
			}
		}

		public void usersEntered(SectionEvent event) {
			for (UserInPlace user : event.getUsers()) {
				// The listener goes on each user as they enter, which is how attribute changes by
				// others are heard.
				user.addUserInPlaceListener(this);
				m_events.add("usersEntered " + user.getId().getId());
			}
		}

		public void userLeft(SectionEvent event) {
			m_events.add("userLeft " + event.getUser().getId().getId());
		}

		public void attributeChanged(PlaceMemberEvent event) {
			m_events.add("attributeChanged " + ((UserInPlace) event.getPlaceMember()).getId().getId()
				+ " " + event.getAttributeKey());
		}

		public void attributeRemoved(PlaceMemberEvent event) {
			m_events.add("attributeRemoved " + ((UserInPlace) event.getPlaceMember()).getId().getId()
				+ " " + event.getAttributeKey());
		}

		public void textReceived(MyselfEvent event) {
			m_events.add("text " + ((UserInPlace) event.getSender()).getId().getId() + " "
				+ event.getText());
		}

		public void invitedToMeeting(Invitation invitation) {
			// Stored before the event is queued, so the test finds it set once it reads the
			// invited string.
			m_invitation = invitation;
			m_events.add("invited " + invitation.getMeetingInfo().getPlaceName() + " "
				+ invitation.getMeetingInfo().getDisplayName() + " " + invitation.getInviter().getName());
		}

		public void invitationAccepted(Inviter inviter, STUser user, int reason) {
			m_events.add("accepted " + user.getId().getId());
		}

		public void invitationDeclined(Inviter inviter, STUser user, int reason) {
			m_events.add("declined " + user.getId().getId() + " " + reason);
		}

		public void invitationFailed(Inviter inviter, STUser user, int reason) {
			m_events.add("failed " + user.getId().getId());
		}

		/**
		 * The callbacks from here on are not awaited by any test and record nothing.
		 */
		public void sectionRemoved(PlaceEvent event) {
		}

		public void addAllowedUsersFailed(PlaceEvent event) {
		}

		public void removeAllowedUsersFailed(PlaceEvent event) {
		}

		public void invite15UserFailed(PlaceEvent event) {
		}

		public void activityAdded(PlaceEvent event) {
		}

		public void activityRemoved(PlaceEvent event) {
		}

		public void addActivityFailed(PlaceEvent event) {
		}

		public void addAllowedUsersFailed(SectionEvent event) {
		}

		public void removeAllowedUsersFailed(SectionEvent event) {
		}

		public void changeAttributeFailed(PlaceMemberEvent event) {
		}

		public void removeAttributeFailed(PlaceMemberEvent event) {
		}

		public void queryAttrContentFailed(PlaceMemberEvent event) {
		}

		public void sendFailed(PlaceMemberEvent event) {
		}

		public void dataReceived(MyselfEvent event) {
		}
	}
}
