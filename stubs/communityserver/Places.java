// Stand-in: the places service of the community server stand-in: places by name, their sections, users, messages and user attributes.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Places by name, each the member 0 of itself, with two sections: the stage (member 1) and one
 * more (member 2); the users who enter get the next member ids. Each channel to the service is one
 * user in one place. A place is made by the first user who enters it, unless that user only joins
 * (creation mode 1), and ends when its last user leaves. A user subscribes to a member: the place
 * (its sections), a section (its users) or a user (its attributes), and gets a snapshot of it,
 * then the users added to and deleted from it, and its attributes changed and removed. A user sets
 * only its own attributes. Text goes to the whole place, a section or one user, the sender among
 * them when it is there. The messages are those that PlacesImpl reads and writes.
 */
public class Places extends Service {

	// the message types of PlacesImpl
	private static final short ENTER = 0;

	private static final short SEND = 3;

	private static final short MESSAGE = 4;

	private static final short SET_ATTRIBUTE = 10;

	private static final short REMOVE_ATTRIBUTE = 11;

	private static final short EVENT_MEMBERS = 20;

	// the kinds of EVENT_MEMBERS
	private static final short SNAPSHOT = 0;

	private static final short ON_MEMBER = 1;

	private static final short SUBSCRIBE = 2;

	private static final short UNSUBSCRIBE = 3;

	// the events on a member subscribed to
	private static final short MEMBER_ADDED = 0;

	private static final short MEMBER_DELETED = 1;

	private static final short ATTRIBUTE_REMOVED = 3;

	private static final short ATTRIBUTE_CHANGED = 4;

	// the types of member records
	private static final short PLACE_INFO = 1;

	private static final short SECTION = 2;

	private static final short USER = 3;

	private static final int STAGE = 1;

	private static final int SECTIONS = 2;

	private static final short JOIN_ONLY = 1;

	private static final int FAILED = 0x80000001;

	private static Logger m_logger = Logger.getLogger("communityserver");

	private static class Place {
		final String name;

		final String displayName;

		final int type;

		final boolean encrypted;

		int lastId = SECTIONS;

		final Map<Integer, User> users = new LinkedHashMap<Integer, User>();

		Place(String name, String displayName, int type, boolean encrypted) {
			this.name = name;
			this.displayName = displayName;
			this.type = type;
			this.encrypted = encrypted;
		}
	}

	/**
	 * The channel of a user to a place, and the user in it once entered.
	 */
	private static class User {
		final ServerChannel channel;

		final String placeName;

		final String displayName;

		final int placeType;

		Place place;

		int id;

		int sectionId;

		final Map<Integer, STExtendedAttribute> attributes = new LinkedHashMap<Integer, STExtendedAttribute>();

		final Set<Integer> subscriptions = new HashSet<Integer>();

		User(ServerChannel channel, String placeName, String displayName, int placeType) {
			this.channel = channel;
			this.placeName = placeName;
			this.displayName = displayName;
			this.placeType = placeType;
		}
	}

	private final Hashtable<String, Place> m_places = new Hashtable<String, Place>();

	private final Hashtable<ServerChannel, User> m_users = new Hashtable<ServerChannel, User>();

	public synchronized void channelCreated(ServerChannel channel, byte[] data) {
		NdrInputStream in = new NdrInputStream(data);
		try {
			m_users.put(channel, new User(channel, in.readUTF(), in.readUTF(), in.readInt()));
		} catch (IOException e) {
			channel.close(FAILED, null);
			return;
		}
		channel.accept(EncLevel.ENC_LEVEL_DONT_CARE, null);
	}

