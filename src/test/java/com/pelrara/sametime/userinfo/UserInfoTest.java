/*
 * Checks user details and location lookups against the server's directory. The class is both the
 * user-info and the location listener; the one instance made in login forwards every callback into
 * a static queue, and tests cast the polled event to the type they expect. Login loads the user
 * info component by name, adds the listeners, logs in, then repeats a query until its reason is no
 * longer 0x80000001. Each attempt's event is polled, so the queue is empty when the tests start.
 */
package com.pelrara.sametime.userinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.location.Location;
import com.pelrara.sametime.location.LocationEvent;
import com.pelrara.sametime.location.LocationService;
import com.pelrara.sametime.location.LocationServiceListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * A person's details and location, asked for as the app's LocationAdapter and STService do,
 * against the server stand-in and its directory.
 */
public class UserInfoTest implements UserInfoListener, LocationServiceListener {

	/**
	 * The fields asked for in each query; the photo comes back as an image field, the rest as
	 * text.
	 */
	private static final String[] FIELDS = { "Name", "MailAddress", "Title", "Company", "Address",
		"Telephone", "Photo", "ImagePath" };

	@ClassRule
	public static final TestServer s_server = new TestServer();

	private static STSession s_session;

	private static UserInfoService s_userInfo;

	private static LocationService s_location;

	/**
	 * Static because callbacks reach the instance made in login, not the instance JUnit makes for
	 * each test.
	 */
	private static final BlockingQueue<STEvent> s_events = new LinkedBlockingQueue<STEvent>();

	@BeforeClass
	public static void login() throws Exception {
		s_session = s_server.session("com.pelrara.sametime.userinfo.UserInfoComp");
		UserInfoTest listener = new UserInfoTest();
		s_location = (LocationService) s_session.getCompApi("com.pelrara.sametime.location.LocationComp");
		s_location.addLocationServiceListener(listener);
		s_userInfo = (UserInfoService) s_session.getCompApi("com.pelrara.sametime.userinfo.UserInfoComp");
		s_userInfo.addUserInfoListener(listener);
		s_server.login(s_session, "anna", "anna-pw");
		// the user info channel opens after the login; until then a query fails at once
		UserInfoEvent event;
		// Waits 50 ms before each attempt, and each attempt consumes its own event, so the loop
		// leaves nothing queued.
		do {
			Thread.sleep(50);
			event = query("boris");
		} while (event.getReason() == 0x80000001);
	}

	private static UserInfoEvent query(String id) throws Exception {
		// Only the id is given; the other two STUser arguments are null.
		s_userInfo.queryUser(new STUser(new STId(id, ""), null, null), FIELDS);
		// Assumes the next queued event is a user-info event; a pending location event here would
		// throw ClassCastException.
		return (UserInfoEvent) s_events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void queryGivesTheDirectoryDetailsAndPhoto() throws Exception {
		UserInfoEvent event = query("boris");
		assertEquals(UserInfoEvent.QUERIED, event.getId());
		assertEquals("boris", event.getUserId().getId().getId());
		String text = "";
		byte[] photo = null;
		for (UserInfoField field : event.getQueryResult()) {
			// Image fields are found by type; all other fields are joined as name=content; in
			// result order.
			if (field instanceof UserInfoImageField) {
				photo = ((UserInfoImageField) field).getContentAsByteArray();
			} else {
				text += field.getName() + "=" + field.getContent() + ";";
			}
		}
		assertEquals("Name=Boris Kim;MailAddress=boris.kim@example.org;Title=Team Lead;"
			+ "Company=Gomel Soft;Address=Minsk;Telephone=+375 232 555 102;", text);
		// The path is relative to the working directory the tests run in.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/boris.png")), photo);
	}

	@Test
	public void unknownUserFails() throws Exception {
		UserInfoEvent event = query("nobody");
		assertEquals(UserInfoEvent.QUERY_FAILED, event.getId());
		// The reason is compared as a signed int.
		assertEquals(-2147483643, event.getReason());
	}

	@Test
	public void watchedUserGivesTheDirectoryLocation() throws Exception {
		// Adding a watched user produces a location-changed event built from the directory.
		s_location.addWatchedUser(new STUser(new STId("boris", ""), null, null));
		LocationEvent event = (LocationEvent) s_events.poll(10, TimeUnit.SECONDS);
		assertEquals(LocationEvent.LOCATION_CHANGED, event.getId());
		assertEquals("boris", event.getSTUser().getId().getId());
		Location location = event.getLocation();
		assertEquals("Minsk +375 232 555 102", location.getCity() + " " + location.getPhoneNumber());
	}

	public void userInfoQueried(UserInfoEvent event) {
		s_events.add(event);
	}

	public void userInfoQueryFailed(UserInfoEvent event) {
		s_events.add(event);
	}

	public void locationChanged(LocationEvent event) {
		s_events.add(event);
	}

	public void locationRemoved(LocationEvent event) {
		s_events.add(event);
	}

	/**
	 * Own-location and availability callbacks are not checked and record nothing.
	 */
	public void myLocationChanged(LocationEvent event) {
	}

	public void myLocationChangeFailed(LocationEvent event) {
	}

	public void myLocationRemoved(LocationEvent event) {
	}

	public void myLocationRemovedFailed(LocationEvent event) {
	}

	public void serviceAvailable(LocationEvent event) {
	}

	public void serviceUnavailable(LocationEvent event) {
	}
}
