package com.pelrara.sametime.im;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;

/**
 * Instant messages between two users: each IM is a channel from this user to the partner.
 */
public interface InstantMessagingService extends STCompApi {

	/**
	 * Accepts the IMs of this type that other users open to this user; those of a type not
	 * registered are rejected.
	 */
	public void registerImType(int imType);

	/**
	 * @return an IM to the partner, not yet open
	 */
	public Im createIm(STUser partner, EncLevel encLevel, int imType);

	/**
	 * Told only of IMs other users open whose type is registered; each IM is already open when the
	 * listener hears of it.
	 */
	public void addImServiceListener(ImServiceListener listener);

	public void removeImServiceListener(ImServiceListener listener);
}
