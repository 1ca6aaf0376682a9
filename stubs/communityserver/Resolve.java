// Stand-in: the resolve service of the community server stand-in, matching names against the directory.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.lookup.ResolveImplEvent;
import com.pelrara.sametime.lookup.ResolveResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers each name of a request with the users (by id or name) and public groups (by id or
 * name) of the directory that it matches, regardless of case, as the request's flags allow; where
 * none matches whole, with those whose id or a word of whose name starts with it. A
 * request for unique matches gets no matches and a status of its own for a name that several
 * entries match. The messages are those of ResolveImplEvent.
 */
public class Resolve extends Service {

	// the status of a name that several entries match, for a request of unique matches
	private static final int NOT_UNIQUE = 0x80030001;

	private static Logger m_logger = Logger.getLogger("communityserver");

	public void channelCreated(ServerChannel channel, byte[] data) {
		channel.accept(EncLevel.ENC_LEVEL_NONE, null);
	}

	public void received(ServerChannel channel, short msgType, byte[] data) {
		if (msgType != ResolveImplEvent.RESOLVE) {
			return;
		}
		try {
			ResolveImplEvent request = new ResolveImplEvent(this, ResolveImplEvent.RESOLVE,
				new NdrInputStream(data));
			Directory directory = channel.getCreator().getServer().getDirectory();
			String[] names = request.getNames();
			ResolveResponse[] responses = new ResolveResponse[names.length];
			for (int i = 0; i < names.length; i++) {
				String name = names[i].trim();
				List<STObject> matches = new ArrayList<STObject>();
				List<STObject> starts = new ArrayList<STObject>();
				if (request.isResolveUsers()) {
					for (Directory.User user : directory.getUsers()) {
						if (user.id.equalsIgnoreCase(name) || user.name.equalsIgnoreCase(name)) {
							matches.add(new STUser(new STId(user.id, ""), user.name, ""));
						} else if (startsWith(user.id, user.name, name)) {
							starts.add(new STUser(new STId(user.id, ""), user.name, ""));
						}
					}
				}
				if (request.isResolveGroups()) {
					for (Directory.Group group : directory.getGroups()) {
						if (group.id.equalsIgnoreCase(name) || group.name.equalsIgnoreCase(name)) {
							matches.add(new STGroup(new STId(group.id, ""), group.name, ""));
						} else if (startsWith(group.id, group.name, name)) {
							starts.add(new STGroup(new STId(group.id, ""), group.name, ""));
						}
					}
				}
				if (matches.isEmpty()) {
					matches = starts;
				}
				responses[i] = (request.isOnlyUnique() && matches.size() > 1)
					? new ResolveResponse(names[i], NOT_UNIQUE, new STObject[0])
					: new ResolveResponse(names[i], 0, matches.toArray(new STObject[0]));
			}
			ResolveImplEvent reply = new ResolveImplEvent(this, ResolveImplEvent.RESOLVED,
				request.getResolveId(), 0, responses);
			NdrOutputStream out = new NdrOutputStream();
			reply.dump(out);
			channel.send((short) reply.getId(), out.toByteArray());
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad resolve message", e);
			}
		}
	}

	// whether the id, or a word of the name, starts with the (non-empty) text, regardless of case
	private static boolean startsWith(String id, String name, String text) {
		String start = text.toLowerCase();
		return !start.isEmpty() && (id.toLowerCase().startsWith(start) || (" " + name.toLowerCase()).contains(" " + start));
	}
}
