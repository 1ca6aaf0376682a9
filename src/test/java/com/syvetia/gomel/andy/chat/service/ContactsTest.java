package com.syvetia.gomel.andy.chat.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import communityserver.CommunityServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static CommunityServer s_server;

	private AppHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		s_server = new CommunityServer(0, "stubs/directory.txt");
		s_server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_server.stop();
	}

	@Before
	public void launch() {
		host = new AppHost();
	}

	@After
	public void close() {
		host.close();
	}

	private static int count(Activity a, String group) {
		Cursor c = a.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, "name=?", new String[] { group }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void explore() throws Exception {
		final Activity main = host.login(s_server.getPort(), "anna", "anna-pw");
		host.waitUntil("saved list", 20, () -> PreferencesUtil.getBuddyListLastUpdated(main) != null);
		LocalBroadcastManager.getInstance(main).sendBroadcast(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		host.waitUntil("group", 20, () -> count(main, "Friends") == 1);
		Cursor c = main.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, "name=?", new String[] { "Friends" }, null);
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		LocalBroadcastManager.getInstance(main).sendBroadcast(ContactHelper.createNewContactIntent(main,
				new STUser(new STId("boris", ""), "Boris Kim", ""), id, main.getClass(), "saveCompleted"));
		final ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts);
		host.waitUntil("contact", 20, () -> list.getExpandableListAdapter().getGroupCount() == 1
				&& list.getExpandableListAdapter().getChildrenCount(0) == 1);
		System.out.println("EXPLORE ok");
	}
}