	public synchronized void channelClosed(ServerChannel channel, int reason) {
		User user = m_users.remove(channel);
		if (user == null || user.place == null) {
			return;
		}
		Place place = user.place;
		place.users.remove(Integer.valueOf(user.id));
		NdrOutputStream body = new NdrOutputStream();
		try {
			body.writeInt(user.id);
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		tell(place, user.sectionId, MEMBER_DELETED, body);
		if (place.users.isEmpty()) {
			m_places.remove(place.name);
		}
	}

	public synchronized void received(ServerChannel channel, short msgType, byte[] data) {
		User user = m_users.get(channel);
		if (user == null || (user.place == null && msgType != ENTER)) {
			return;
		}
		NdrInputStream in = new NdrInputStream(data);
		try {
			switch (msgType) {
			case ENTER:
				enter(user, in);
				break;
			case SEND:
				send(user, in.readInt(), in.readBytes());
				break;
			case SET_ATTRIBUTE:
				setAttribute(user, in.readInt(), new STExtendedAttribute(in));
				break;
			case REMOVE_ATTRIBUTE:
				removeAttribute(user, in.readInt(), in.readInt());
				break;
			case EVENT_MEMBERS:
				subscribe(user, in);
				break;
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad message " + msgType
					+ " from " + channel.getCreator(), e);
			}
		}
	}

	private void enter(User user, NdrInputStream in) throws IOException {
		in.readUTF(); // password: the places have none
		boolean toStage = in.readBoolean();
		in.readShort(); // publish mode
		short creationMode = in.readShort();
		if (user.place != null) {
			return;
		}
		Place place = m_places.get(user.placeName);
		if (place == null) {
			if (creationMode == JOIN_ONLY) {
				m_users.remove(user.channel);
				user.channel.close(FAILED, null);
				return;
			}
			place = new Place(user.placeName, user.displayName, user.placeType,
				user.channel.m_encData.isEncrypted());
			m_places.put(place.name, place);
		}
		user.place = place;
		user.id = ++place.lastId;
		user.sectionId = toStage ? STAGE : SECTIONS;

		NdrOutputStream out = new NdrOutputStream();
		out.writeInt(user.id);
		out.writeInt(user.sectionId);
		user.channel.send(ENTER, out.toByteArray());

		NdrOutputStream body = new NdrOutputStream();
		writeUser(body, user);
		tell(place, user.sectionId, MEMBER_ADDED, body);
		place.users.put(Integer.valueOf(user.id), user);
	}

	private void send(User user, int to, byte[] message) throws IOException {
		NdrOutputStream out = new NdrOutputStream();
		if (!isMember(user.place, to)) {
			out.writeInt(to);
			out.writeInt(FAILED);
			user.channel.send(SEND, out.toByteArray());
			return;
		}
		out.writeInt(user.id);
		out.writeInt(to);
		out.writeBytes(message);
		for (User other : user.place.users.values()) {
			if (to == 0 || other.id == to || other.sectionId == to) {
				other.channel.send(MESSAGE, out.toByteArray());
			}
		}
	}

	private void setAttribute(User user, int memberId, STExtendedAttribute attribute)
		throws IOException {
		if (memberId != user.id) {
			failed(user, SET_ATTRIBUTE, memberId, attribute.getKey());
			return;
		}
		user.attributes.put(Integer.valueOf(attribute.getKey()), attribute);
		NdrOutputStream body = new NdrOutputStream();
		attribute.dump(body);
		body.writeInt(user.id);
		tell(user.place, user.id, ATTRIBUTE_CHANGED, body);
	}

	private void removeAttribute(User user, int memberId, int key) throws IOException {
		if (memberId != user.id) {
			failed(user, REMOVE_ATTRIBUTE, memberId, key);
			return;
		}
		if (user.attributes.remove(Integer.valueOf(key)) != null) {
			NdrOutputStream body = new NdrOutputStream();
			body.writeInt(key);
			body.writeInt(user.id);
			tell(user.place, user.id, ATTRIBUTE_REMOVED, body);
		}
	}

	private static void failed(User user, short msgType, int memberId, int key) throws IOException {
		NdrOutputStream out = new NdrOutputStream();
		out.writeInt(memberId);
		out.writeInt(FAILED);
		out.writeInt(key);
		user.channel.send(msgType, out.toByteArray());
	}

