/*
 * Holds one chat-server session inside an Android Service. Helper services created here (login,
 * IM, contacts, status, alerts, file transfer, places, invitations) store the server-side handles
 * through the setters and read them back through the getters. onCreate registers local broadcast
 * receivers and content observers, and onDestroy removes them. onStartCommand builds a
 * single-thread executor and, when the intent carries server, port, user and password and no
 * session is logged in, runs the login on it. Most receivers pass their work to that executor
 * through execute(), so session calls run one at a time off the main thread. Bound clients get a
 * LocalBinder for session checks, logout, invitations, user info and alert saving.
 */
package com.syvetia.gomel.andy.chat.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.StageSection;
import com.syvetia.gomel.andy.chat.domain.Status;
import com.syvetia.gomel.andy.chat.util.Constant;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.syvetia.gomel.andy.chat.xml.Alert;
import com.syvetia.gomel.andy.chat.xml.EventType;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListService;
import com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListImpl;
import com.pelrara.sametime.chat.invitation.Inviter;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.filetransfer.FileTransferService;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.location.LocationService;
import com.pelrara.sametime.lookup.GroupContentGetter;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.storage.StorageService;
import com.pelrara.sametime.throwable.ThrowableReporter;
import com.pelrara.sametime.throwable.ThrowableReporterListener;
import com.pelrara.sametime.userinfo.UserInfoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class STService extends Service implements ThrowableReporterListener {

	private static final String TAG = STService.class.getSimpleName();
	static final String GROUP_KEY_ANDY = "group_key_alerts";

	private NotificationManager notificationManager;

	/**
	 * Fixed at construction; the public constructor always passes the same name, and it is only
	 * logged in onCreate and returned by getSessionName.
	 */
	private final String sessionName;
	/**
	 * Starts false, is set to true by backPressReceiver and can be changed only through
	 * setBackPressed.
	 */
	private boolean backPressed;
	/**
	 * Null until the first onStartCommand and null again after onDestroy; execute() returns false
	 * while it is null.
	 */
	private ExecutorService executor;
	/**
	 * A copy-on-write list, so the loop in onDestroy runs over a snapshot even if a listener
	 * removes itself during onStop.
	 */
	private final List<ServiceStoppedListener> listeners;

	/**
	 * These server-side handles stay null until the setters are called; receivers that use
	 * userResolver, groupResolver or communityService check for null first.
	 */
	private AwarenessService awarenessService;
	private CommunityService communityService;
	private InstantMessagingService imService;
	private LocationService locationService;
	private PlacesService placesService;
	private UserInfoService userInfoService;
	private StorageService storageService;
	private LookupService lookupService;
	private XmlBuddyListService buddyListService;
	private Resolver groupResolver;
	private Resolver userResolver;
	private Resolver alertResolver;
	private WatchList watchList;
	private GroupContentGetter groupContentGetter;
	private Inviter inviter;
	/**
	 * Keyed by the alert's internal id; alertChangeReceiver reads it for deletes and edits.
	 */
	private Map<Integer, Alert> alerts;

	/**
	 * Helpers built at field initialisation take this service as their owner; contactSTService,
	 * statusService and invitationService are only built in onCreate.
	 */
	private final LoginSTService loginService = new LoginSTService(this);
	private final IMSTService imSTService = new IMSTService(this);
	private InvitationService invitationService;
	private final STFileTransferService stFileTransferService = new STFileTransferService(this);
	private StatusService statusService;
	private final PlaceService placeService = new PlaceService(this);
	private ContactSTService contactSTService;
	private final AlertService alertService = new AlertService(this);
	private final List<StageSection> activeStageSections = new ArrayList<>();
	private XmlBuddyListImpl buddyList;

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the service.
	 */
	private final Handler handler = new Handler();

	/**
	 * Called by ThrowableReporter once onCreate has registered this service; it only logs the
	 * throwable.
	 */
	@Override
	public void notifyThrowableCaught(Throwable throwable) {
		Log.e(TAG, throwable.getMessage(), throwable);
	}

	/**
	 * Registered listeners get onStop exactly once, in onDestroy, and the list is then cleared.
	 */
	public void addListener(ServiceStoppedListener listener) {
		synchronized (listeners) {

			listeners.add(listener);
		}
	}

	public void removeListener(ServiceStoppedListener listener) {
		synchronized (listeners) {

			listeners.remove(listener);
		}
	}

	private STService(String name) {
		backPressed = false;
		listeners = new CopyOnWriteArrayList<>();
		sessionName = name;
		Log.v(TAG, "An instance of STService has been created");
	}

	/**
	 * Android builds services through a public no-argument constructor, so this delegates to the
	 * private one with the fixed session name.
	 */
	public STService() {
		this("LotusAndySession");
	}

	/**
	 * Submits r to the current executor and retries while the executor exists and has not been
	 * shut down. Example: if executor is null, executor.execute throws NullPointerException, which
	 * is caught and logged; the loop condition fails and false is returned. After onDestroy,
	 * shutdownNow makes isShutdown true, so a rejected task also ends the loop with false.
	 */
	boolean execute(Runnable r) {
		boolean isExecuted;
		do {
			try {
				executor.execute(r);
				isExecuted = true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				isExecuted = false;
			}
		} while (!isExecuted && executor != null && !executor.isShutdown());
		return isExecuted;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "sessionName " + sessionName);
		// Clears the per-session auto-login-declined flag each time the service is created;
		// commit() writes it before onCreate continues.
		SharedPreferences settings = getSharedPreferences("com.syvetia.gomel.andy.chat.user_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isAutoLoginDeclinedForSession", false);
		editor.commit();
		ThrowableReporter.getInstance().addThrowableReporterListener(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Each receiver registered here must have a matching unregisterReceiver call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.SEARCH_REQUESTED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(groupSearchReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.SEARCH_GROUP_REQUESTED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(statusRequestReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.STATUS_REQUEST"));
		LocalBroadcastManager.getInstance(this).registerReceiver(backPressReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.BACK_PRESSED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(alertChangeReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_RECEIVED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.SERVER_STOP"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mobilePresenceReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.SHOW_MOBILE_PRESENCE_CHANGED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(hideNotificationReceiver, new IntentFilter("com.syvetia.gomel.andy.chat.util.HIDE_NOTIFICATION_ICON_CHANGED"));

		// These helpers are built here rather than at field initialisation, once the service's
		// Context is set up.
		this.contactSTService = new ContactSTService(this);
		this.statusService = new StatusService(this);
		this.invitationService = new InvitationService(this);

		// The second argument is true, so changes to any URI below each base URI also reach the
		// observer.
		getContentResolver().registerContentObserver(
				AndyContract.Messages.CONTENT_URI, true, imSTService.getMessagesContentObserver()
		);
		getContentResolver().registerContentObserver(
				AndyContract.Chats.CHAT_CLOSED_URI, true, imSTService.getChatClosedContentObserver()
		);
		getContentResolver().registerContentObserver(
				AndyContract.Chats.ALL_CHATS_CLOSED_URI, true, imSTService.getChatsClosedContentObserver()
		);
		// Two observers watch the same incoming-transfer URI, and each is notified on every change
		// to it.
		getContentResolver().registerContentObserver(
				AndyContract.Messages.INCOMING_FILE_TRANSFER_URI,true, stFileTransferService.getReceiveFileDeclinedContentObserver()
		);
		getContentResolver().registerContentObserver(
				AndyContract.Messages.INCOMING_FILE_TRANSFER_URI,true, stFileTransferService.getReceiveFileAcceptedContentObserver()
		);
		getContentResolver().registerContentObserver(
				AndyContract.Messages.OUTGOING_FILE_TRANSFER_URI,true, stFileTransferService.getSendFileContentObserver()
		);
		getContentResolver().registerContentObserver(
				AndyContract.Chats.ALL_MULTI_CHATS_CLOSED_URI, true, placeService.getMultiChatsClosedContentObserver()
		);

		// These plain action strings must match the case labels in contactsReceiver's switch.
		IntentFilter filter = new IntentFilter();
		filter.addAction("createContact");
		filter.addAction("deleteContact");
		filter.addAction("createPublicGroup");
		filter.addAction("createPrivateGroup");
		filter.addAction("deleteGroup");
		filter.addAction("renameGroup");
		LocalBroadcastManager.getInstance(this).registerReceiver(contactsReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts the running task, and the wait allows it up to three seconds to
		// finish. An interruption during the wait is swallowed. Nulling the field makes any later
		// execute() call return false.
		if(executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
			executor = null;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupSearchReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusRequestReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(backPressReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertChangeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mobilePresenceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(hideNotificationReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsReceiver);
		// These two receivers belong to the IM and status helpers and are unregistered together
		// with the service's own receivers.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(imSTService.typingReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusService.myStatusReceiver);

		getContentResolver().unregisterContentObserver(imSTService.getMessagesContentObserver());
		getContentResolver().unregisterContentObserver(imSTService.getChatsClosedContentObserver());
		getContentResolver().unregisterContentObserver(imSTService.getChatClosedContentObserver());
		getContentResolver().unregisterContentObserver(stFileTransferService.getReceiveFileDeclinedContentObserver());
		getContentResolver().unregisterContentObserver(stFileTransferService.getReceiveFileAcceptedContentObserver());
		getContentResolver().unregisterContentObserver(stFileTransferService.getSendFileContentObserver());
		getContentResolver().unregisterContentObserver(placeService.getMultiChatsClosedContentObserver());

		// The lock is the same one add and remove use, so no listener is added or removed from
		// another thread while stop notifications are sent.
		synchronized (listeners) {
			for (ServiceStoppedListener listener : listeners) {
				listener.onStop();
			}
			listeners.clear();
		}
		Log.d(TAG, "STService has been destroyed");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.d(TAG, "Start command has been issued");
		// Every start command puts a new single-thread executor in the field, and this login task
		// is its first job.
		executor = Executors.newSingleThreadExecutor();
		execute(new Runnable() {
			@Override
			public void run() {

				// Login runs only if all four extras are present and there is no community service
				// yet or it has logged out. A null intent, or a start while already logged in,
				// does nothing.
				if (intent != null
						&& intent.hasExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SERVER")
						&& intent.hasExtra("com.syvetia.gomel.andy.chat.util.EXTRA_PORT")
						&& intent.hasExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER")
						&& intent.hasExtra("com.syvetia.gomel.andy.chat.util.EXTRA_PASSWORD")
						&& (communityService == null || (communityService != null && !communityService.isLoggedIn()))) {

					loginService.start(intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SERVER"),
							intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_PORT"),
							intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER"),
							intent.getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_PASSWORD")
					);
				}
			}
		});
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder whose methods delegate to this service's fields.
		return new LocalBinder() {

			@Override
			public boolean isSessionExists() {
				return communityService != null && communityService.isLoggedIn();
			}

			@Override
			public boolean isSessionExistsAndLoggedOut() {
				return communityService != null && !communityService.isLoggedIn();
			}

			@Override
			public synchronized void stop() {
				communityService.logout();
			}

			@Override
			public void acceptInvitation(String multiChatId, String chatName) {
				invitationService.acceptInvitation(multiChatId, chatName);
			}

			@Override
			public void declineInvitation(String invitId) {
				invitationService.declineInvitation(invitId);

			}

			@Override
			public void requestUserInfo(STUser user) {
				// The user is added to the location watch before the query, then the listed
				// attributes are requested for that user.
				locationService.addWatchedUser(user);
				userInfoService.queryUser(
						user,
						new String[]{"Name", "MailAddress", "Title", "Company", "Address", "Telephone", "Photo", "ImagePath"}
				);
			}

			@Override
			public void saveAlert(Alert a) {
				alertService.saveAlert(a);
			}
		};
	}

	public synchronized AwarenessService getAwarenessService() {
		return awarenessService;
	}

	public synchronized CommunityService getCommunityService() {
		return communityService;
	}

	public synchronized LookupService getLookupService() {
		return lookupService;
	}

	public synchronized XmlBuddyListService getBuddyListService() {
		return buddyListService;
	}

	/**
	 * Passes the file-transfer handle to the helper, which owns the observers registered in
	 * onCreate.
	 */
	public void initStFileTransferService(FileTransferService ftService) {
		stFileTransferService.initService(ftService);
	}

	public boolean isBackPressed() {
		return backPressed;
	}

	public void setBackPressed(boolean backPressed) {
		this.backPressed = backPressed;
	}

	public InstantMessagingService getImService() {
		return imService;
	}

	public void setImService(InstantMessagingService imService) {
		this.imService = imService;
	}

	public LocationService getLocationService() {
		return locationService;
	}

	public void setLocationService(LocationService locationService) {
		this.locationService = locationService;
	}

	public PlacesService getPlacesService() {
		return placesService;
	}

	public void setPlacesService(PlacesService placesService) {
		this.placesService = placesService;
	}

	public UserInfoService getUserInfoService() {
		return userInfoService;
	}

	public void setUserInfoService(UserInfoService userInfoService) {
		this.userInfoService = userInfoService;
	}

	public StorageService getStorageService() {
		return storageService;
	}

	public void setStorageService(StorageService storageService) {
		this.storageService = storageService;
	}

	public Resolver getGroupResolver() {
		return groupResolver;
	}

	public void setGroupResolver(Resolver groupResolver) {
		this.groupResolver = groupResolver;
	}

	public Resolver getUserResolver() {
		return userResolver;
	}

	public void setUserResolver(Resolver userResolver) {
		this.userResolver = userResolver;
	}

	public Resolver getAlertResolver() {
		return alertResolver;
	}

	public void setAlertResolver(Resolver alertResolver) {
		this.alertResolver = alertResolver;
	}

	public WatchList getWatchList() {
		return watchList;
	}

	public void setWatchList(WatchList watchList) {
		this.watchList = watchList;
	}

	public GroupContentGetter getGroupContentGetter() {
		return groupContentGetter;
	}

	public void setGroupContentGetter(GroupContentGetter groupContentGetter) {
		this.groupContentGetter = groupContentGetter;
	}

	public XmlBuddyListImpl getBuddyList() {
		return buddyList;
	}

	public void setBuddyList(XmlBuddyListImpl buddyList) {
		this.buddyList = buddyList;
	}

	public String getSessionName() {
		return sessionName;
	}

	public Inviter getInviter() {
		return inviter;
	}

	public void setInviter(Inviter inviter) {
		this.inviter = inviter;
	}

	/**
	 * Null until onCreate has run.
	 */
	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public Map<Integer, Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(Map<Integer, Alert> alerts) {
		this.alerts = alerts;
	}

	public LoginSTService getLoginService() {
		return loginService;
	}

	public IMSTService getImSTService() {
		return imSTService;
	}

	public InvitationService getInvitationService() {
		return invitationService;
	}

	public StatusService getStatusService() {
		return statusService;
	}

	public PlaceService getPlaceService() {
		return placeService;
	}

	public ContactSTService getContactSTService() {
		return contactSTService;
	}

	public AlertService getAlertService() {
		return alertService;
	}

	/**
	 * Returns the live list, not a copy, so callers share it with the service.
	 */
	public List<StageSection> getActiveStageSections() {
		return activeStageSections;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setLookupService(LookupService lookupService) {
		this.lookupService = lookupService;
	}

	public void setCommunityService(CommunityService communityService) {
		this.communityService = communityService;
	}

	public void setBuddyListService(XmlBuddyListService buddyListService) {
		this.buddyListService = buddyListService;
	}

	public void setAwarenessService(AwarenessService awarenessService) {
		this.awarenessService = awarenessService;
	}

	/**
	 * Runs the "query" extra through the user resolver on the executor; the request is dropped if
	 * no resolver is set yet.
	 */
	private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			execute(new Runnable() {

				@Override
				public void run() {
					if (userResolver != null) {
						String toSearch = intent.getStringExtra("query");
						userResolver.resolve(toSearch);
					}
				}
			});
		}
	};

	/**
	 * Same as searchReceiver, but uses the group resolver.
	 */
	private final BroadcastReceiver groupSearchReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {

			execute(new Runnable() {

				@Override
				public void run() {
					if (groupResolver != null) {
						String toSearch = intent.getStringExtra("query");
						groupResolver.resolve(toSearch);
					}
				}
			});
		}
	};

	/**
	 * Makes the 0x200 (512) bit of the user's own status type follow the mobile-presence
	 * preference and then always resends the status. Example: with the preference on, a type of
	 * 0x0020 becomes 0x0220 through OR. With it off, and isStatus reporting 512, XOR turns 0x0220
	 * back into 0x0020.
	 */
	private final BroadcastReceiver mobilePresenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			execute(new Runnable() {

				@Override
				public void run() {
					if (communityService != null && communityService.isLoggedIn()) {
						STUserStatus userStatus = communityService.getLogin().getMyStatus();
						// set or clear the mobile presence flag to match the preference
						if (PreferencesUtil.getMobilePresence(getApplicationContext())
								&& !userStatus.isStatus((short) 512)) {
							userStatus.setStatusType((short) (userStatus.getStatusType() | 0x200));
						} else if (!PreferencesUtil.getMobilePresence(getApplicationContext())
								&& userStatus.isStatus((short) 512)) {
							userStatus.setStatusType((short) (userStatus.getStatusType() ^ 0x200));
						}
						// The (int) cast keeps only the low 32 bits of the millisecond clock, so
						// the value wraps. The new status is also saved to preferences so it
						// matches what was sent.
						communityService.getLogin().changeMyStatus(new STUserStatus(userStatus.getStatusType(),
								(int) System.currentTimeMillis(), userStatus.getStatusDescription()));
						PreferencesUtil.setStatus(new Status(userStatus.getStatusType(), userStatus.getStatusDescription()),
								getApplicationContext());
					}
				}
			});
		}
	};

	/**
	 * Shows or removes the foreground notification according to the preference.
	 * stopForeground(true) also removes the notification, and startForeground uses the int value
	 * of R.string.app_name as the notification id.
	 */
	private final BroadcastReceiver hideNotificationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			execute(new Runnable() {

				@Override
				public void run() {
					if (!PreferencesUtil.isShowNotification(getApplicationContext())) {
						stopForeground(true);
					} else {
						startForeground(R.string.app_name, StatusService.buildNotification(getApplicationContext()));
					}
				}
			});
		}
	};

	private final BroadcastReceiver statusRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {

			execute(new Runnable() {

				@Override
				public void run() {
					// Only STObject entries are passed to the watch list, and other elements are
					// skipped. An array with no STObject gives an empty addItems call. watchList
					// must already be set.
					Object[] users = (Object[]) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER");
					List<STObject> list = new ArrayList<>();
					for (Object o : users) {
						if (o instanceof STObject) {
							list.add((STObject) o);
						}
					}
					watchList.addItems(list.toArray(new STObject[list.size()]));
				}
			});
		}
	};

	/**
	 * Runs on the delivering thread and not the executor; it only sets the flag.
	 */
	private final BroadcastReceiver backPressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			backPressed = true;
		}
	};

	/**
	 * Handles the alert change without execute(). LocalBroadcastManager's asynchronous
	 * sendBroadcast delivers on the main thread, so the database query below also runs there.
	 */
	private final BroadcastReceiver alertChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing action extra gives 0, and if 0 matches none of the case labels, nothing
			// happens.
			int action = intent.getIntExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ACTION", 0);
			// 1 - new alert, 2 - edited alert, 3 - removed alert
			switch (action) {
				case Constant.ALERT_CHANGE_ACTION_DELETE :
					Log.v(TAG, "alert to be removed");
					// A missing id defaults to 0, and the alert found under that key in the map,
					// which may be absent, is passed to removeAlert.
					int id = intent.getIntExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ALERT_INTERNAL_ID", 0);
					Alert remAlert = getAlerts().get(id);
					getAlertService().removeAlert(remAlert);
					break;
				case Constant.ALERT_CHANGE_ACTION_UPDATE :
					// The row is selected by its database _id, given as the ALERT_CHANGE_ALERT_ID
					// extra (default -1). The in-memory Alert is then looked up by the row's own
					// alert_internal_id.
					int aId = intent.getIntExtra("com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ALERT_ID", -1);
					Cursor c = getContentResolver().query(AndyContract.Alerts.CONTENT_URI, new String[]{
									"alert_internal_id",
									"user_id",
									"alert_when",
									"display_notification",
									"play_sound_and_vibrate",
									"recurring",
									"note"
							}, "_id=" + aId,
							null,
							null
					);
					if (c.moveToFirst()) {
						int alertId = c.getInt(c.getColumnIndex("alert_internal_id"));
						Alert editedAlert = getAlerts().get(alertId);
						int eventType = c.getInt(c.getColumnIndex("alert_when"));
						// An alert_when value other than the three handled cases leaves the
						// alert's event type as it was.
						switch (eventType) {
							case AndyContract.Alerts.AlertWhen.AVAILABLE :
								editedAlert.setEventType(EventType.AVAILABLE.getName());
								break;
							case AndyContract.Alerts.AlertWhen.UNAVAILABLE :
								editedAlert.setEventType(EventType.UNAVAILABLE.getName());
								break;
							case AndyContract.Alerts.AlertWhen.OFFLINE :
								editedAlert.setEventType(EventType.OFFLINE.getName());
								break;
						}
						editedAlert.setCustomMessage(c.getString(c.getColumnIndex("note")));
						int notificationValue = c.getInt(c.getColumnIndex("display_notification"));
						// Each flag column counts as true only when it holds exactly 1. Example: a
						// display_notification of 0 or 2 turns the popup off.
						if (notificationValue == 1) {
							editedAlert.setDisplayPopup(true);
						} else {
							editedAlert.setDisplayPopup(false);
						}
						int playSoundValue = c.getInt(c.getColumnIndex("play_sound_and_vibrate"));
						if (playSoundValue == 1) {
							editedAlert.setPlaySound(true);
						} else {
							editedAlert.setPlaySound(false);
						}
						int recurringValue = c.getInt(c.getColumnIndex("recurring"));
						if (recurringValue == 1) {
							editedAlert.setRecurring(true);
						} else {
							editedAlert.setRecurring(false);
						}
						getAlertService().saveAlert(editedAlert);
					}
					// The cursor is closed whether or not a row was found.
					c.close();
					break;
				case Constant.ALERT_CHANGE_ACTION_INSERT :
					Log.v(TAG, "alert to be saved");
					// For a new alert, the whole Alert object arrives serialized in the intent,
					// with no database lookup.
					Alert newAlert = (Alert) intent.getSerializableExtra("com.syvetia.gomel.andy.chat.util.EXTRA_ALERT");
					getAlertService().saveAlert(newAlert);
					break;
			}

		}
	};

	private final BroadcastReceiver contactsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs without execute(), so each contactSTService call runs on the delivering thread.
			// A missing groupId extra defaults to 0.
			switch (intent.getAction()) {
				case "createContact" :
					STUser u = (STUser) intent.getSerializableExtra("user");
					long groupId = intent.getLongExtra("groupId", 0L);
					contactSTService.addUser(u, groupId);
					break;
				case "deleteContact" :
					String uId = intent.getStringExtra("user");
					long grId = intent.getLongExtra("groupId", 0L);
					contactSTService.removeUser(uId, grId);
					break;
				case "deleteGroup" :
					long id = intent.getLongExtra("groupId", 0L);
					contactSTService.removeGroup(id);
					break;
				case "createPublicGroup" :
					// For a public group, the STGroup itself is read from the "groupId" extra key.
					STGroup g = (STGroup) intent.getSerializableExtra("groupId");
					contactSTService.addPublicGroup(g);
					break;
				case "createPrivateGroup" :
					String dispName = intent.getStringExtra("groupName");
					contactSTService.addPrivateGroup(dispName);
					break;
				case "renameGroup" :
					String newName = intent.getStringExtra("groupName");
					long renamedGroupId = intent.getLongExtra("groupId", 0L);
					contactSTService.renameGroup(newName, renamedGroupId);
					break;
			}

		}
	};

	/**
	 * On the executor, asks any open IM chats to close and then logs out, holding lock the whole
	 * time. The logout runs whether or not chats were open, and communityService must be set.
	 */
	private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "stopReceiver");
			execute(new Runnable() {

				@Override
				public void run() {
					synchronized (lock) {
						if (imSTService.ims.size() > 0) {
							imSTService.closeAllIMs();
							// give the open chats up to two seconds to close before logging out
							try {
								// wait releases lock, so a notify on lock from another thread can
								// end the wait before two seconds pass; otherwise logout goes
								// ahead after the timeout.
								lock.wait(2000L);
							} catch (InterruptedException e) {
								Log.e(TAG, e.getMessage(), e);
							}
						}
						communityService.logout();
					}
				}
			});
		}
	};

	/**
	 * The monitor stopReceiver waits on while open chats close.
	 */
	public final Object lock = new Object();

	/**
	 * Abstract so the anonymous class in onBind supplies the ISTService methods; extending Binder
	 * lets onBind return it for in-process binding.
	 */
	private static abstract class LocalBinder extends Binder implements ISTService {}
}
