// Stand-in: the group content service of the community server stand-in, listing the members of public groups.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.lookup.GroupContentEvent;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers a request for the content of a public group of the directory with its members; a group
 * the directory lacks fails. The messages are those of GroupContentEvent.
 */
public class GroupContent extends Service {

	// the reason of a request for a group the directory lacks
	private static final int NOT_FOUND = 0x80030000;

	private static Logger m_logger = Logger.getLogger("communityserver");

	public void channelCreated(ServerChannel channel, byte[] data) {
		channel.accept(EncLevel.ENC_LEVEL_NONE, null);
	}

	public void received(ServerChannel channel, short msgType, byte[] data) {
		if (msgType != GroupContentEvent.GET_CONTENT) {
			return;
		}
		try {
			GroupContentEvent request = new GroupContentEvent(this, GroupContentEvent.GET_CONTENT,
				new NdrInputStream(data));
			Directory directory = channel.getCreator().getServer().getDirectory();
			STId groupId = request.getGroup().getId();
			Directory.Group group = directory.getGroup(groupId.getId());
			GroupContentEvent reply;
			if (group == null) {
				reply = new GroupContentEvent(this, GroupContentEvent.CONTENT_FAILED,
					request.getRequestId(), NOT_FOUND, request.getGroup(), new STObject[0]);
			} else {
				STObject[] members = new STObject[group.members.size()];
				for (int i = 0; i < members.length; i++) {
					String id = group.members.get(i);
					Directory.User user = directory.getUser(id);
					members[i] = new STUser(new STId(id, groupId.getCommunityName()),
						user == null ? id : user.name, "");
				}
				reply = new GroupContentEvent(this, GroupContentEvent.CONTENT_QUERIED,
					request.getRequestId(), 0, request.getGroup(), members);
			}
			NdrOutputStream out = new NdrOutputStream();
			reply.dump(out);
			channel.send((short) reply.getId(), out.toByteArray());
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad group content message", e);
			}
		}
	}
}
