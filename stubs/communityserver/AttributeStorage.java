// Stand-in: the storage service of the community server stand-in, keeping each user's attributes.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.storage.StorageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps each user's attributes by key, for as long as the server runs. A query for a key never
 * stored fails; a store is answered with the attributes stored, and the user's other logins are
 * told of the keys.
 */
public class AttributeStorage extends Service {

	// the result of a query for a key never stored, which the buddy list reads as "no list yet"
	private static final int NOT_STORED = 17;

	private static Logger m_logger = Logger.getLogger("communityserver");

	private final Hashtable<String, Hashtable<Integer, byte[]>> m_attrs = new Hashtable<String, Hashtable<Integer, byte[]>>();

	private final List<ServerChannel> m_channels = new ArrayList<ServerChannel>();

	public synchronized void channelCreated(ServerChannel channel, byte[] data) {
		m_channels.add(channel);
		channel.accept(EncLevel.ENC_LEVEL_NONE, null);
	}

	public synchronized void channelClosed(ServerChannel channel, int reason) {
		m_channels.remove(channel);
	}

	public synchronized void received(ServerChannel channel, short msgType, byte[] data) {
		String userId = channel.getCreator().getUserInstance().getId().getId();
		Hashtable<Integer, byte[]> attrs = m_attrs.get(userId);
		if (attrs == null) {
			attrs = new Hashtable<Integer, byte[]>();
			m_attrs.put(userId, attrs);
		}
		try {
			StorageEvent request = new StorageEvent(this, msgType, new NdrInputStream(data));
			Vector reply = new Vector();
			int result = 0;
			if (msgType == StorageEvent.QUERY_ATTR) {
				for (Object attr : request.getAttrList()) {
					int key = ((STAttribute) attr).getKey();
					byte[] value = attrs.get(key);
					if (value == null) {
						result = NOT_STORED;
					} else {
						reply.addElement(new STAttribute(key, value));
					}
				}
				send(channel, new StorageEvent(this, StorageEvent.ATTR_QUERIED, request.getRequestId(), result, reply));
			} else if (msgType == StorageEvent.STORE_ATTR) {
				Vector keys = new Vector();
				for (Object attr : request.getAttrList()) {
					STAttribute stored = (STAttribute) attr;
					attrs.put(stored.getKey(), stored.getValue());
					reply.addElement(stored);
					keys.addElement(new STAttribute(stored.getKey(), new byte[0]));
				}
				send(channel, new StorageEvent(this, StorageEvent.ATTR_STORED, request.getRequestId(), 0, reply));
				for (ServerChannel other : m_channels) {
					if (other != channel && other.getCreator().getUserInstance().getId().getId().equals(userId)) {
						send(other, new StorageEvent(this, StorageEvent.ATTR_UPDATED, 0, 0, keys));
					}
				}
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad storage message " + msgType, e);
			}
		}
	}

	private static void send(ServerChannel channel, StorageEvent event) throws IOException {
		NdrOutputStream out = new NdrOutputStream();
		event.dump(out);
		channel.send((short) event.getId(), out.toByteArray());
	}
}
