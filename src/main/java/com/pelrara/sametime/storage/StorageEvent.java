package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * A request to the storage service, its reply, or a change of the service. Requests and replies
 * travel on the storage channel with their event id as the message type, in one layout:
 * [int request id][int result][int count] and count times [int key][bytes value]. A query
 * carries the keys it asks for with empty values; an update carries the keys stored by another
 * login, with request id 0.
 */
public class StorageEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The request and reply ids are also the message types on the channel. Changing one changes
	 * what is sent to the server or matched from it.
	 */
	public static final int QUERY_ATTR = 1;

	public static final int STORE_ATTR = 2;

	public static final int ATTR_QUERIED = 0x11;

	public static final int ATTR_STORED = 0x12;

	public static final int ATTR_UPDATED = 0x13;

	/**
	 * The service ids never travel on the channel. Only StorageImpl raises them, with a null
	 * request id.
	 */
	public static final int SERVICE_AVAILABLE = 0x21;

	public static final int SERVICE_UNAVAILABLE = 0x22;

	private final Integer m_requestId;

	private final int m_result;

	private final Vector m_attrList;

	/**
	 * @param attrList the attributes (STAttribute)
	 */
	public StorageEvent(Object source, int id, Integer requestId, int result, Vector attrList) {
		super(source, id);
		m_requestId = requestId;
		m_result = result;
		m_attrList = attrList;
	}

	/**
	 * Reads a storage message.
	 */
	public StorageEvent(Object source, int id, NdrInputStream in) throws IOException {
		super(source, id);
		// Fields are read in the order that dump writes them.
		m_requestId = Integer.valueOf(in.readInt());
		m_result = in.readInt();
		// The count comes from the message. A count of 0 or less gives an empty list.
		int count = in.readInt();
		m_attrList = new Vector();
		for (int i = 0; i < count; i++) {
			int key = in.readInt();
			m_attrList.addElement(new STAttribute(key, in.readBytes()));
		}
	}

	/**
	 * Writes the event as a storage message.
	 */
	public void dump(NdrOutputStream out) throws IOException {
		// The request id must not be null. Only requests, which always carry an id from
		// StorageComp, are dumped.
		out.writeInt(m_requestId.intValue());
		out.writeInt(m_result);
		out.writeInt(m_attrList.size());
		for (int i = 0; i < m_attrList.size(); i++) {
			STAttribute attr = (STAttribute) m_attrList.elementAt(i);
			out.writeInt(attr.getKey());
			out.writeBytes(attr.getValue());
		}
	}

	public Integer getRequestId() {
		return m_requestId;
	}

	/**
	 * @return 0 on success, else the reason of the failure.
	 */
	public int getRequestResult() {
		return m_result;
	}

	/**
	 * @return the attributes (STAttribute) asked for, found or stored.
	 */
	public Vector getAttrList() {
		return m_attrList;
	}

	/**
	 * @return the keys of the attributes.
	 */
	public int[] getUpdatedKeys() {
		// One key per attribute, in list order, with duplicates kept. An update with two
		// attributes under key 5 gives {5, 5}.
		int[] keys = new int[m_attrList.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = ((STAttribute) m_attrList.elementAt(i)).getKey();
		}
		return keys;
	}
}
