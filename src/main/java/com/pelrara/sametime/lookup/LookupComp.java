package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The LookupComp class provides an implementation for the lookup service
 * component. This class should be instantiated by the application programmer
 * to incorporate the lookup service into the application.
 * @see com.pelrara.sametime.lookup.LookupService
 */

public class LookupComp extends STComp implements LookupService {

	/** @undocumented */
    private Vector m_lookupListeners = new Vector();		//vector of LookupServiceListener

    //from request id to the requesting object
	/** @undocumented */
    private Hashtable m_groupGetterTable = new Hashtable();
	/** @undocumented */
    private Hashtable m_groupSizeGetterTable = new Hashtable();
    private Hashtable m_requestedGroups = new Hashtable();
	/** @undocumented */
    private Hashtable m_resolverTable = new Hashtable();
	/** @undocumented */
    private Hashtable m_resolveRequests = new Hashtable();

	/** @undocumented */
    private LookupImpl m_impl = null;

    private CommunityService m_comm;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.lookup");
    private String m_logHeader = "";
    private STSession m_session;

	/**
	 * Constructor
	 * @undocumented
	 */
    public LookupComp(STSession s_session) throws DuplicateObjectException {
        super("com.pelrara.sametime.lookup.LookupComp", s_session);
        // The implementation is created before registration so events sent once this component is
        // registered have a handler.
        m_impl = new LookupImpl(s_session);
        m_logHeader = "[LOOKUP::"+getSession().toString()+"] ";
        // Registration happens under getName(), the component name passed to the superclass.
        s_session.registerComponent(getName(), this);
        m_session = s_session;
        // The community service may not be loaded yet and is then null; componentLoaded fills it
        // in later.
        m_comm = (CommunityService)s_session.getCompApi("com.pelrara.sametime.community.STBase");
    }

