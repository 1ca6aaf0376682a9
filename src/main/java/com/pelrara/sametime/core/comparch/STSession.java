package com.pelrara.sametime.core.comparch;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named session holding the components of one connection to a community. Components register
 * their API half under their component name; the halves of a component exchange events through
 * the session's event queue, which a thread started by {@link #start()} delivers in order, so
 * network threads and listeners never run inside each other.
 */
public class STSession {

	/** The standard components, community first and storage before the buddy list manager. */
	private static final String[] SEMANTIC_COMPONENTS = {
		"com.pelrara.sametime.community.STBase",
		"com.pelrara.sametime.storage.StorageComp",
		"com.pelrara.sametime.lookup.LookupComp",
		"com.pelrara.sametime.awareness.AwarenessComp",
		"com.pelrara.sametime.places.PlacesComp",
		"com.pelrara.sametime.im.ImComp",
		"com.pelrara.sametime.location.LocationComp",
		"com.pelrara.sametime.filetransfer.FileTransferComp",
		"com.pelrara.sametime.loginattribute.LoginAttributeComp",
		"com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListMgr"
	};

	/**
	 * Live sessions by name, which keeps names unique. Only unloadSession removes an entry.
	 */
	private static final Hashtable<String, STSession> s_sessions = new Hashtable<String, STSession>();

	private final String m_name;

	/**
	 * Keyed by component name. Writes happen under the m_parts lock; deliver reads without it.
	 */
	private final Hashtable<String, STCompApi> m_apis = new Hashtable<String, STCompApi>();

	private final Hashtable<String, STCompImpl> m_impls = new Hashtable<String, STCompImpl>();

	/** Every registered part, in the order of registration. */
	private final ArrayList<STCompPart> m_parts = new ArrayList<STCompPart>();

	/** Pending deliveries: the component name followed by the event. */
	private final LinkedList<Object[]> m_queue = new LinkedList<Object[]>();

	private Thread m_dispatcher = null;

	private boolean m_started = false;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.comparch");

