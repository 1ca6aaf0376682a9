/*
 * Listens to location and user-info events from the chat library and republishes them as local
 * broadcasts. A location change becomes a UserLocation extra, while a removal sends the same
 * action with no extra. A user-info result is parsed field by field into a UserInfo. When it has a
 * mail address or photo, the photo is written to a file in the cache directory and the email and
 * file path go into the user's row in the content provider. A broadcast follows in every case.
 * File paths are cached per user id in soft references, with a bounded list trimmed as entries are
 * added.
 */
package com.syvetia.gomel.andy.chat.service;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.UserInfo;
import com.syvetia.gomel.andy.chat.domain.UserLocation;
import com.pelrara.sametime.location.LocationEvent;
import com.pelrara.sametime.location.LocationServiceListener;
import com.pelrara.sametime.userinfo.UserInfoEvent;
import com.pelrara.sametime.userinfo.UserInfoField;
import com.pelrara.sametime.userinfo.UserInfoImageField;
import com.pelrara.sametime.userinfo.UserInfoListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class LocationAdapter implements LocationServiceListener, UserInfoListener {
    private final static String TAG = LocationAdapter.class.getSimpleName();
    /**
     * Only fields whose type matches this, ignoring case, are read as text attributes.
     */
    private static final String TYPE_TEXT = "text/plain";
    static final String ATTRIBUTE_NAME = "Name";
    static final String ATTRIBUTE_MAIL = "MailAddress";
    static final String ATTRIBUTE_TITLE = "Title";
    static final String ATTRIBUTE_COMPANY = "Company";
    static final String ATTRIBUTE_TELEPHONE = "Telephone";
    static final String ATTRIBUTE_ADDRESS = "Address";
    static final String ATTRIBUTE_PHOTO = "Photo";
    /**
     * Text field whose content is stored as a String photo, which getPath then opens as a URL.
     */
    static final String IMAGE_PATH = "ImagePath";

    private static final int MAX_CACHE_SIZE = 80;
    /**
     * Maps user id to cached photo file path. The GC may clear a SoftReference, and then
     * getFromCache returns null and the photo file is written again.
     */
    private final Map<String, SoftReference<String>> mCache = new HashMap<>();
    /**
     * Cached paths in insertion order; putInCache trims this list only, and mCache itself is not
     * trimmed.
     */
    private final LinkedList<String> mChacheController = new LinkedList<>();

    private final Context context;

    public LocationAdapter(Application application) {
        this.context = application;
    }

    @Override
    public void locationChanged(LocationEvent locationEvent) {
        Log.d(TAG, "The user location has been changed for " +
                locationEvent.getSTUser().getId().getId());

        // Copies the event location's seven fields into a UserLocation sent as the EXTRA_USER_INFO
        // extra.
        UserLocation location = new UserLocation(locationEvent.getLocation().getUserDefinedLocationName(),
                locationEvent.getLocation().getCountryName(),
                locationEvent.getLocation().getState(),
                locationEvent.getLocation().getCity(),
                locationEvent.getLocation().getZipCode(),
                locationEvent.getLocation().getActualTimeZoneId(),
                locationEvent.getLocation().getPhoneNumber());

        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.USER_LOCATION_RETRIEVED");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER_INFO", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void locationRemoved(LocationEvent locationEvent) {
        Log.v(TAG, "The user location has been removed for " +
                locationEvent.getSTUser().getId().getId());

        // Same action as locationChanged but with no extra, so receivers find EXTRA_USER_INFO
        // null.
        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.USER_LOCATION_RETRIEVED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Events about the user's own location cause no action here.
     */
    @Override
    public void myLocationChanged(LocationEvent locationEvent) {
    }

    @Override
    public void myLocationChangeFailed(LocationEvent locationEvent) {
    }

    @Override
    public void myLocationRemoved(LocationEvent locationEvent) {
    }

    @Override
    public void myLocationRemovedFailed(LocationEvent locationEvent) {
    }

    @Override
    public void serviceAvailable(LocationEvent locationEvent) {
        Log.i(TAG, "Location service is available");
    }

    @Override
    public void serviceUnavailable(LocationEvent locationEvent) {
        Log.w(TAG, "Location service is unavailable");
    }

    @Override
    public void userInfoQueried(UserInfoEvent userInfoEvent) {
        Log.d(TAG, "User information has been sucessfully retrieved for " + userInfoEvent.getUserId());

        UserInfo info = new UserInfo(userInfoEvent.getUserId());
        for (Object node : userInfoEvent.getQueryResult()) {

            // Every query result is cast to UserInfoField.
            UserInfoField field = (UserInfoField) node;

            Log.v(TAG, field.getName() + " " + field.getType() + ": " + field.getContent());

            if (TYPE_TEXT.equalsIgnoreCase(field.getType())) {
                // Names are compared ignoring case, and text fields with any other name are
                // ignored.
                if (ATTRIBUTE_NAME.equalsIgnoreCase(field.getName())) {
                    info.setName(String.valueOf(field.getContent()));
                } else if (ATTRIBUTE_MAIL.equalsIgnoreCase(field.getName())) {
                    info.setMail(String.valueOf(field.getContent()));
                } else if (ATTRIBUTE_TITLE.equalsIgnoreCase(field.getName())) {
                    info.setTitle(String.valueOf(field.getContent()));
                } else if (ATTRIBUTE_COMPANY.equalsIgnoreCase(field.getName())) {
                    info.setCompany(String.valueOf(field.getContent()));
                } else if (ATTRIBUTE_TELEPHONE.equalsIgnoreCase(field.getName())) {
                    info.setTelephone(String.valueOf(field.getContent()));
                } else if (ATTRIBUTE_ADDRESS.equalsIgnoreCase(field.getName())) {
                    info.setLocation(String.valueOf(field.getContent()));
                } else if (IMAGE_PATH.equalsIgnoreCase(field.getName())) {
                    // The raw content is stored without String.valueOf, so getPath treats it as a
                    // URL only if it really is a String.
                    info.setPhoto(field.getContent());
                }
            }

            // Checked whatever the field type, so a non-empty image overrides an earlier ImagePath
            // value; a later ImagePath would override the image in turn.
            if (ATTRIBUTE_PHOTO.equalsIgnoreCase(field.getName()) && field instanceof UserInfoImageField) {
                byte[] data = ((UserInfoImageField) field).getContentAsByteArray();
                if (data != null && data.length > 0) {
                    info.setPhoto(((UserInfoImageField) field).getContentAsByteArray());
                }
            }
        }

        // The provider is updated only when mail or photo is present, and email is put even when
        // it is null.
        if (info.getMail() != null || info.getPhoto() != null) {
            ContentValues values = new ContentValues();
            values.put("email", info.getMail());

            // getPath returns null when there is no usable photo or writing fails, and then the
            // photo column is left out of the update.
            String uri = getPath(info);
            if (uri != null) {
                values.put("photo", uri);
            }

            // No update is made when the user id string is empty.
            if (!TextUtils.isEmpty(userInfoEvent.getUserId().getId().getId())) {
                context.getContentResolver().update(
                        AndyContract.Users.buildUserUri(userInfoEvent.getUserId().getId().getId()),
                        values, null, null);
            }
        }


        // This broadcast is sent whether or not the provider was updated.
        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.USER_INFO_RETRIEVED");
        intent.putExtra("com.syvetia.gomel.andy.chat.event.id", userInfoEvent.getId());
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_USER_INFO", info);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void userInfoQueryFailed(UserInfoEvent userInfoEvent) {
        // %x prints the reason code in hexadecimal.
        Log.w(TAG, String.format("Failed to retrieve the information about %s. Error code: %x",
                userInfoEvent.getUserId(), userInfoEvent.getReason()));

        // Failure reuses the success action with no extras, so receivers must handle a missing
        // EXTRA_USER_INFO.
        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.USER_INFO_RETRIEVED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Synchronized on this. The size check runs before adding: at 81 entries the oldest 40 are
     * dropped, leaving 41, and the append makes 42.
     */
    private synchronized void putInCache(String url, String uri) {

        if (mChacheController.size() > MAX_CACHE_SIZE) {
            mChacheController.subList(0, MAX_CACHE_SIZE / 2).clear();
        }
        mChacheController.addLast(uri);
        mCache.put(url, new SoftReference<String>(uri));
    }

    private String getFromCache(String url) {
        // Not synchronized. Returns null when the key is absent, when the reference was cleared,
        // or when null was stored.
        return mCache.containsKey(url) ? mCache.get(url).get() : null;
    }

    /**
     * Returns the cached path for the user id if there is one. Otherwise it writes the photo,
     * either downloaded from a URL or taken from a byte array, to a cache-dir file named after the
     * user id.
     */
    private String getPath(UserInfo userInfo) {
        String uri = getFromCache(userInfo.getUser().getId().getId());

        if (uri == null) {
            try {

                if (userInfo.getPhoto() instanceof String) {
                    URL u = new URL((String) userInfo.getPhoto());
                    InputStream is = u.openStream();

                    DataInputStream dis = new DataInputStream(is);

                    byte[] buffer = new byte[1024];
                    int length;

                    File file = new File(context.getCacheDir(), userInfo.getUser().getId().getId());

                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies in 1024-byte chunks until read returns -1.
                    while ((length = dis.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                    fos.close();
                    dis.close();
                    // uri is set only after the full copy, so an exception leaves it null.
                    uri = file.getPath();
                } else if (userInfo.getPhoto() instanceof byte[]) {
                    byte[] data = (byte[]) userInfo.getPhoto();
                    File file = new File(context.getCacheDir(), userInfo.getUser().getId().getId());

                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(data);
                    fos.close();
                    uri = file.getPath();
                }

            } catch (IOException | SecurityException e) {
                // IO and security errors are only logged, and uri stays null.
                Log.e(TAG, e.getMessage(), e);
            }

            // Null is cached too, but getFromCache reads it back as a miss, so the next call tries
            // again.
            putInCache(userInfo.getUser().getId().getId(), uri);
        }

        return uri;
    }
}
