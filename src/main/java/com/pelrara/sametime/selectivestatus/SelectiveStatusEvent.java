package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * A request of SelectiveStatusComp to SelectiveStatusImpl (update 4, remove 3), or a report of
 * SelectiveStatusImpl: the service is available (81) or unavailable (82), a list was created or
 * updated (-32766) or removed (-32765), an update (-32750) or a remove (-32749) failed.
 */
public class SelectiveStatusEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * SelectiveStatusComp passes ids 3 and 4 on as requests and takes every other id as a report,
	 * so a new request id must be added to its check.
	 */
	static final int REMOVE_STATUS_LIST = 3;

	static final int UPDATE_STATUS_LIST = 4;

	static final int SERVICE_AVAILABLE = 81;

	static final int SERVICE_UNAVAILABLE = 82;

	static final int STATUS_LIST_UPDATED = -32766;

	static final int STATUS_LIST_REMOVED = -32765;

	static final int STATUS_LIST_UPDATE_FAILED = -32750;

	static final int STATUS_LIST_REMOVE_FAILED = -32749;

	private final SelectiveStatusList m_list;

	private final String m_listId;

	private final int m_reason;

	/**
	 * No list, no list id and reason 0, as in the service-available report.
	 */
	SelectiveStatusEvent(Object source, int id) {
		this(source, id, null, null, 0);
	}

	/**
	 * @param reason the reason the channel closed, or the status of a failed request
	 */
	SelectiveStatusEvent(Object source, int id, int reason) {
		this(source, id, null, null, reason);
	}

	SelectiveStatusEvent(Object source, int id, SelectiveStatusList list) {
		// The list must not be null. Its id is read once, here.
		this(source, id, list, list.getListId(), 0);
	}

	SelectiveStatusEvent(Object source, int id, String listId) {
		this(source, id, null, listId, 0);
	}

	SelectiveStatusEvent(Object source, int id, String listId, int reason) {
		this(source, id, null, listId, reason);
	}

	/**
	 * Every constructor ends here. The reason is 0 unless one is given, and the list and id are
	 * null unless given.
	 */
	private SelectiveStatusEvent(Object source, int id, SelectiveStatusList list, String listId, int reason) {
		super(source, id);
		m_list = list;
		m_listId = listId;
		m_reason = reason;
	}

	/**
	 * @return the list of a request or of an update, else null
	 */
	public SelectiveStatusList getList() {
		return m_list;
	}

	/**
	 * @return the id of the list concerned, or null when the event concerns none
	 */
	public String getListId() {
		return m_listId;
	}

	/**
	 * @return the status of a failed request or the reason the service went down, an STError code
	 */
	public int getReason() {
		return m_reason;
	}
}
