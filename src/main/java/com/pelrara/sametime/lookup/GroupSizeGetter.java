package com.pelrara.sametime.lookup;

/**
 * Gets the sizes of groups. Created by {@link LookupService#createGroupSizeGetter()}; LookupComp
 * hands it the outcome of its size queries, which no caller of the toolkit makes yet.
 */
public class GroupSizeGetter {

	GroupSizeGetter(LookupComp lookup) {
	}

	void groupsSizeQueried(GroupContentEvent event) {
	}

	void queryGroupsSizeFailed(GroupContentEvent event) {
	}
}
