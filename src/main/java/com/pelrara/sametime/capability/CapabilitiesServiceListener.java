/*
 * Callbacks for capability service events; for each event, CapabilityComp calls at most one of
 * them on each listener, chosen by the event id.
 */
package com.pelrara.sametime.capability;

public interface CapabilitiesServiceListener {

    
    public void capabilityServiceAvailable(CapabilityEvent capabilityEvent);

    
    public void capabilityServiceUnavailable(CapabilityEvent capabilityEvent);

    
    public void capabilityChanged(CapabilityEvent capabilityEvent);

    
    public void myCapabilitySetFailed(CapabilityEvent capabilityEvent);

    
    public void myCapabilityRemoveFailed(CapabilityEvent capabilityEvent);

    
    public void capabilityRemoved(CapabilityEvent capabilityEvent);
}
