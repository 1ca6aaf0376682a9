/*
 * Exercises the app's content provider through the application's ContentResolver: chats and
 * messages are inserted with AndyContract columns and read back through the contract's URIs. The
 * tests cover reading a chat by its id, reading messages through a directory URI built with a
 * number, reading one message by the URI its insert returned, opening a database file set to
 * version 6, and refusing an unknown path.
 */
package com.syvetia.gomel.andy.chat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndyProviderTest {

	@Test
	public void storesChatMessagesAndReadsThemBackInOrder() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues chat = new ContentValues();
		chat.put(AndyContract.Chats.CHAT_ID, "chat1");
		chat.put(AndyContract.Chats.CHAT_NAME, "Bob");
		// The insert returns the chat's item URI, built from its chat id rather than from a row
		// number.
		assertEquals(AndyContract.Chats.buildChatUri("chat1"), resolver.insert(AndyContract.Chats.CONTENT_URI, chat));
		for (String text : new String[] { "one", "two", "three" }) {
			ContentValues message = new ContentValues();
			message.put(AndyContract.Messages.CHAT_ID, "chat1");
			message.put(AndyContract.Messages.TEXT, text);
			message.put(AndyContract.Messages.AUTHOR_USER_NAME, "Bob");
			message.put(AndyContract.Messages.TYPE, AndyContract.MessageType.INCOMING_MESSAGE);
			resolver.insert(AndyContract.Messages.CONTENT_URI, message);
		}
		Cursor chats = resolver.query(AndyContract.Chats.buildChatUri("chat1"), null, null, null, null);
		assertTrue(chats.moveToFirst());
		assertEquals("Bob", chats.getString(chats.getColumnIndex(AndyContract.Chats.CHAT_NAME)));
		chats.close();
		// Built with 2, this URI yields only two and three of the three messages inserted, in
		// insert order, and no other row.
		Cursor messages = resolver.query(AndyContract.Messages.buildMessagesDirUri(2),
				new String[] { AndyContract.Messages.TEXT }, "chat_id=?", new String[] { "chat1" }, null);
		assertTrue(messages.moveToFirst());
		assertEquals("two", messages.getString(0));
		assertTrue(messages.moveToNext());
		assertEquals("three", messages.getString(0));
		assertFalse(messages.moveToNext());
		messages.close();
	}

	@Test
	public void keepsAChatNamedByItsIdAndReadsAMessageByItsUri() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues chat = new ContentValues();
		chat.put(AndyContract.Chats.CHAT_ID, "boris");
		chat.put(AndyContract.Chats.CHAT_NAME, "boris");
		// A chat whose name equals its id is kept as exactly one row under that id.
		resolver.insert(AndyContract.Chats.CONTENT_URI, chat);
		Cursor chats = resolver.query(AndyContract.Chats.buildChatUri("boris"), null, null, null, null);
		assertEquals(1, chats.getCount());
		chats.close();
		Uri last = null;
		for (String text : new String[] { "one", "two" }) {
			ContentValues message = new ContentValues();
			message.put(AndyContract.Messages.CHAT_ID, "boris");
			message.put(AndyContract.Messages.TEXT, text);
			message.put(AndyContract.Messages.AUTHOR_USER_NAME, "boris");
			message.put(AndyContract.Messages.TYPE, AndyContract.MessageType.INCOMING_MESSAGE);
			// Each insert returns the new message's URI; the last one read back gives only its own
			// text.
			last = resolver.insert(AndyContract.Messages.CONTENT_URI, message);
		}
		Cursor message = resolver.query(last, new String[] { AndyContract.Messages.TEXT }, null, null, null);
		assertTrue(message.moveToFirst());
		assertEquals("two", message.getString(0));
		message.close();
	}

	@Test
	public void rebuildsADatabaseOlderThanVersion7() {
		// A fresh file named contacts.db is given version 6 and no tables; the query through the
		// provider must still succeed and return no chats, so the provider's database setup copes
		// with that older version.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("contacts.db", 0, null);
		old.setVersion(6);
		old.close();
		Cursor chats = RuntimeEnvironment.getApplication().getContentResolver().query(AndyContract.Chats.CONTENT_URI, null, null, null, null);
		assertEquals(0, chats.getCount());
		chats.close();
	}

	@Test
	public void refusesUnknownUri() {
		// A path under the base URI that matches nothing must throw UnsupportedOperationException;
		// fail() catches a query that returns instead.
		Uri unknown = AndyContract.BASE_CONTENT_URI.buildUpon().appendPath("nothing").build();
		try {
			RuntimeEnvironment.getApplication().getContentResolver().query(unknown, null, null, null, null);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}
}
