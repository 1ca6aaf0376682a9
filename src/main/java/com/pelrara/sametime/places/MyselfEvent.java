package com.pelrara.sametime.places;

/**
 * An event of the user in a place: the messages other members send to it, and its moves between
 * sections.
 */
public class MyselfEvent extends PlacesEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The same value as the first report id of other event classes; MyselfInPlace checks the
	 * event's class before its id.
	 */
	static final int TEXT_RECEIVED = 0x80000001;

	static final int DATA_RECEIVED = 0x80000002;

	private PlaceMember m_sender;

	private String m_text;

	private Section m_section;

	MyselfEvent(MyselfInPlace myself, int id, int reason) {
		super(myself, id);
	}

	MyselfEvent(MyselfInPlace myself, int id, Section section) {
		super(myself, id);
		m_section = section;
	}

	/**
	 * @param scope the members the text went to: 1 this user, 2 its section, 3 the whole place,
	 * -1 unknown
	 */
	MyselfEvent(MyselfInPlace myself, int id, PlaceMember sender, int scope, String text) {
		super(myself, id);
		m_sender = sender;
		m_text = text;
	}

	MyselfEvent(MyselfInPlace myself, int id, PlaceMember sender, int scope, int type, byte[] data) {
		super(myself, id);
		m_sender = sender;
	}

	public MyselfInPlace getMyself() {
		return (MyselfInPlace) getSource();
	}

	public PlaceMember getSender() {
		return m_sender;
	}

	public String getText() {
		return m_text;
	}

	/**
	 * Only for events made with a section; otherwise m_section is null and this throws
	 * NullPointerException.
	 */
	Integer getSectionId() {
		return m_section.getMemberId();
	}
}
