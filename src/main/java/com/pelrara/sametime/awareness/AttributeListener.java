package com.pelrara.sametime.awareness;

/**
 * Receives the attribute changes of the objects on a watch list, for the keys of the attribute
 * filter.
 */
public interface AttributeListener {

	void attrChanged(AttributeEvent event);

	void attrRemoved(AttributeEvent event);

	/**
	 * WatchList dispatches only changes and removals, never this.
	 */
	void attrContentQueried(AttributeEvent event);

	void queryAttrContentFailed(AttributeEvent event);
}
