package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * The <code>CapabilityService </code> interface provides a general set of
 * services to the Sametime Community Services library. Use the Capability
 * Service to provide the ability to advertise the capabilities that you
 * support and to interrogate the capabilities that other users in the community
 * support.<p>
 *
 * <p>To use this Capability Service, use the following steps: <br>
 * <ol>
 *   <li>Create and initialize an <code>STSession</code>. See
 *       <code>STSession</code>.</li>
 *   <li>Create an implementation of
 *       <code>CapabilitiesServiceListener</code>.</li>
 *   <li>Do a <code>getCompApi</code> to obtain a <code>CapabilityService</code>
 *       object and add an instance of the class from Step 2 to the
 *       <code>CapabilityService </code>object.</li>
 *   <li>Call the <code>setMyCapability</code> method to advertise your
 *       capabilities.</li>
 *   <li>Call the <code>subscribeToUserCapability</code> or
 *       <code>subscribeToGroupCapability</code> method to obtain the
 *       capabilities of other users.</li>
 * </ol>
 *
 * @see CapabilitiesServiceListener
 * @see Capability
 * @see CapabilityEvent
 *
 */
public interface CapabilityService extends STCompApi {

    /**
     * The unique component name of this component.
     */
    String COMP_NAME =
            "com.pelrara.sametime.capability.CapabilityComp";

    /**
     * Advertise a capability.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param capabilityId the id of my capability to be advertised
     * @param value Any data associated with the capability id
     */
    void setMyCapability(int capabilityId, byte[] value);

    /**
     * Remove one of my public capabilities that have previously been
     * advertised. This API is used to remove a specific capability.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param capabilityId the id of the capability to be removed from the
     *  user's public capabilities.
     */
    void removeMyCapability(int capabilityId);

    /**
     * Subscribe to one of my own capabilities.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param capabilityId the id of the capability to be subscribed to.
     *
     */
    void subscribeToMyCapability(int capabilityId);

    /**
     * Subscribe to a specific capability of a user.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param user the user to be monitored
     * @param capabilityId to subscribe to
     */
    void subscribeToUserCapability(STUser user, int capabilityId);

    /**
     * Subscribe to a specific capability of a group.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param group the group to be monitored
     * @param capabilityId to subscribe to
     */
    void subscribeToGroupCapability(STGroup group, int capabilityId);

    /**
     * Unsubscribe from any capabilities of another user that you have
     * previously subscribed to
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param user the user to be unsubscribed from
     */
    void unSubscribeFromUser(STUser user);

    /**
     * Unsubscribe from a specific capability of a user that you have
     * previously subscribed to.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param user the user to be unsubscribed from
     * @param capabilityId a particular capability belonging to the user to be
     *     unsubscribed from
     */
    void unSubscribeFromUserCapability(STUser user, int capabilityId);

    /**
     * Unsubscribe to all of capabilities of a particular group
     * that you have previously subscribed to.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param group the group to be unsubscribed from
     */
    void unSubscribeFromGroup(STGroup group);

    /**
     * Unsubscribe a specific capability of a group that you have previously
     * subscribed to.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param group the group to be unsubscribed from
     * @param capabilityId a particular capability belonging to the group to be
     *     unsubscribed from
     */
    void unSubscribeFromGroupCapability(STGroup group, int capabilityId);

    /**
     * Unsubscribe from one of my own capabilities.
     *
     * <p><b>Usage Requirements:</b> The CapabilityService must be created and
     *     started before calling this function.  Refer to the description of
     *     STSession.start.</p>
     *
     * @param capabilityId a particular capability belonging to me to be
     *     unsubscribed from
     */

    void unSubscribeFromMyCapability(int capabilityId);

    /**
     * Adds a listener that is notified when the Capability service becomes
     * available or unavailable.
     *
     * @param listener the CapabilitiesServiceListener
     */
    void addCapabilitiesServiceListener(
            CapabilitiesServiceListener listener);

    /**
     * Remove the listener previously added.
     *
     * @param listener The original CapabilitiesServiceListener
     */
    void removeCapabilitiesServiceListener(
            CapabilitiesServiceListener listener);
}
