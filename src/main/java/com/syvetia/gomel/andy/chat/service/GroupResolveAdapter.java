/*
 * Turns the outcome of a group lookup into one local broadcast, so that listeners for search
 * results always get an STGroup array. resolved and resolveConflict log and send the event's
 * resolved list when it has at least one entry, and otherwise a one-element array that wraps the
 * single resolved object. resolveFailed sends an empty array. All three use the same action and
 * extra key, so a receiver cannot tell a failure from an empty result by the intent alone.
 */
package com.syvetia.gomel.andy.chat.service;

import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;

import java.util.Arrays;

class GroupResolveAdapter implements ResolveListener {

    private static final String TAG = GroupResolveAdapter.class.getSimpleName();

    /**
     * Used only to reach the LocalBroadcastManager, so the broadcasts stay inside this app's
     * process.
     */
    private final ContextWrapper contextWrapper;

    public GroupResolveAdapter(ContextWrapper contextWrapper) {
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void resolveConflict(ResolveEvent resolveerEvent) {

        // A conflict is reported the same way as a plain resolve: the list is preferred when it is
        // non-null and non-empty, and otherwise the single resolved value is logged.
        Log.v(TAG, "The following groups have been found: " +
                (resolveerEvent.getResolvedList() != null && resolveerEvent.getResolvedList().length > 0 ?
                        Arrays.toString(resolveerEvent.getResolvedList()) : resolveerEvent.getResolved()));

        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY",
                resolveerEvent.getResolvedList() != null && resolveerEvent.getResolvedList().length > 0 ?
                        resolveerEvent.getResolvedList() :
                        new STGroup[]{(STGroup) resolveerEvent.getResolved()});

        LocalBroadcastManager.getInstance(contextWrapper).sendBroadcast(intent);
    }

    @Override
    public void resolveFailed(ResolveEvent resolveerEvent) {
        Log.w(TAG, "Failed to resolve " + Arrays.toString(resolveerEvent.getFailedNames()));

        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE");
        // An empty array rather than a missing extra, so receivers read the extra the same way on
        // failure and see zero results.
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY", new STGroup[]{});
        LocalBroadcastManager.getInstance(contextWrapper).sendBroadcast(intent);
    }

    @Override
    public void resolved(ResolveEvent resolveerEvent) {

        Log.v(TAG, "The following groups have been found: " +
                (resolveerEvent.getResolvedList() != null && resolveerEvent.getResolvedList().length > 0 ?
                        Arrays.toString(resolveerEvent.getResolvedList()) : resolveerEvent.getResolved()));

        Intent intent = new Intent("com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE");
        intent.putExtra("com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY",
                resolveerEvent.getResolvedList() != null && resolveerEvent.getResolvedList().length > 0 ?
                        resolveerEvent.getResolvedList() :
                        new STGroup[]{(STGroup) resolveerEvent.getResolved()});

        LocalBroadcastManager.getInstance(contextWrapper).sendBroadcast(intent);
    }
}
