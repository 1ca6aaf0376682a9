/*
 * Runs one connection to a community chat server through a session object. start builds and starts
 * a fresh session, fetches the community, buddy list and storage components, and calls login,
 * which sets the login type, initial status and socket connection. This object is also the login
 * listener, so the server's answer comes back through loggedIn or loggedOut. loggedIn, handed to
 * the owning service's execute, fetches the remaining components, wires the service's listeners
 * into them and broadcasts LOGGED_IN. loggedOut detaches those listeners, broadcasts an ERROR
 * intent carrying the reason code, unloads the session and broadcasts LOGGED_OUT, with every
 * component kept on the shared STService.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.syvetia.gomel.andy.chat.AndyApplication;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.domain.Status;
import com.syvetia.gomel.andy.chat.domain.User;
import com.syvetia.gomel.andy.chat.util.ContentProviderHelper;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListService;
import com.pelrara.sametime.chat.invitation.InvitationManager;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.sametime.filetransfer.FileTransferService;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.location.LocationService;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveAdapter;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.storage.StorageService;
import com.pelrara.sametime.userinfo.UserInfoService;

/**
 * SameTime server login service
 */
public class LoginSTService implements LoginListener {

    private static final String TAG = LoginSTService.class.getSimpleName();
    /**
     * The owning service; each component fetched here is stored on it through its setters, and it
     * also supplies most of the listeners wired in.
     */
    private final STService stService;

    /**
     * One adapter instance listens to both the location service and the user info service; it is
     * kept so loggedOut can remove the same instance from each.
     */
    private LocationAdapter locationAdpater;
    /**
     * Both resolver adapters are created anew on each loggedIn and kept so loggedOut removes
     * exactly the instances that were added; they stay null until the first loggedIn gets that
     * far.
     */
    private GroupResolveAdapter groupResolveAdapter;
    private UserResolveAdapter userResolveAdapter;

    /**
     * Replaced on each start; start and loggedOut lock on it around unloadSession.
     */
    private STSession session;

