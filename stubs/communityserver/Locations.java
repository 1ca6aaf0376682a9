// Stand-in: the location service of the community server stand-in, giving the locations of directory users.
package communityserver;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.location.Location;
import com.pelrara.sametime.location.LocationEvent;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers the watch of a user's location with the city and phone of the directory user; a user
 * the directory lacks, or without a location, has none. The messages are those of LocationEvent.
 */
public class Locations extends Service {

	private static Logger m_logger = Logger.getLogger("communityserver");

	public void channelCreated(ServerChannel channel, byte[] data) {
		channel.accept(EncLevel.ENC_LEVEL_NONE, null);
	}

	public void received(ServerChannel channel, short msgType, byte[] data) {
		if (msgType != LocationEvent.WATCH) {
			return;
		}
		try {
			LocationEvent watch = new LocationEvent(this, LocationEvent.WATCH, new NdrInputStream(data));
			Directory.User user = channel.getCreator().getServer().getDirectory()
				.getUser(watch.getSTUser().getId().getId());
			LocationEvent reply = (user == null || user.location.length() == 0)
				? new LocationEvent(this, LocationEvent.LOCATION_REMOVED, watch.getSTUser(), null)
				: new LocationEvent(this, LocationEvent.LOCATION_CHANGED, watch.getSTUser(),
					new Location("", "", "", user.location, "", "", user.phone));
			NdrOutputStream out = new NdrOutputStream();
			reply.dump(out);
			channel.send((short) reply.getId(), out.toByteArray());
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "received", "Bad location message", e);
			}
		}
	}
}
