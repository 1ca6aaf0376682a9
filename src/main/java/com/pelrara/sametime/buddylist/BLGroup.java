package com.pelrara.sametime.buddylist;

/**
 * A group of a classic buddy list.
 */
public abstract class BLGroup {

	private final String m_blId;

	private final String m_name;

	private final boolean m_open;

	/**
	 * @param blId the group's id in the list; a nested private group's id joins the names of its
	 * path with "$ICTNESTED$".
	 */
	protected BLGroup(String blId, String name, boolean open) {
		// The id, name and open state are fixed once built; changing one means building a new
		// group.
		m_blId = blId;
		m_name = name;
		m_open = open;
	}

	public String getBLId() {
		return m_blId;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * @return true if the group is shown open.
	 */
	public boolean getGroupOpenStatus() {
		return m_open;
	}
}