	/**
	 * @param name the session name, unique among the sessions not yet unloaded.
	 * @throws DuplicateObjectException if a session of this name exists.
	 */
	public STSession(String name) throws DuplicateObjectException {
		// Checking and inserting under one lock, so two sessions can't both claim a name.
		synchronized (s_sessions) {
			if (s_sessions.containsKey(name)) {
				throw new DuplicateObjectException("A session named " + name + " already exists");
			}
			s_sessions.put(name, this);
		}
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Creates the standard components. A component whose class cannot be loaded or created is
	 * logged and left out.
	 */
	public void loadSemanticComponents() {
		loadComponents(SEMANTIC_COMPONENTS);
	}

	/**
	 * Creates each named component class through its constructor taking the session. A component
	 * whose class cannot be loaded or created is logged and left out.
	 */
	public void loadComponents(String[] classNames) {
		for (int i = 0; i < classNames.length; i++) {
			try {
				// Each class needs a public constructor taking an STSession, in which the
				// component registers itself.
				Class.forName(classNames[i]).getConstructor(STSession.class).newInstance(this);
			} catch (ClassNotFoundException e) {
				logLoadFailure(classNames[i], null);
			} catch (InvocationTargetException e) {
				// Logs the constructor's own exception rather than the reflective wrapper.
				logLoadFailure(classNames[i], e.getCause());
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				// LinkageError is caught too, so one class with a missing dependency doesn't stop
				// the rest from loading.
				logLoadFailure(classNames[i], e);
			}
		}
	}

	private void logLoadFailure(String className, Throwable t) {
		if (m_logger.isLoggable(Level.WARNING)) {
			m_logger.logp(Level.WARNING, getClass().getName(), "loadComponents",
				"[" + m_name + "] component " + className + (t == null ? " not found" : " not loaded"), t);
		}
	}

	/**
	 * Registers the API half of a component; the parts registered before it are told of it
	 * through componentLoaded.
	 * @throws DuplicateObjectException if a component of this name is registered.
	 */
	public void registerComponent(String name, STCompApi api) throws DuplicateObjectException {
		STCompPart[] earlier;
		synchronized (m_parts) {
			if (m_apis.containsKey(name)) {
				throw new DuplicateObjectException("Component " + name + " already exists in session " + m_name);
			}
			m_apis.put(name, api);
			// Snapshot taken before the new part is added, so it isn't told of itself. Callbacks
			// run outside the lock, so they may register further components.
			earlier = m_parts.toArray(new STCompPart[m_parts.size()]);
			// A plain STCompApi is reachable through getCompApi, but it gets no events, no start
			// or stop and no componentLoaded calls.
			if (api instanceof STCompPart) {
				m_parts.add((STCompPart) api);
			}
		}
		for (int i = 0; i < earlier.length; i++) {
			// Skips the case where the same object is already registered as an earlier part.
			if (earlier[i] != api) {
				earlier[i].componentLoaded(api);
			}
		}
	}

	void registerImpl(String name, STCompImpl impl) throws DuplicateObjectException {
		synchronized (m_parts) {
			if (m_impls.containsKey(name)) {
				throw new DuplicateObjectException("Implementation of " + name + " already exists in session " + m_name);
			}
			m_impls.put(name, impl);
			// An implementation joins the parts for events and life-cycle calls. Nobody is told of
			// it through componentLoaded.
			m_parts.add(impl);
		}
	}

	/**
	 * @return the API of the named component, or null when it is not loaded.
	 */
	public STCompApi getCompApi(String name) {
		return m_apis.get(name);
	}

	/**
	 * Starts the components and the delivery of their events.
	 */
	public void start() {
		STCompPart[] parts;
		synchronized (m_parts) {
			// A second start does nothing.
			if (m_started) {
				return;
			}
			m_started = true;
			// Snapshot. A part registered after this point isn't started by this call.
			parts = m_parts.toArray(new STCompPart[m_parts.size()]);
		}
		// Parts start before the dispatcher, so no event reaches a part before its start.
		for (int i = 0; i < parts.length; i++) {
			parts[i].start();
		}
		synchronized (m_queue) {
			// m_dispatcher is set before the thread runs, so its first m_dispatcher == self check
			// holds.
			m_dispatcher = new Thread(this::dispatch, "STSession " + m_name);
			// Daemon, so an unstopped session doesn't keep the JVM alive.
			m_dispatcher.setDaemon(true);
			m_dispatcher.start();
		}
	}

	/**
	 * Stops the delivery of events, then the components, the last registered first; events still
	 * queued, and those the components send while stopping, wait for the next start.
	 */
	public void stop() {
		STCompPart[] parts;
		synchronized (m_parts) {
			if (!m_started) {
				return;
			}
			m_started = false;
			parts = m_parts.toArray(new STCompPart[m_parts.size()]);
		}
		Thread dispatcher;
		synchronized (m_queue) {
			dispatcher = m_dispatcher;
			m_dispatcher = null;
			// Wakes a waiting dispatcher, which sees it was replaced and exits. Queued events stay
			// in the queue.
			m_queue.notifyAll();
		}
		// an event being delivered is finished first, so no listener runs while the parts stop
		if (dispatcher != null && dispatcher != Thread.currentThread()) {
			try {
				dispatcher.join();
			} catch (InterruptedException e) {
				// Keeps the interrupt status. The parts then stop without waiting for delivery to
				// end.
				Thread.currentThread().interrupt();
			}
		}
		// Reverse order, so a part stops before the parts registered ahead of it.
		for (int i = parts.length - 1; i >= 0; i--) {
			parts[i].stop();
		}
	}

	/**
	 * Stops the session and drops its components, its pending events and its name, which a new
	 * session may then take.
	 */
	public void unloadSession() {
		// Stops first, so no event is delivered while the tables are cleared.
		stop();
		synchronized (m_parts) {
			m_apis.clear();
			m_impls.clear();
			m_parts.clear();
		}
		synchronized (m_queue) {
			m_queue.clear();
		}
		synchronized (s_sessions) {
			// Removes the name only while it still maps to this session. A repeated unload
			// therefore can't drop a newer session of the same name or its helper.
			if (s_sessions.get(m_name) == this) {
				s_sessions.remove(m_name);
				// Dropped with the name, so a new session of this name starts with a fresh helper.
				STSessionHelperMgr.getInstance().removeSTSessionHelper(m_name);
			}
		}
	}

	void queueEvent(String compName, STEvent event) {
		synchronized (m_queue) {
			// Accepted even before start or after stop; delivery waits for the next start.
			m_queue.addLast(new Object[] { compName, event });
			m_queue.notifyAll();
		}
	}

	private void dispatch() {
		Thread self = Thread.currentThread();
		while (true) {
			Object[] delivery;
			synchronized (m_queue) {
				// The loop guards against spurious wake-ups and ends once stop or a restart
				// replaces this thread.
				while (m_dispatcher == self && m_queue.isEmpty()) {
					try {
						m_queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// Replaced: returns without taking an event, so pending events stay for the next
				// dispatcher.
				if (m_dispatcher != self) {
					return;
				}
				delivery = m_queue.removeFirst();
			}
			// Delivered outside the lock, so other threads can queue events while a listener runs.
			deliver((String) delivery[0], (STEvent) delivery[1]);
		}
	}

	/**
	 * Hands the event to the API half and then to the implementation half of the component, until
	 * one of them consumes it.
	 */
	private void deliver(String compName, STEvent event) {
		STCompApi api = m_apis.get(compName);
		// API half first, then the implementation half. A missing half is null and skipped.
		STCompPart[] parts = { api instanceof STCompPart ? (STCompPart) api : null, m_impls.get(compName) };
		for (int i = 0; i < parts.length && !event.isConsumed(); i++) {
			if (parts[i] == null) {
				continue;
			}
			try {
				parts[i].processSTEvent(event);
			} catch (RuntimeException e) {
				if (m_logger.isLoggable(Level.WARNING)) {
					m_logger.logp(Level.WARNING, getClass().getName(), "deliver",
						"[" + m_name + "] " + compName + " failed on event " + event.getId(), e);
				}
			}
		}
	}
}
