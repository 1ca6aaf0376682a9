/*
 * Carries the service type that the kernel reports it sensed; STBase queues it and passes it to
 * each ServiceListener, always under the single id SERVICE_AVAILABLE.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * A service that the server reports available.
 */
public class ServiceEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	static final int SERVICE_AVAILABLE = 3;

	private final int m_serviceType;

	ServiceEvent(Object source, int serviceType) {
		super(source, SERVICE_AVAILABLE);
		m_serviceType = serviceType;
	}

	public int getServiceType() {
		return m_serviceType;
	}
}
