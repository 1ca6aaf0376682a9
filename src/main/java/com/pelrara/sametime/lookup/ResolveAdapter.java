package com.pelrara.sametime.lookup;

/**
 * A ResolveListener that does nothing, for listeners interested in some of its calls only.
 */
public abstract class ResolveAdapter implements ResolveListener {

	/**
	 * Subclasses override only the calls they need; the others ignore the event.
	 */
	public void resolved(ResolveEvent event) {
	}

	public void resolveConflict(ResolveEvent event) {
	}

	public void resolveFailed(ResolveEvent event) {
	}
}
