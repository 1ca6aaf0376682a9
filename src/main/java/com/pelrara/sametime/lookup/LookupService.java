package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * The lookup service: resolves names to the users and public groups of the directory, and gets
 * the content of public groups.
 */
public interface LookupService extends STCompApi {

	/**
	 * @param onlyUnique true if a name that more than one entry matches fails
	 * @param exhaustiveLookup true for an exhaustive search
	 * @param resolveUsers true if users are valid matches
	 * @param resolveGroups true if public groups are valid matches
	 */
	Resolver createResolver(boolean onlyUnique, boolean exhaustiveLookup, boolean resolveUsers,
		boolean resolveGroups);

	/**
	 * Each getter has its own listeners and hears only the queries made through it.
	 */
	GroupContentGetter createGroupContentGetter();

	GroupSizeGetter createGroupSizeGetter();

	/**
	 * Listeners hear only that the service became available. No call tells that it went away.
	 */
	void addLookupServiceListener(LookupServiceListener l);

	void removeLookupServiceListener(LookupServiceListener l);
}