	/** @undocumented */
	@Override
    protected void start() {
        if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
            m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "start", this + " Started");
        }
    }

	/**
	 * Shuts down processing, and disables this component. The application programmer 
     * should just discard any references to the component for memory management to 
 	 * release the component's resources.
	 */
	@Override
    protected void stop() {
        // The implementation is stopped once and cleared, so a second stop skips it.
        super.stop();
        if (m_impl != null) {
            m_impl.stop();
            m_impl = null;
        }

        if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
            m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "stop", this + " Stopped");
        }
    }

	/**
	 * Creates a resolver used to resolve user names to a list of possible 
     * matches, using the specified criteria.
	 * @param onlyUnique Boolean indicating whether a lookup returns only unique matches.
     * When the value is true, the system returns either a single match, or no match at all.
     * When more than one match exists, the system resolves the name to a conflict, 
     * and returns no matches.
	 * @param exhaustiveLookup Boolean indicating whether the Lookup Service searches 
     * using an exhaustive search, or a nonexhaustive search.
	 * @param resolveUsers Boolean indicating whether users are a valid match.
	 * @param resolveGroups Boolean indicating whether groups are a valid match.
	 * @return Newly-created Resolver instance.
	 */
	@Override
    public Resolver createResolver(boolean onlyUnique, boolean exhaustiveLookup,
            boolean resolveUsers, boolean resolveGroups) {
        if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
            m_logger.finest(m_logHeader + 
                    "Creating Resolver.  onlyUnique=" + onlyUnique + 
                    " exhaustiveLookup=" + exhaustiveLookup +
                    " resolveUsers=" + resolveUsers +
                    " resolveGroups=" + resolveGroups);
        }
        return new Resolver(this, onlyUnique, exhaustiveLookup, resolveUsers, resolveGroups);
    }

	/**
	 * Creates a GroupContentGetter used to resolve the content of a group.
	 * @return Newly-created GroupContentGetter instance.
	 */
	@Override
    public GroupContentGetter createGroupContentGetter() {
        return new GroupContentGetter(this);
    }

	/**
	 * Creates a GroupSizeGetter used to obtain a list of group sizes for 
     * a list of STId objects.
	 * @return Newly-created GroupSizeGetter instance.
	 */
	@Override
    public GroupSizeGetter createGroupSizeGetter() {
        return new GroupSizeGetter(this);
    }

	/**
      * Adds a lookup service listener. @see #removeLookupServiceListener(LookupServiceListener)
	 * @param l Class that implements LookupServiceListener
	 */
	@Override
    public synchronized void addLookupServiceListener(LookupServiceListener l) {
        // Listeners are copied on write, so dispatch can enumerate the current vector while
        // listeners are added or removed without a concurrent modification.
        Vector v = (Vector)m_lookupListeners.clone();
        v.addElement(l);
        m_lookupListeners = v;
    }


	/**
	 * Removes a lookup service listener. @see #addLookupServiceListener(LookupServiceListener)
	 * @param l Class that implements LookupServiceListener
	 */
	@Override
    public synchronized void removeLookupServiceListener(LookupServiceListener l) {
        Vector v = (Vector)m_lookupListeners.clone();
        v.removeElement(l);
        m_lookupListeners = v;
    }

	
	/** @undocumented */
    protected void resolveNames(String arguments[], boolean unique, boolean exhaustive,
            boolean resolveUser, boolean resolveGroup, Resolver r) {
        if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
            String argStr = "";
            for (int loop=0; loop < arguments.length; loop++) {
                argStr += arguments[loop]+",";
            }
            // Drops the trailing comma; with no arguments the string stays empty and is left
            // alone.
            if (argStr.length()>0) {
                argStr = argStr.substring(0, argStr.length()-1);
            }
            m_logger.finest(m_logHeader + "LookupComp.resolveNames("+argStr+")");
        }

        // The same fresh id keys both the resolver and its original names, so the failure path can
        // hand back the requested names.
        Integer id = STCompPart.getUniqueId();
        m_resolverTable.put(id, r);
        m_resolveRequests.put(id, arguments);

        sendEvent(new ResolveImplEvent(this, ResolveImplEvent.RESOLVE, id, arguments,
            unique, exhaustive, resolveUser, resolveGroup));
    }

	/**
	 * Gets the content of a specific group.
	 * @param stg STGroup to query users for.
	 * @param getter GroupContentGetter used to query the content.
	 */
    void getGroupContent(STGroup stg, GroupContentGetter getter) {
        Integer id = STCompPart.getUniqueId();
        m_groupGetterTable.put(id, getter);
        // The requested group is stored only so the failure path can check that it was tracked;
        // success simply discards it.
        m_requestedGroups.put(id, stg);

        sendEvent(new GroupContentEvent(this, GroupContentEvent.GET_CONTENT, id, stg));
    }

	/**
	 * Gets the list of group sizes for a list of STId objects.
	 * @param stids STId[] of users to query group size for.
	 * @param getter GroupSizeGetter used to query group size.
	 */
    void getGroupsSize(STId[] stids, GroupSizeGetter getter) {
        Integer id = STCompPart.getUniqueId();
        // Size requests are tracked only by getter; no argument copy is kept, unlike resolve and
        // content requests.
        m_groupSizeGetterTable.put(id, getter);

        // Type 2 marks a size query on the same event class that type 1 uses for a content query.
        sendEvent(new GroupContentEvent(this, 2, id, stids));
    }

	/** @undocumented */
    @Override
    protected void processSTEvent(STEvent s_event) {
        if (s_event instanceof ResolveImplEvent) {
            processResolveImplEvent((ResolveImplEvent)s_event);
        } else if (s_event instanceof GroupContentEvent) {
            processGroupContentEvent((GroupContentEvent)s_event);
        } else if (s_event instanceof LookupEvent) {
            processLookupEvent((LookupEvent)s_event);
        } else {
            super.processSTEvent(s_event);
        }
    }

	/** @undocumented */
    protected void processLookupEvent(LookupEvent l_event) {
        // The enumeration is taken from the vector current at dispatch time; listeners added
        // during dispatch are not notified of this event.
        Enumeration e_listeners = m_lookupListeners.elements();
        // The source is reset to this component so listeners see the service they registered with.
        l_event.setSource(this);

        while (e_listeners.hasMoreElements()) {
            LookupServiceListener l_listener = (LookupServiceListener) e_listeners.nextElement();
            l_listener.serviceAvailable(l_event);
        }
    }

	/** @undocumented */
    protected void processResolveImplEvent(ResolveImplEvent rie_event) {
        // Event ids are compared against fixed constants; any other id, including outgoing request
        // ids, is left unconsumed.
        switch(rie_event.getId()) {
            case ResolveImplEvent.RESOLVED:
                namesResolved(rie_event);
                rie_event.setConsumed(true);
                break;
            case ResolveImplEvent.RESOLVE_FAILED:
                resolveNamesFailed(rie_event);
                rie_event.setConsumed(true);
                break;
            default:
                break;
        }
    }

	/** @undocumented */
	protected void processGroupContentEvent(GroupContentEvent gce_event) {
        // Ids here split into content success and failure, and size success and failure; any other
        // id is ignored.
        switch(gce_event.getId()) {
        case GroupContentEvent.CONTENT_QUERIED:
            gotGroupContent(gce_event);
            gce_event.setConsumed(true);
            break;
        case GroupContentEvent.CONTENT_FAILED:
            groupContentFailed(gce_event);
            gce_event.setConsumed(true);
            break;
        case -2147483645:
            gotGroupsSize(gce_event);
            gce_event.setConsumed(true);
            break;
        case -2147483644:
            groupsSizeFailed(gce_event);
            gce_event.setConsumed(true);
            break;
        }
	}

	/** @undocumented */
    void namesResolved(ResolveImplEvent rie_event) {
        Integer resolveId = rie_event.getResolveId();
        ResolveResponse[] responses = rie_event.getMatches();
        // Entries are removed on reply so each request id is answered once and the tables do not
        // grow with completed requests.
        Resolver r = (Resolver)m_resolverTable.remove(resolveId);
        m_resolveRequests.remove(resolveId);

        // A null match array in this event throws here; the failure path only forwards events that
        // carry matches.
        for (int i = 0; i < responses.length; i++) {
            resolved(r, responses[i]);
        }
    }

	/** @undocumented */
    protected void resolved(Resolver r_resolver, ResolveResponse rr_response) {
        /* Matches get the community name of my own user instance */
        Login l_login = this.m_comm.getLogin();
        if(l_login == null) {
            return;
        }

        STUserInstance myUserInstance = l_login.getMyUserInstance();
		if(myUserInstance == null)
			return;
		
        // An empty community name means matches keep the ids they arrived with; only a non-empty
        // name triggers the copies made below.
        String communityName = myUserInstance.getCommunityName();

        String[] names = new String[1];
        names[0] = rr_response.m_resolveString;

        // Matches are rewritten with the community name of this session's own user instance, so a
        // resolve response is dropped without notifying the resolver when there is no login or no
        // user instance yet.
        if (rr_response.m_statusCode != 0)
            r_resolver.resolveFailed(names, rr_response.m_statusCode);
        else if (rr_response.m_matches.length == 0)
            r_resolver.resolveFailed(names, -2147287040);
        else if (rr_response.m_matches.length > 1) {
            // If there is a community name, update the users in the
            // response to have this community name.  We don't do groups
            // here.
            if (!communityName.equals("")) {
                for (int k = 0; k < rr_response.m_matches.length; k++) {
                    if ((rr_response.m_matches[k] instanceof STUser)) {
                        rr_response.m_matches[k] = createUserWithCommunityName(
                            (STUser) rr_response.m_matches[k], communityName);
                    }
                }
            }
            // More than one match is reported as a conflict with all matches, even when the
            // resolver was created with onlyUnique; only users get the community name here, groups
            // are passed as received.
            r_resolver.resolveConflict(rr_response.m_resolveString, rr_response.m_matches);
        } else
            if ((rr_response.m_matches[0] instanceof STUser)) {
                STUser user = (STUser) rr_response.m_matches[0];
            
                // If there is a community name, set the user to have
                // this community name.
                if (!communityName.equals("") && (rr_response.m_matches[0] instanceof STUser)) {
                    user = createUserWithCommunityName(
                        (STUser) rr_response.m_matches[0], communityName);
                }
                r_resolver.resolved(rr_response.m_resolveString, user);
            } else
                if ((rr_response.m_matches[0] instanceof STGroup)) {
                    STGroup stgroup = (STGroup) rr_response.m_matches[0];        
                    // If there is a community name, set the group to have
                    // this community name.
                    if (!communityName.equals("") && (rr_response.m_matches[0] instanceof STGroup)) {
                        stgroup = createGroupWithCommunityName(
                            (STGroup) rr_response.m_matches[0], communityName);
                    }
                    r_resolver.resolved(rr_response.m_resolveString, stgroup);
                }
    }

	/** @undocumented */
    void resolveNamesFailed(ResolveImplEvent rie_event) {
        // A failure event that still carries matches is handled as a normal resolution, so each
        // partial response reaches the resolver individually.
        if(rie_event.getMatches()==null || rie_event.getMatches().length<=0) {
            Integer resolveID = rie_event.getResolveId();
            // Both tables are keyed by the same request id, so removing from both keeps them in
            // step; a repeated or unknown id yields a null resolver here.
            Resolver r = (Resolver) m_resolverTable.remove(resolveID);
            String[] arguments = (String[]) m_resolveRequests.remove(resolveID);

            r.resolveFailed(arguments, rie_event.getReason());
        } else {
            namesResolved(rie_event);
        }
    }

	/** @undocumented */
    void gotGroupContent(GroupContentEvent event) {
        Integer requestId = event.getRequestId();
        GroupContentGetter getter = (GroupContentGetter) m_groupGetterTable.remove(requestId);
        m_requestedGroups.remove(requestId);

        // A missing getter fails the assertion and then throws on the call below.
        Debug.stAssert(getter != null);
        getter.groupContentQueried(event);
    }

	/** @undocumented */
    void groupContentFailed(GroupContentEvent event) {
        Integer requestId = event.getRequestId();
        GroupContentGetter getter = (GroupContentGetter) m_groupGetterTable.remove(requestId);
        STGroup myGroup = (STGroup) m_requestedGroups.remove(requestId);

        // The assertion checks both lookups, but only a present getter is notified, so a missing
        // group alone does not stop the callback.
        Debug.stAssert(getter != null && myGroup != null);
        if (getter != null) {
            getter.queryGroupContentFailed(event);
        }
    }

	/** @undocumented */
    void groupsSizeFailed(GroupContentEvent event) {
        Integer requestId = event.getRequestId();
        GroupSizeGetter getter = (GroupSizeGetter) m_groupSizeGetterTable.remove(requestId);

        Debug.stAssert(getter != null);
        getter.queryGroupsSizeFailed(event);
    }

	/** @undocumented */
    void gotGroupsSize(GroupContentEvent event) {
        Integer requestId = event.getRequestId();
        GroupSizeGetter getter = (GroupSizeGetter) m_groupSizeGetterTable.remove(requestId);

        Debug.stAssert(getter != null);
        getter.groupsSizeQueried(event);
    }

	/** @undocumented */
    private STUser createUserWithCommunityName(STUser user, String communityName) {
        // Keeps the original id string and replaces only the community, so "u1" from the server
        // becomes "u1" in this session's community.
        STId userId = new STId(user.getId().getId(), communityName);
        return new STUser(userId, user.getName(), user.getDesc(), user.getNickName());
    }

	/** @undocumented */
    private STGroup createGroupWithCommunityName(STGroup stgroup, String communityName) {
        STId groupId = new STId(stgroup.getId().getId(), communityName);
        return new STGroup(groupId, stgroup.getName(), stgroup.getDesc());
    }


	/** @undocumented */
	@Override
	protected void componentLoaded(STCompApi api)
	{
		// Only the first community service seen is kept, and a service obtained in the constructor
		// is never replaced.
		if(m_comm == null && api instanceof CommunityService)
			m_comm = (CommunityService)api;
	}
}
