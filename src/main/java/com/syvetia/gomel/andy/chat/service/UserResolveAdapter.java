/*
 * Turns Sametime name-lookup outcomes into local SEARCH_RESULTS_AVAILABLE broadcasts whose results
 * extra is always an array. A non-empty resolved list is sent as is; otherwise the single resolved
 * object is wrapped in a one-element array, and a failed lookup sends an empty array. Listeners
 * therefore get a broadcast for each outcome and read one extra key.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;

import java.util.Arrays;

class UserResolveAdapter implements ResolveListener {
    private static final String TAG = UserResolveAdapter.class.getSimpleName();
    private final ContextWrapper contextWrapper;

    public UserResolveAdapter(ContextWrapper contextWrapper) {
        this.contextWrapper = contextWrapper;
    }

    /**
     * A conflict sends the candidate list when it is non-empty, else the single resolved object
     * wrapped as an STObject array rather than an STUser array.
     */
    @Override
    public void resolveConflict(ResolveEvent event) {
        Log.v(TAG, "The following users have been found: " +
                ((event.getResolvedList() != null && event.getResolvedList().length > 0)
                        ? Arrays.toString(event.getResolvedList())
                        : event.getResolved()));
        final Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY", (event.getResolvedList() != null &&
                event.getResolvedList().length > 0) ? event.getResolvedList()
                : new STObject[]{event.getResolved()});
        LocalBroadcastManager.getInstance(contextWrapper).sendBroadcast(intent);
    }

    @Override
    public void resolveFailed(ResolveEvent event) {
        Log.w(TAG, "Failed to resolve " + Arrays.toString(event.getFailedNames()));
        final Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY", new STUser[0]);
        LocalBroadcastManager.getInstance(contextWrapper).sendBroadcast(intent);
    }

    /**
     * The single-result fallback casts the resolved object to STUser, so a resolved object of
     * another type throws ClassCastException here.
     */
    @Override
    public void resolved(ResolveEvent event) {
        Log.v(TAG, "The following users have been found: " +
                ((event.getResolvedList() != null && event.getResolvedList().length > 0)
                        ? Arrays.toString(event.getResolvedList())
                        : event.getResolved()));
        final Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY", (event.getResolvedList() != null &&
                event.getResolvedList().length > 0) ? event.getResolvedList()
                : new STUser[]{(STUser) event.getResolved()});
        LocalBroadcastManager.getInstance(contextWrapper).sendBroadcast(intent);
    }
}