	/**
	 * A subscription, answered with the snapshot of the member, or its end.
	 */
	private void subscribe(User user, NdrInputStream in) throws IOException {
		short kind = in.readShort();
		Integer memberId = Integer.valueOf(in.readInt());
		in.readBoolean();
		if (kind == UNSUBSCRIBE) {
			user.subscriptions.remove(memberId);
			return;
		}
		if (kind != SUBSCRIBE) {
			return;
		}
		int key = in.readInt();
		NdrOutputStream out = new NdrOutputStream();
		if (!isMember(user.place, memberId.intValue())) {
			out.writeShort(SUBSCRIBE);
			out.writeInt(memberId.intValue());
			out.writeInt(key);
			out.writeInt(FAILED);
			user.channel.send(EVENT_MEMBERS, out.toByteArray());
			return;
		}
		user.subscriptions.add(memberId);

		Place place = user.place;
		NdrOutputStream records = new NdrOutputStream();
		int count = 0;
		if (memberId.intValue() == 0) {
			records.startMark();
			records.writeInt(0);
			records.writeShort(PLACE_INFO);
			records.writeUTF(place.name);
			records.writeBoolean(place.encrypted);
			records.writeBoolean(false); // no limit on the users
			records.writeInt(place.type);
			records.writeUTF(place.displayName);
			records.dumpMarks();
			for (int section = 1; section <= SECTIONS; section++) {
				records.startMark();
				records.writeInt(section);
				records.writeShort(SECTION);
				records.writeInt(section);
				records.dumpMarks();
			}
			count = 1 + SECTIONS;
		} else if (memberId.intValue() <= SECTIONS) {
			for (User other : place.users.values()) {
				if (other.sectionId == memberId.intValue()) {
					writeUser(records, other);
					count++;
				}
			}
		}
		User member = place.users.get(memberId);
		List<STExtendedAttribute> attributes = new ArrayList<STExtendedAttribute>();
		if (member != null) {
			attributes.addAll(member.attributes.values());
		}

		out.writeShort(SNAPSHOT);
		out.startMark();
		out.writeInt(memberId.intValue());
		out.writeInt(key);
		out.dumpMarks();
		out.startMark();
		out.writeInt(count);
		out.writeInt(attributes.size());
		out.dumpMarks();
		out.startMark();
		out.write(records.toByteArray());
		out.dumpMarks();
		out.startMark();
		for (STExtendedAttribute attribute : attributes) {
			attribute.dump(out);
		}
		out.dumpMarks();
		user.channel.send(EVENT_MEMBERS, out.toByteArray());
	}

	private static boolean isMember(Place place, int memberId) {
		return memberId >= 0 && memberId <= SECTIONS || place.users.containsKey(Integer.valueOf(memberId));
	}

	private static void writeUser(NdrOutputStream out, User user) throws IOException {
		STUserInstance instance = user.channel.getCreator().getUserInstance();
		out.startMark();
		out.writeInt(user.id);
		out.writeShort(USER);
		instance.getId().dump(out);
		out.writeUTF(instance.getLoginId().getId());
		out.writeUTF(instance.getName());
		out.writeShort(0); // selected alias type
		out.writeInt(0); // connection handle
		out.writeInt(user.sectionId);
		out.dumpMarks();
	}

	/**
	 * Tells the event on a member to the users subscribed to it.
	 */
	private static void tell(Place place, int memberId, short event, NdrOutputStream body) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeShort(ON_MEMBER);
			out.writeShort(event);
			out.writeInt(memberId);
			out.write(body.toByteArray());
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		for (User user : place.users.values()) {
			if (user.subscriptions.contains(Integer.valueOf(memberId))) {
				user.channel.send(EVENT_MEMBERS, out.toByteArray());
			}
		}
	}
}
