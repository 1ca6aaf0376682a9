package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * Each constructor is for particular event ids, checked by assert only when assertions are
 * enabled. Fields that a constructor does not use are set to -1 or null.
 */
public class CapabilityEvent extends STEvent {

    
	static final int CAPABILITY_SERVICE_AVAILABLE = 50;

    
    static final int CAPABILITY_SERVICE_UNAVAILABLE = 52;

    
    static final int CAPABILITY_CHANGED = 54;

    
    static final int CAPABILITY_PUBLISH_FAILED = 56;

    
    static final int CAPABILITY_REMOVE_FAILED = 57;

    
    static final int CAPABILITY_REMOVED = 58;
	private static final long serialVersionUID = 1L;
	private final Capability m_capabilities[];
	private final int m_capabilityId;
	private final int m_reason;
	private final byte m_value[];
	private final STUser m_user;
	private final STGroup m_group;


    

	CapabilityEvent(Object source, int id, STUser user, STGroup group, int capabilityId, Capability[] capabilities)
	{
		super(source, id);

		m_user = user;
		m_group = group;
		m_capabilities = capabilities;
		m_capabilityId = capabilityId;
		m_reason = -1;
		m_value = null;

		// This constructor is for change events, which carry the user, the group and the
		// capabilities array.
		assert id == CAPABILITY_CHANGED;
	}

    

	CapabilityEvent(Object source, int id, STUser user, STGroup group, int capabilityId)
	{
		super(source, id);

		m_user = user;
		m_group = group;
		m_capabilities = null;
		m_capabilityId = capabilityId;
		m_reason = -1;
		m_value = null;

		assert id == CAPABILITY_REMOVED;

	}

    

	/**
	 * This constructor is for publish or remove failures of a single capability id, with a reason
	 * code.
	 */
	CapabilityEvent(Object source, int id, int capabilityId, int reason)
	{
		super(source, id);

		m_capabilities = null;
		m_reason = reason;
		m_user = null;
		m_group = null;
		m_value = null;
		m_capabilityId = capabilityId;

		assert id == CAPABILITY_PUBLISH_FAILED || id == CAPABILITY_REMOVE_FAILED;
	}

    

	/**
	 * This constructor is for a publish failure covering a whole capabilities array; the
	 * capability id is -1.
	 */
	CapabilityEvent(Object source, int id, Capability[] capabilities, int reason)
	{
		super(source, id);

		m_capabilities = capabilities;
		m_reason = reason;
		m_user = null;
		m_group = null;
		m_value = null;
		m_capabilityId = -1;

		assert id == CAPABILITY_PUBLISH_FAILED;

	}

    

	CapabilityEvent(Object source, int id)
	{
		super(source, id);

		assert id == CAPABILITY_SERVICE_AVAILABLE || id == CAPABILITY_SERVICE_UNAVAILABLE;

		m_value = null;
		m_reason = -1;
		m_user = null;
		m_group = null;
		m_capabilities = null;
		m_capabilityId = -1;
	}

    
	public int getReason() {
		return m_reason;
	}

    
	public STUser getSTUser() {
		return m_user;
	}

    
	/**
	 * Returns the STGroup involved in this event
	 */
	public STGroup getSTGroup() {
		return m_group;
	}

    
	/**
	 * Returns the byte value of this event; may be <code>null</code>.
	 */
	public byte[] getValue() {
		return m_value;
	}

    
	/**
	 * Returns all {@link Capability}s associated with this event. The result
	 * depends on the type of event and may be <code>null</code>.
	 * 
	 */
	public Capability[] getCapabilities() {
		return m_capabilities;
	}

    
	/**
	 * Returns the capability id of this event, or -1 if it has none.
	 */
	public int getCapabilityId() {
		return m_capabilityId;
	}
	
	/**
	 * Set the new source of the event.
	 * 
	 * @param source The new source of the event.
	 */	
	void setSource(Object source)
	{
		this.source = source;
	}
}