    /**
     * For each user the alert resolver resolves, a User is built, flagged with whether the alert
     * service holds alerts for it, and added to the watch list so its status is tracked.
     */
    private final ResolveListener alertResolveAdapter = new ResolveAdapter() {

        @Override
        public void resolved(final ResolveEvent event) {
            // The work is handed to the service's execute instead of being done inside the
            // resolver callback.
            stService.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "An alerted user has been found.");
                    final User user = new User((STUser) event.getResolved());
                    user.setAlert(stService.getAlertService().hasAlerts(user));
                    stService.getWatchList().addItem(user);
                }
            });
        }
    };


    public LoginSTService(final STService stService) {
        this.stService = stService;
    }

    @Override
    public void loggedIn(final LoginEvent event) {

        stService.execute(new Runnable() {
            @Override
            public void run() {

                final AndyApplication app = (AndyApplication) stService.getApplication();
                // A successful login resets the reconnect counter on the application, so counting
                // starts again from zero after the next drop.
                app.reconnectAttemptsPerformed = 0;

                try {

                    // Multi-chats and typing users in the content provider are cleared before any
                    // listener of the new session is attached and can add fresh ones.
                    ContentProviderHelper.closeAllMultiChats(stService);
                    ContentProviderHelper.removeAllTypingUsers(stService);


                    // The lookup service must be set first, since all three resolvers and the
                    // group content getter below are created from it.
                    stService.setLookupService((LookupService) session.getCompApi("com.pelrara.sametime.lookup.LookupComp"));

                    // The status service is told of changes to the user's own status through the
                    // login object.
                    stService.getCommunityService().getLogin().addMyStatusListener(stService.getStatusService());
                    // The alert resolver looks up the alerted users' ids, so it takes the user
                    // resolver's flags; the group resolver differs in its last two flags.
                    stService.setAlertResolver(stService.getLookupService().createResolver(false, true, true, false));
                    stService.getAlertResolver().addResolveListener(alertResolveAdapter);


                    stService.setGroupResolver(stService.getLookupService().createResolver(false, true, false, true));
                    groupResolveAdapter = new GroupResolveAdapter(stService.getApplication());
                    stService.getGroupResolver().addResolveListener(groupResolveAdapter);

                    stService.setUserResolver(stService.getLookupService().createResolver(false, true, true, false));
                    userResolveAdapter = new UserResolveAdapter(stService.getApplication());
                    stService.getUserResolver().addResolveListener(userResolveAdapter);


                    // The watch list comes from the awareness service and passes status changes of
                    // watched users, including those added by the alert resolver, to the status
                    // service.
                    stService.setAwarenessService((AwarenessService) session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp"));
                    stService.setWatchList(stService.getAwarenessService().createWatchList());
                    stService.getWatchList().addStatusListener(stService.getStatusService());


                    stService.setGroupContentGetter(stService.getLookupService().createGroupContentGetter());
                    stService.getGroupContentGetter().addGroupContentListener(stService.getContactSTService());

                    // The same adapter is added to the user info service below, which is why
                    // loggedOut removes it from both.
                    locationAdpater = new LocationAdapter(stService.getApplication());
                    stService.setLocationService((LocationService) session.getCompApi("com.pelrara.sametime.location.LocationComp"));
                    stService.getLocationService().addLocationServiceListener(locationAdpater);

                    stService.setUserInfoService((UserInfoService) session.getCompApi("com.pelrara.sametime.userinfo.UserInfoComp"));
                    stService.getUserInfoService().addUserInfoListener(locationAdpater);

                    // The manager and the inviter it creates both report to the invitation
                    // service.
                    final InvitationManager invitationManager = new InvitationManager(session);
                    invitationManager.setListener(stService.getInvitationService());
                    stService.setInviter(invitationManager.createInviter());
                    stService.getInviter().setListener(stService.getInvitationService());

                    stService.setPlacesService((PlacesService) session.getCompApi("com.pelrara.sametime.places.PlacesComp"));

                    stService.setImService((InstantMessagingService) session.getCompApi("com.pelrara.sametime.im.ImComp"));

                    stService.getImService().registerImType(1);
                    stService.getImService().addImServiceListener(stService.getImSTService());

                    stService.initStFileTransferService((FileTransferService) session.getCompApi("com.pelrara.sametime.filetransfer.FileTransferComp"));

                    Log.i(TAG, "Logged In into " + event.getCommunity() + " as " + event.getLogin().getMyUserInstance().getId().getId());


                    // The foreground notification is shown only when the preference allows it; the
                    // app_name string resource id serves as the notification id.
                    if (PreferencesUtil.isShowNotification(stService.getApplicationContext())) {
                        stService.startForeground(R.string.app_name, StatusService.buildNotification(stService.getApplicationContext()));
                    }
                    // Sent only after every component above is wired, so receivers can use the
                    // service as soon as they hear it.
                    final Intent loggedInIntent = new Intent("com.syvetia.gomel.andy.chat.util.LOGGED_IN");
                    LocalBroadcastManager.getInstance(stService).sendBroadcast(loggedInIntent);

                    Log.d(TAG, "Initialization has been completed");

                } catch (final Exception e) {
                    // Any failure while wiring ends in a logout instead of leaving a
                    // half-initialized login in place.
                    Log.e(TAG, "An exception occurred while logging in", e);
                    stService.getCommunityService().logout();

                    // A Toast needs a thread with a Looper, so it is posted through the service's
                    // handler rather than shown from this worker.
                    stService.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(stService.getApplication(), R.string.initialization_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void loggedOut(final LoginEvent event) {

        // Teardown runs under the service's lock, and each component is checked for null because
        // the login can end before loggedIn wired it: after a rejected password only the
        // community, buddy list and storage services set by start exist, and loggedIn can stop
        // partway on an exception.
        synchronized (stService) {
            Log.i(TAG, "Initiating shutdown sequence");

            stService.stopForeground(true);
            stService.stopSelf();

            if (stService.getBuddyListService() != null) {
                // The buddy list service is nulled under its own lock, so code locking on it sees
                // either the attached service or null.
                synchronized (stService.getBuddyListService()) {
                    stService.getBuddyListService().removeBuddyListListener(stService.getContactSTService());
                    stService.setBuddyListService(null);
                }
            }

            if (stService.getCommunityService() != null && stService.getCommunityService().getLogin() != null) {
                stService.getCommunityService().getLogin().removeMyStatusListener(stService.getStatusService());
            }

            if (stService.getWatchList() != null) {
                stService.getWatchList().removeStatusListener(stService.getStatusService());
                // The watch list is reset and closed, but the field still holds the closed object
                // until the next loggedIn replaces it.
                stService.getWatchList().reset();
                stService.getWatchList().close();
            }

            if (stService.getGroupContentGetter() != null) {
                stService.getGroupContentGetter().removeGroupContentListener(stService.getContactSTService());
            }

            if (stService.getGroupResolver() != null) {
                stService.getGroupResolver().removeResolveListener(groupResolveAdapter);
            }

            if (stService.getUserResolver() != null) {
                stService.getUserResolver().removeResolveListener(userResolveAdapter);
            }

            if (stService.getLocationService() != null) {
                stService.getLocationService().removeLocationServiceListener(locationAdpater);
            }

            if (stService.getUserInfoService() != null) {
                stService.getUserInfoService().removeUserInfoListener(locationAdpater);
            }

            if (stService.getImService() != null) {
                stService.getImService().removeImServiceListener(stService.getImSTService());
            }

            if (stService.getStorageService() != null) {
                stService.getStorageService().removeStorageServiceListener(stService.getAlertService());
            }

            stService.getNotificationManager().cancelAll();
        }

        Intent i_error;

        final int reason = event.getReason();

        // Sametime login reason codes
        switch (reason) {

            // Reason 0, the ordinary logout, still goes out as an ERROR broadcast with reason 0,
            // so receivers must read the reason to tell it from a failure.
            case 0: {
                Log.i(TAG, "Successfully logged out.");

                i_error = new Intent("com.syvetia.gomel.andy.chat.util.ERROR");
                i_error.putExtra("reason", reason);
                LocalBroadcastManager.getInstance(stService).sendBroadcast(i_error);
                break;
            }

            case -2147483119: {
                i_error = new Intent("com.syvetia.gomel.andy.chat.util.ERROR");
                i_error.putExtra("reason", reason);
                LocalBroadcastManager.getInstance(stService).sendBroadcast(i_error);

                // The %x format prints the int as 32-bit two's complement hex, so each negative
                // code in this switch prints as eight digits starting with 8, for example
                // -2147483119 as 80000211.
                Log.i(TAG, "Incorrect login or password. Return Code = " + String.format("%x", reason));
                break;
            }

            case -2147483095: {
                i_error = new Intent("com.syvetia.gomel.andy.chat.util.ERROR");
                i_error.putExtra("reason", reason);
                LocalBroadcastManager.getInstance(stService).sendBroadcast(i_error);

                Log.w(TAG, "Disconnected due to login from another computer. Return Code = " + String.format("%x", reason));
                break;
            }

            case -2147483129: {
                i_error = new Intent("com.syvetia.gomel.andy.chat.util.ERROR");
                i_error.putExtra("reason", reason);
                LocalBroadcastManager.getInstance(stService).sendBroadcast(i_error);

                Log.w(TAG, "Host unreachable. Return Code = " + String.format("%x", reason));
                break;
            }

            case -2147483623: {
                // This code is broadcast only when the user did not leave through the back button
                // and a session exists; the back-pressed flag is cleared either way, so it affects
                // a single logout.
                if (!stService.isBackPressed()) {
                    if (session != null) {
                        i_error = new Intent("com.syvetia.gomel.andy.chat.util.ERROR");
                        i_error.putExtra("reason", reason);
                        LocalBroadcastManager.getInstance(stService).sendBroadcast(i_error);

                        Log.w(TAG, "Low-level network error occurred. Return Code = " + String.format("%x", reason));
                    }
                }
                stService.setBackPressed(false);
                break;
            }

            // Any other reason is treated as a failed login and forwarded with its code.
            default: {
                i_error = new Intent("com.syvetia.gomel.andy.chat.util.ERROR");
                i_error.putExtra("reason", reason);
                LocalBroadcastManager.getInstance(stService).sendBroadcast(i_error);

                Log.w(TAG, "Failed to login. Return Code = " + String.format("%x", reason));
            }
        }

        // The session is unloaded after the listeners are detached and the reason is broadcast;
        // the field stays set, so the next start unloads it again and stops it before creating a
        // new one.
        if (session != null) {
            synchronized (session) {
                session.unloadSession();
            }
        }

        // LOGGED_OUT goes out last, after the ERROR broadcast for the reason.
        LocalBroadcastManager.getInstance(stService).sendBroadcast(new Intent("com.syvetia.gomel.andy.chat.util.LOGGED_OUT"));
    }

    /**
     * Reads the name of the logged-in user instance through the community service, so it relies on
     * start having set that service.
     */
    public String getMyName() {
        return stService.getCommunityService().getLogin().getMyUserInstance().getName();
    }

    /**
     * Registers this object for the login callbacks, then configures and starts a password login;
     * the server's answer arrives later through loggedIn or loggedOut.
     */
    private void login(final String server, final String port, final String username, final String password) {

        stService.getCommunityService().addLoginListener(this);

        // Login type: mobile client id or the regular one
        boolean useMobileClientId = PreferenceManager.getDefaultSharedPreferences(stService.getApplicationContext()).getBoolean("use-mobile-client-id", false);
        // The use-mobile-client-id preference, false when never stored, chooses between the two
        // login type values, so a fresh install uses 4106.
        if (useMobileClientId) {
            stService.getCommunityService().setLoginType((short) 5181);
        } else {
            stService.getCommunityService().setLoginType((short) 4106);
        }

        final Status status = PreferencesUtil.getStatus(stService.getApplicationContext());
        // The initial status comes from preferences, and the current time in milliseconds, cast to
        // int, is passed as the status time.
        stService.getCommunityService().setLoginStatus(true, new STUserStatus(status.getStatusType(), (int) System.currentTimeMillis(), status.getStatusDescription()));

        // The port arrives as text; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which start does not catch, so it reaches start's caller. Only
        // this one socket connection is offered to the community service.
        final Connection conn = new SocketConnection(Integer.parseInt(port), 10000L);
        stService.getCommunityService().setConnectivity(new Connection[]{conn});
        stService.getCommunityService().loginByPassword(server, username, password.toCharArray());
    }

    /**
     * Begins a new connection: disposes of any previous session, builds and starts a new one,
     * fetches the services that must listen before the login, then logs in, all while holding the
     * new session's lock.
     */
    public void start(final String server, final String port, final String username, final String password) {
        Log.v(TAG, "start");
        try {
            if (session != null) {
                // Failures while disposing of the old session are only logged, so they do not stop
                // a new session from being built.
                try {
                    Log.w(TAG, "Session already exists, unloading...");
                    session.unloadSession();
                    session.stop();
                } catch (final Exception ex) {
                    Log.w(TAG, "Exception while unloading and stopping session", ex);
                }
            }

            session = new STSession(stService.getSessionName());
            synchronized (session) {
                // Besides the semantic components, UserInfoComp is loaded by name; loggedIn later
                // fetches its API.
                session.loadSemanticComponents();
                session.loadComponents(new String[]{
                        "com.pelrara.sametime.userinfo.UserInfoComp"
                });
                session.start();
                stService.setCommunityService((CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase"));
                // The buddy list listener is attached before the login, so the availability of the
                // storage service, told right after the login, is not missed.
                stService.setBuddyListService((XmlBuddyListService) session.getCompApi("com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListMgr"));
                stService.getBuddyListService().addBuddyListListener(stService.getContactSTService());
                stService.getBuddyListService().setSynchronizeBuddyLists(false);
                // The alerts are read when the storage service becomes available, so its listener
                // is attached before the login too.
                stService.setStorageService((StorageService) session.getCompApi("com.pelrara.sametime.storage.StorageComp"));
                stService.getStorageService().addStorageServiceListener(stService.getAlertService());
                stService.getLoginService().login(server, port, username, password);
            }
        } catch (final DuplicateObjectException e) {
            // If the STSession constructor throws, the field still holds the previous session,
            // already unloaded above, and it is unloaded once more here.
            Log.e(TAG, e.getMessage(), e);
            if (session != null) {
                synchronized (session) {
                    session.unloadSession();
                }
            }
        }
    }
}
