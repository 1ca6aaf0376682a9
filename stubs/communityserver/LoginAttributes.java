// Stand-in: the login attribute service of the community server stand-in, passing the attributes each login published to the user's watchers.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.loginattribute.LoginAttributeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the attributes that each login publishes, until it removes them or logs out. For each
 * user and key, the awareness service gets one attribute holding those of all the user's logins,
 * as CapabilityImpl reads it: a count (int), then for each login its login id and value (bytes).
 * The messages are those of LoginAttributeEvent; every request succeeds.
 */
public class LoginAttributes extends Service {

	private static Logger m_logger = Logger.getLogger("communityserver");

	private final Hashtable<ClientSession, Hashtable<Integer, byte[]>> m_attributes = new Hashtable<ClientSession, Hashtable<Integer, byte[]>>();

	public void channelCreated(ServerChannel channel, byte[] data) {
		channel.accept(EncLevel.ENC_LEVEL_NONE, null);
	}

	public void received(ServerChannel channel, short msgType, byte[] data) {
		if (msgType != LoginAttributeEvent.PUBLISH && msgType != LoginAttributeEvent.REMOVE) {
			return;
		}
		ClientSession login = channel.getCreator();
		NdrOutputStream out = new NdrOutputStream();
		int key;
		try {
			NdrInputStream in = new NdrInputStream(data);
			int requestId = in.readInt();
			synchronized (this) {
				Hashtable<Integer, byte[]> attributes = m_attributes.get(login);
				if (attributes == null) {
					attributes = new Hashtable<Integer, byte[]>();
					m_attributes.put(login, attributes);
				}
				if (msgType == LoginAttributeEvent.PUBLISH) {
					STExtendedAttribute attribute = new STExtendedAttribute(in);
					key = attribute.getKey();
					attributes.put(Integer.valueOf(key), attribute.getValue());
				} else {
					key = in.readInt();
					attributes.remove(Integer.valueOf(key));
				}
			}
			out.writeInt(requestId);
			out.writeInt(0);
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad login attribute message", e);
			}
			return;
		}
		channel.send((short) (msgType == LoginAttributeEvent.PUBLISH ? LoginAttributeEvent.PUBLISH_RESPONSE
			: LoginAttributeEvent.REMOVE_RESPONSE), out.toByteArray());
		passOn(login, key);
	}

	/**
	 * The attributes of the login go with it.
	 */
	public void loggedOut(ClientSession session) {
		Hashtable<Integer, byte[]> attributes = m_attributes.remove(session);
		if (attributes != null) {
			for (Integer key : attributes.keySet()) {
				passOn(session, key.intValue());
			}
		}
	}

	/**
	 * Tells the awareness service the user's attribute of the key as the user's logins now hold
	 * it, or that it is gone.
	 */
	private void passOn(ClientSession login, int key) {
		String userId = login.getUserInstance().getId().getId();
		List<ClientSession> logins = new ArrayList<ClientSession>();
		List<byte[]> values = new ArrayList<byte[]>();
		synchronized (this) {
			for (Map.Entry<ClientSession, Hashtable<Integer, byte[]>> entry : m_attributes.entrySet()) {
				byte[] value = entry.getValue().get(Integer.valueOf(key));
				if (value != null && entry.getKey().getUserInstance().getId().getId().equals(userId)) {
					logins.add(entry.getKey());
					values.add(value);
				}
			}
		}
		Awareness awareness = (Awareness) login.getServer().getService(SvcTypes.ST_SVC_TYPE_WIO);
		if (logins.isEmpty()) {
			awareness.attributeRemoved(userId, key);
			return;
		}
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(logins.size());
			for (int i = 0; i < logins.size(); i++) {
				logins.get(i).getUserInstance().getLoginId().dump(out);
				out.writeBytes(values.get(i));
			}
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		awareness.attributeChanged(userId, new STExtendedAttribute(key, out.toByteArray()));
	}
}
