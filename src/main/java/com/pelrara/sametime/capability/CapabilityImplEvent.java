package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STObject;

/**
 * This is a private event used in the implementation.
 */
public class CapabilityImplEvent extends STEvent {

    private static final long serialVersionUID = 1L;

	/**
     * A published or removed attribute
     */
    private final int m_capabilityId;

    /**
     * An attribute value
     */
    private final byte[] m_value;

    /**
     * A user or group to represent a capability
     */
    private final STObject m_userOrGroup;
    /**
     * Set my attribute
     */
    static final int SET_MY_CAPABILITY = 1;
    /**
     * Subscribe to my capability
     */
    static final int SUBSCRIBE_TO_MY_CAPABILITY = 2;
    /**
     * Subscribe to a user's individual capability
     */
    static final int SUBSCRIBE_TO_USER_CAPABILITY = 3;
    /**
     * Subscribe to a group's capability
     */
    static final int SUBSCRIBE_TO_GROUP = 4;
    /**
     * Remove my capability
     */
    static final int REMOVE_MY_CAPABILITY = 11;
    /**
     * Unsubscribe from my capability
     */
    static final int UNSUBSCRIBE_FROM_MY_CAPABILITY = 20;
    /**
     * Unsubscribe from all of a user's capabilities
     */
    static final int UNSUBSCRIBE_FROM_USER = 30;
    /**
     * Unsubscribe a user capability
     */
    static final int UNSUBSCRIBE_FROM_USER_CAPABILITY = 31;
    /**
     * Unsubscribe from all of a group's capabilities
     */
    static final int UNSUBSCRIBE_FROM_GROUP = 40;
    /**
     * Unsubscribe a group capability
     */
    static final int UNSUBSCRIBE_FROM_GROUP_CAPABILITY = 41;

    /**
     * Package-private constructor
     *
     * @param source
     * @param type
     * @param capabilityId
     * @param value
     */
    CapabilityImplEvent(Object source, int type, int capabilityId,
            byte[] value) {
        // This form carries a capability id and a value; it is used for set-my-capability
        // requests.
        super(source, type);
        m_capabilityId = capabilityId;
        m_value = value;
        m_userOrGroup = null;
    }

    /**
     * Package-private constructor
     *
     * @param source
     * @param type
     * @param capabilityId
     */
    CapabilityImplEvent(Object source, int type, int capabilityId) {
        // This form carries only a capability id, so the value is null.
        super(source, type);
        m_capabilityId = capabilityId;
        m_userOrGroup = null;
        m_value = null;
    }

    /**
     * Package-private constructor
     *
     * @param source
     * @param type
     * @param userOrGroup
     * @param capabilityId
     */
    CapabilityImplEvent(Object source, int type,
            STObject userOrGroup, int capabilityId) {
        // This form carries both a target and a capability id, for per-capability subscribe and
        // unsubscribe requests.
        super(source, type);
        m_userOrGroup = userOrGroup;
        m_capabilityId = capabilityId;
        m_value = null;
    }

    /**
     * Package-private constructor
     *
     * @param source
     * @param type
     * @param userOrGroup
     */
    CapabilityImplEvent(Object source, int type, STObject userOrGroup) {
        // This form is used when unsubscribing from all of an object's capabilities, so the
        // capability id is 0 and is never read.
        super(source, type);
        m_userOrGroup = userOrGroup;
        m_value = null;
        m_capabilityId = 0;
    }

    /**
     * getCapabilityId
     *
     * @return int
     */
    int getCapabilityId() {
        return m_capabilityId;
    }

    /**
     * getValue
     *
     * @return byte[]
     */
    byte[] getValue() {
        // The array is returned as stored, so the caller sees the same bytes that were passed to
        // the constructor.
        return m_value;
    }

    /**
     * getUserOrGroup
     *
     * @return STObject
     */
    STObject getUserOrGroup() {
        return m_userOrGroup;
    }
}
