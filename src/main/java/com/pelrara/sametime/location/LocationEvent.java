package com.pelrara.sametime.location;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A watch of a user's location, the location, or a change of the location service. A watch and
 * the server's answers travel on the location channel with their event id as the message type,
 * in one layout: [user id][boolean has location] and, if it has, the Location.
 */
public class LocationEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * LocationImpl uses WATCH, LOCATION_CHANGED and LOCATION_REMOVED as channel message types, so
	 * these values belong to the wire format.
	 */
	public static final int WATCH = 1;

	public static final int LOCATION_CHANGED = 2;

	public static final int LOCATION_REMOVED = 3;

	/**
	 * Never on the channel: LocationImpl raises them when its channel opens or closes.
	 */
	static final int SERVICE_AVAILABLE = 4;

	static final int SERVICE_UNAVAILABLE = 5;

	private final STUser m_user;

	private final Location m_location;

	/**
	 * @param location the location, or null
	 */
	public LocationEvent(Object source, int id, STUser user, Location location) {
		super(source, id);
		m_user = user;
		m_location = location;
	}

	public LocationEvent(Object source, int id, NdrInputStream in) throws IOException {
		super(source, id);
		// The user is built from the id alone; its other two parts are null.
		m_user = new STUser(new STId(in), null, null);
		m_location = in.readBoolean() ? new Location(in) : null;
	}

	public void dump(NdrOutputStream out) throws IOException {
		m_user.getId().dump(out);
		// The flag tells the reader whether a Location follows.
		out.writeBoolean(m_location != null);
		if (m_location != null) {
			m_location.dump(out);
		}
	}

	public STUser getSTUser() {
		return m_user;
	}

	/**
	 * @return the location, or null
	 */
	public Location getLocation() {
		return m_location;
	}
}
