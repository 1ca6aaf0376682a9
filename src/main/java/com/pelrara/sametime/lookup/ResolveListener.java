package com.pelrara.sametime.lookup;

import java.util.EventListener;

/**
 * Told of the outcome of the names a Resolver resolves.
 */
public interface ResolveListener extends EventListener {

	/**
	 * The name matched one entry.
	 */
	void resolved(ResolveEvent event);

	/**
	 * The name matched several entries, all in the event's list.
	 */
	void resolveConflict(ResolveEvent event);

	/**
	 * The names matched nothing, or could not be resolved.
	 */
	void resolveFailed(ResolveEvent event);
}
