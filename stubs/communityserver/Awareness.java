// Stand-in: the awareness service of the community server stand-in, telling watchers the status and attributes of users.
package communityserver;

import com.pelrara.sametime.awareness.AttribProtocolImpl;
import com.pelrara.sametime.awareness.WatchedObjectsFactory;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps, for each channel a client opened to the service, the users and public groups it
 * watches and the attribute keys it wants. An add is answered with the status of each added
 * user (none when not logged in) and of the logged-in members of each added group; a later
 * status change, login or logout goes to each watcher, once for each way it watches the user
 * (directly, or through a group, with the group's id). A user's attributes are kept while the
 * user is logged in and go the same way, for the keys of each watcher's filter. The messages are
 * those that AwarenessImpl and AttribProtocolImpl read and write.
 */
public class Awareness extends Service {

	// the message types of AwarenessImpl
	private static final short REQUEST_ADD = 104;

	private static final short REQUEST_REMOVE = 105;

	private static final short SNAPSHOT = 500;

	private static final short UPDATE = 501;

	// from this version on, each status ends with a net icon url
	private static final int VERSION_WITH_NET_ICON = 0x30006;

	private static final short ENVELOPE_REVISION = 2;

	private static final int MAX_ATTRIBUTE_SIZE = 0x10000;

	private static Logger m_logger = Logger.getLogger("communityserver");

	/**
	 * A user as one watcher watches it: by the id it gave, or as a member of a group.
	 */
	private static class Way {
		final STId user;

		final String group;

		Way(STId user, String group) {
			this.user = user;
			this.group = group;
		}
	}

	private static class Watcher {
		final Set<STId> users = new HashSet<STId>();

		final Set<STId> groups = new HashSet<STId>();

		final Set<Integer> filter = new HashSet<Integer>();
	}

	private final Hashtable<ServerChannel, Watcher> m_watchers = new Hashtable<ServerChannel, Watcher>();

	private final Hashtable<String, Hashtable<Integer, STExtendedAttribute>> m_attributes = new Hashtable<String, Hashtable<Integer, STExtendedAttribute>>();

	/**
	 * Gives the status that one watcher is to see of a user, in place of the user's own.
	 */
	public interface StatusView {
		STUserStatus statusSeenBy(ClientSession watcher, String userId, STUserStatus status);
	}

	private volatile StatusView m_statusView = null;

	public void setStatusView(StatusView view) {
		m_statusView = view;
	}

	public synchronized void channelCreated(ServerChannel channel, byte[] data) {
		m_watchers.put(channel, new Watcher());
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.startMark();
			out.writeInt(MAX_ATTRIBUTE_SIZE);
			out.dumpMarks();
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		channel.accept(EncLevel.ENC_LEVEL_NONE, out.toByteArray());
	}

	public synchronized void channelClosed(ServerChannel channel, int reason) {
		m_watchers.remove(channel);
	}

	public synchronized void received(ServerChannel channel, short msgType, byte[] data) {
		Watcher watcher = m_watchers.get(channel);
		if (watcher == null) {
			return;
		}
		try {
			NdrInputStream in = new NdrInputStream(data);
			if (msgType == REQUEST_ADD || msgType == REQUEST_REMOVE) {
				List<Way> added = new ArrayList<Way>();
				for (int count = in.readInt(); count > 0; count--) {
					short type = in.readShort();
					STId id = new STId(in);
					Set<STId> watched = (type == WatchedObjectsFactory.GROUP ? watcher.groups : watcher.users);
					if (msgType == REQUEST_REMOVE) {
						watched.remove(id);
					} else if (watched.add(id)) {
						if (type == WatchedObjectsFactory.GROUP) {
							for (Way way : members(channel, id)) {
								if (statusOf(channel.getCreator(), way.user.getId(), null) != null) {
									added.add(way);
								}
							}
						} else {
							added.add(new Way(id, ""));
						}
					}
				}
				if (!added.isEmpty()) {
					sendSnapshot(channel, added);
					for (Way way : added) {
						sendAttributes(channel, way, watcher.filter);
					}
				}
			} else if (msgType == AttribProtocolImpl.REQUEST_SET_FILTER) {
				Set<Integer> keys = new HashSet<Integer>();
				for (int count = in.readInt(); count > 0; count--) {
					keys.add(Integer.valueOf(in.readInt()));
				}
				Set<Integer> newKeys = new HashSet<Integer>(keys);
				newKeys.removeAll(watcher.filter);
				watcher.filter.retainAll(keys);
				watcher.filter.addAll(keys);
				for (Way way : allWays(channel, watcher)) {
					sendAttributes(channel, way, newKeys);
				}
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad awareness message " + msgType, e);
			}
		}
	}

	public synchronized void loggedIn(ClientSession session) {
		sendUpdates(session.getUserInstance().getId().getId(), session.getStatus());
	}

	public synchronized void statusChanged(ClientSession session) {
		sendUpdates(session.getUserInstance().getId().getId(), session.getStatus());
	}

	/**
	 * The user is offline unless another login of the user remains; its attributes go with it.
	 */
	public synchronized void loggedOut(ClientSession session) {
		String userId = session.getUserInstance().getId().getId();
		STUserStatus status = statusOf(session, userId, session);
		if (status == null) {
			m_attributes.remove(userId);
		}
		sendUpdates(userId, status);
	}

	/**
	 * A login of the user set the attribute: it is kept while the user is logged in and sent to
	 * the watchers of the user whose filter has its key.
	 */
	public synchronized void attributeChanged(String userId, STExtendedAttribute attribute) {
		Hashtable<Integer, STExtendedAttribute> attributes = m_attributes.get(userId);
		if (attributes == null) {
			attributes = new Hashtable<Integer, STExtendedAttribute>();
			m_attributes.put(userId, attributes);
		}
		attributes.put(Integer.valueOf(attribute.getKey()), attribute);
		sendAttributeChange(userId, attribute.getKey(), attribute);
	}

	public synchronized void attributeRemoved(String userId, int key) {
		Hashtable<Integer, STExtendedAttribute> attributes = m_attributes.get(userId);
		if (attributes != null && attributes.remove(Integer.valueOf(key)) != null) {
			sendAttributeChange(userId, key, null);
		}
	}

	private void sendAttributeChange(String userId, int key, STExtendedAttribute attribute) {
		for (Map.Entry<ServerChannel, Watcher> entry : m_watchers.entrySet()) {
			if (entry.getValue().filter.contains(Integer.valueOf(key))) {
				for (Way way : waysOf(entry.getKey(), entry.getValue(), userId)) {
					sendAttribute(entry.getKey(), way, key, attribute);
				}
			}
		}
	}

	private void sendUpdates(String userId, STUserStatus status) {
		for (Map.Entry<ServerChannel, Watcher> entry : m_watchers.entrySet()) {
			for (Way way : waysOf(entry.getKey(), entry.getValue(), userId)) {
				NdrOutputStream out = new NdrOutputStream();
				try {
					writeStatus(out, entry.getKey(), way, status);
				} catch (IOException e) {
					// not thrown by a stream in memory
				}
				entry.getKey().send(UPDATE, out.toByteArray());
			}
		}
	}

	private void sendSnapshot(ServerChannel channel, List<Way> ways) throws IOException {
		NdrOutputStream out = new NdrOutputStream();
		out.writeInt(ways.size());
		for (Way way : ways) {
			writeStatus(out, channel, way, statusOf(channel.getCreator(), way.user.getId(), null));
		}
		channel.send(SNAPSHOT, out.toByteArray());
	}

	/**
	 * Writes a status envelope as AwarenessImpl reads it; a null status is a user not logged in.
	 */
	private void writeStatus(NdrOutputStream out, ServerChannel channel, Way way,
		STUserStatus status) throws IOException {
		if (status != null && m_statusView != null) {
			status = m_statusView.statusSeenBy(channel.getCreator(), way.user.getId(), status);
		}
		out.startMark();
		out.writeShort(ENVELOPE_REVISION);
		way.user.dump(out);
		out.writeUTF(way.group);
		out.writeByte(status == null ? 0 : 1);
		if (status != null) {
			out.writeUTF(""); // vp url
			out.writeShort(status.getStatusType());
			out.writeInt(status.getTime());
			out.writeUTF(""); // title
			out.writeUTF(status.getStatusDescription() == null ? "" : status.getStatusDescription());
		}
		if (channel.m_prVersion >= VERSION_WITH_NET_ICON) {
			out.writeUTF("");
		}
		out.dumpMarks();
	}

	private void sendAttributes(ServerChannel channel, Way way, Collection<Integer> keys) {
		Hashtable<Integer, STExtendedAttribute> attributes = m_attributes.get(way.user.getId());
		for (Integer key : keys) {
			STExtendedAttribute attribute = (attributes == null ? null : attributes.get(key));
			if (attribute != null) {
				sendAttribute(channel, way, key.intValue(), attribute);
			}
		}
	}

	/**
	 * @param attribute the attribute set, or null when it was removed
	 */
	private static void sendAttribute(ServerChannel channel, Way way, int key, STExtendedAttribute attribute) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			way.user.dump(out);
			out.writeUTF(way.group);
			if (attribute != null) {
				attribute.dump(out);
			} else {
				out.writeInt(key);
			}
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		channel.send(attribute != null ? AttribProtocolImpl.RECIEVE_ATTR_CHANGED
			: AttribProtocolImpl.RECIEVE_ATTR_REMOVED, out.toByteArray());
	}

	/**
	 * @return the ways in which the watcher watches the user.
	 */
	private List<Way> waysOf(ServerChannel channel, Watcher watcher, String userId) {
		List<Way> ways = new ArrayList<Way>();
		for (Way way : allWays(channel, watcher)) {
			if (way.user.getId().equals(userId)) {
				ways.add(way);
			}
		}
		return ways;
	}

	private List<Way> allWays(ServerChannel channel, Watcher watcher) {
		List<Way> ways = new ArrayList<Way>();
		for (STId user : watcher.users) {
			ways.add(new Way(user, ""));
		}
		for (STId group : watcher.groups) {
			ways.addAll(members(channel, group));
		}
		return ways;
	}

	private static List<Way> members(ServerChannel channel, STId groupId) {
		List<Way> ways = new ArrayList<Way>();
		Directory.Group group = channel.getCreator().getServer().getDirectory().getGroup(groupId.getId());
		if (group != null) {
			for (String member : group.members) {
				ways.add(new Way(new STId(member, groupId.getCommunityName()), group.id));
			}
		}
		return ways;
	}

	/**
	 * @return the status of a login of the user other than the one leaving, or null if there is
	 * none.
	 */
	private static STUserStatus statusOf(ClientSession any, String userId, ClientSession leaving) {
		ClientSession session = any.getServer().findSession(new STId(userId, ""));
		return (session == null || session == leaving) ? null : session.getStatus();
	}
}
