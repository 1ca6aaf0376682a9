package com.syvetia.gomel.andy.chat;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the system's search manager, which Robolectric leaves without searchable activities: an
 * activity's searchable is read from its manifest entry, so that a SearchView on it suggests and
 * starts searches as on a device.
 */
@Implements(SearchManager.class)
public class SystemSearchManager {

	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName name) throws PackageManager.NameNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// GET_META_DATA is needed, as the searchable is named in the activity's meta-data; an
		// unknown component throws NameNotFoundException.
		return SearchableInfo.getActivityMetaData(context,
				context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA), 0);
	}
}
