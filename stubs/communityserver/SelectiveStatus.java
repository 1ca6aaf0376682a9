// Stand-in: the selective-status service of the community server stand-in, keeping each user's lists and the status each listed watcher sees.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.selectivestatus.SelectiveStatusList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the selective-status lists of each user, by list id, and sends them to each channel the
 * user opens. While a user's status is the trigger status of a list, the watchers it lists (by
 * user, or as a member of a listed public group) see the list's display status instead: the
 * service gives the awareness service that view. A change of the lists goes to every channel of
 * the user, and the watchers are told the status they now see. The messages are those that
 * SelectiveStatusImpl reads and writes, lists as SelectiveStatusList dumps them.
 */
public class SelectiveStatus extends Service implements Awareness.StatusView {

	// the message types of SelectiveStatusImpl; a reply has the high bit set
	private static final short UPDATE = 0x0000;

	private static final short CREATE = 0x0002;

	private static final short REMOVE = 0x0003;

	private static final short REPLY = (short) 0x8000;

	// the status of a request for a list the user has not
	private static final int NOT_FOUND = -2147483647;

	private static Logger m_logger = Logger.getLogger("communityserver");

	private final Hashtable<String, Map<String, SelectiveStatusList>> m_lists = new Hashtable<String, Map<String, SelectiveStatusList>>();

	private final Hashtable<ServerChannel, String> m_channels = new Hashtable<ServerChannel, String>();

	public void channelCreated(ServerChannel channel, byte[] data) {
		// the awareness service registered now asks this one what each watcher is to see
		awareness(channel.getCreator()).setStatusView(this);
		String userId = channel.getCreator().getUserInstance().getId().getId();
		channel.accept(EncLevel.ENC_LEVEL_NONE, null);
		synchronized (this) {
			m_channels.put(channel, userId);
			for (SelectiveStatusList list : lists(userId).values()) {
				channel.send((short) (REPLY | UPDATE), reply(0, list, null));
			}
		}
	}

	public synchronized void channelClosed(ServerChannel channel, int reason) {
		m_channels.remove(channel);
	}

	public void received(ServerChannel channel, short msgType, byte[] data) {
		String userId = channel.getCreator().getUserInstance().getId().getId();
		try {
			NdrInputStream in = new NdrInputStream(data);
			synchronized (this) {
				Map<String, SelectiveStatusList> lists = lists(userId);
				byte[] reply;
				if (msgType == CREATE || msgType == UPDATE) {
					SelectiveStatusList list = new SelectiveStatusList(in);
					if (msgType == UPDATE && !lists.containsKey(list.getListId())) {
						channel.send((short) (REPLY | msgType), reply(NOT_FOUND, null, list.getListId()));
						return;
					}
					lists.put(list.getListId(), list);
					reply = reply(0, list, null);
				} else if (msgType == REMOVE) {
					String listId = in.readUTF();
					if (lists.remove(listId) == null) {
						channel.send((short) (REPLY | msgType), reply(NOT_FOUND, null, listId));
						return;
					}
					reply = reply(0, null, listId);
				} else {
					return;
				}
				for (Map.Entry<ServerChannel, String> entry : m_channels.entrySet()) {
					if (entry.getValue().equals(userId)) {
						entry.getKey().send((short) (REPLY | msgType), reply);
					}
				}
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad selective status message " + msgType, e);
			}
			return;
		}
		// outside this service's lock: the awareness service calls statusSeenBy under its own
		awareness(channel.getCreator()).statusChanged(channel.getCreator());
	}

	/**
	 * @return the display status of the first list of the user whose trigger is the status and
	 * that lists the watcher, else the status
	 */
	public synchronized STUserStatus statusSeenBy(ClientSession watcher, String userId, STUserStatus status) {
		String watcherId = watcher.getUserInstance().getId().getId();
		Map<String, SelectiveStatusList> lists = m_lists.get(userId);
		if (lists == null) {
			return status;
		}
		for (SelectiveStatusList list : lists.values()) {
			if (list.getTriggerStatus() == status.getStatusType() && isListed(list, watcher, watcherId)) {
				return new STUserStatus(list.getDisplayStatus(), status.getTime(), "");
			}
		}
		return status;
	}

	private static boolean isListed(SelectiveStatusList list, ClientSession watcher, String watcherId) {
		if (list.contains(new STId(watcherId, ""))) {
			return true;
		}
		for (STGroup group : list.getGroups()) {
			Directory.Group members = watcher.getServer().getDirectory().getGroup(group.getId().getId());
			if (members != null && members.members.contains(watcherId)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, SelectiveStatusList> lists(String userId) {
		Map<String, SelectiveStatusList> lists = m_lists.get(userId);
		if (lists == null) {
			lists = new LinkedHashMap<String, SelectiveStatusList>();
			m_lists.put(userId, lists);
		}
		return lists;
	}

	/**
	 * @return a reply as SelectiveStatusImpl reads it: the status, then the list on success or
	 * else the list id; a remove has the list id in both cases
	 */
	private static byte[] reply(int status, SelectiveStatusList list, String listId) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(status);
			if (list != null) {
				list.dump(out);
			} else {
				out.writeUTF(listId);
			}
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		return out.toByteArray();
	}

	private static Awareness awareness(ClientSession session) {
		return (Awareness) session.getServer().getService(SvcTypes.ST_SVC_TYPE_WIO);
	}
}
