/*
 * Merges an imported buddy list into a local one, matching groups by name, and returns the result
 * as a new buddy list for the session. resolveImportedBuddyList indexes the local root groups by
 * name and passes them, with the imported root groups, to processImportedGroups. That method sorts
 * the imported groups into new groups and same-typed overlaps and assembles one level of the
 * result. resolveOverlappingGroups then settles each overlap; a private overlap is merged into the
 * local group in place, and its subgroups go through processImportedGroups again, one level
 * deeper. Every addition calls markChange, which sets the containsChanges flag that
 * containsChanges() reports.
 */
package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBaseGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListImpl;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;
import com.pelrara.sametime.buddylist.xml.internal.XmlPersonImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncHelper {
	/**
	 * Shared instance handed out by getInstance, so its containsChanges flag carries over from one
	 * resolution to the next.
	 */
	private static SyncHelper _instance = null;
	/**
	 * Set by markChange when the merge keeps a new group, a new person or a second public group;
	 * no method here clears it, so it stays true for the rest of the instance's life.
	 */
	private boolean containsChanges;
	/**
	 * Nesting level of the subgroup recursion; read only by getDepth for log prefixes.
	 */
	private int groupDepth = 0;
	private Logger logger = Logger.getLogger("com.pelrara.sametime.buddylist");
	private String sessionName;
	
	public SyncHelper(String sessionName) {
		this.sessionName = sessionName;
	}
	
	
	/**
	 * Only the first call creates the instance, so its sessionName is used for every later result
	 * and names passed afterwards are ignored.
	 */
	public static SyncHelper getInstance(String sessionName) {
		if (_instance == null) {
			_instance = new SyncHelper(sessionName);
		}

		return _instance;
	}
	
	/**
	 * Returns a new buddy list for the stored session name; overlapping local private groups are
	 * changed in place and reused, so localBL's group objects end up inside the result.
	 */
	public XmlBuddyList resolveImportedBuddyList(XmlBuddyList localBL,
			XmlBuddyList importedBL) {

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, getClass().getName(),
					"resolveImportedBuddyList",
					"Resolving imported buddylist.");
		}

		List localGroups = localBL.getRootGroupsAsList();
		// Keyed by name: if two local root groups share a name, only the later one stays in the
		// map, and the earlier one is not carried into the result.
		HashMap localGroupsMap = new HashMap();
		for (Iterator iter = localGroups.iterator(); iter.hasNext();) {
			XmlGroup localGroup = (XmlGroup) iter.next();
			localGroupsMap.put(localGroup.getName(), localGroup);
		}

		List resolvedGroups = processImportedGroups(localGroupsMap, importedBL.getRootGroupsAsList());

		XmlBuddyList buddyList = new XmlBuddyListImpl(sessionName);
		XmlGroup[] allGroups = new XmlGroup[resolvedGroups.size()];
		for(int i=0;i<resolvedGroups.size();i++){
			allGroups[i] = (XmlGroup) resolvedGroups.get(i);
		}
		
		buddyList.resetRootGroups(allGroups);
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, getClass().getName(),
					"resolveImportedBuddyList",
					"Finished resolving imported buddylist.");
		}

		return buddyList;
	}
	
	/**
	 * Sorts one level of imported groups. Example: local {A private, B public} and imported {A
	 * Private, B private, C public} give A as an overlap, because types match ignoring case, and B
	 * and C as new.
	 */
	private List processImportedGroups(HashMap localGroupsMap, List groups) {
		List newImportedGroups = new ArrayList();
		List overlappingImportedGroups = new ArrayList();
		for (Iterator iter = groups.iterator(); iter.hasNext();) {
			XmlGroup importedGroup = (XmlGroup)iter.next();
			XmlGroup existingGroup = (XmlGroup) localGroupsMap.get(importedGroup.getName());

			if (existingGroup == null) {
				// new imported group, no overlapping group
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, getClass().getName(),
							"processImportedGroups",
							"Found new imported group: ");
				}
				newImportedGroups.add(importedGroup);
				markChange();
			} else {
				if (groupTypesMatch(existingGroup, importedGroup)) {

					overlappingImportedGroups.add(importedGroup);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, getClass().getName(),
								"processImportedGroups",
								"Found overlapping group: "
										+ importedGroup.getName());
					}
				} else {
					
					if (XmlGroupUtil.isExternalGroup(existingGroup)) {
						if (XmlGroupUtil.isPrivateGroup(importedGroup)) {
							// An imported private group overlapping a local external group is skipped
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, getClass().getName(),
										"processImportedGroups",
										"Found overlapping private and external group "
												+ importedGroup.getName());
							}
							continue;
						}
						
					}
					// Any other type mismatch keeps both groups: the imported one is added as new
					// here, and the same-named local one stays in the map and passes through
					// unchanged, so the name appears twice in the result.
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, getClass().getName(),
								"processImportedGroups",
								"Found new imported group: "
										+ importedGroup.getName());
					}
					newImportedGroups.add(importedGroup);
					markChange();

				}
			}
		}
		return processImportedGroups(localGroupsMap, newImportedGroups,
				overlappingImportedGroups);
	}
	
	
	/**
	 * Builds the level's result in a fixed order: new imported groups, then local groups without
	 * an overlap in HashMap order, then resolved overlaps. It removes overlapping names from
	 * localGroupsMap, so the caller's map is changed.
	 */
	private List processImportedGroups(HashMap localGroupsMap, List newImportedGroups, List overlappingImportedGroups) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, getClass().getName(),
					"processImportedGroups", getDepth() + "New imported groups count: "
							+ newImportedGroups.size());
			logger.logp(Level.FINE, getClass().getName(),
					"processImportedGroups", getDepth() + "Not displaying local buddylist. Reason: " + overlappingImportedGroups.size());
		}

		List resolvedGroups = new ArrayList();
		
		
		//Add the new groups first
		resolvedGroups.addAll(newImportedGroups);

		// take the overlapping local groups out of the map, they are resolved
		// against the imported ones below
		HashMap overlappingLocalGroups = new HashMap();
		
		for (Iterator iter = overlappingImportedGroups.iterator(); iter.hasNext();) {
			XmlGroup group = (XmlGroup) iter.next();
			// Each name is removed only once; if two imported groups share a name, the second gets
			// null here but still resolves against the entry stored for the first.
			XmlGroup localGroup = (XmlGroup) localGroupsMap.remove(group.getName());
		
			if (localGroup != null) {
				overlappingLocalGroups.put(localGroup.getName(), localGroup);
			} 
		}
		
		// What remains is the local-only groups plus local groups whose imported namesake had a
		// different type.
		for (Iterator iter = localGroupsMap.values().iterator(); iter.hasNext();) {
			XmlGroup group = (XmlGroup) iter.next();
			resolvedGroups.add(group);
		}
		
		resolvedGroups.addAll(resolveOverlappingGroups(overlappingLocalGroups,
						overlappingImportedGroups));
	
		return resolvedGroups;
	}
	
	/**
	 * A private overlap is merged into the local group. A public overlap keeps both groups, the
	 * local one and then the imported one, so that name appears twice in the result. For other
	 * types the local group is kept.
	 */
	private List resolveOverlappingGroups(HashMap localGroups,
			List overlappingImportedGroups) {
		List resolvedGroups = new ArrayList();
		List removeGroups = new ArrayList();
		for (Iterator iter = overlappingImportedGroups.iterator(); iter
				.hasNext();) {
			XmlGroup importedGroup = (XmlGroup) iter.next();

			XmlGroup localGroup = (XmlGroup) localGroups.get(importedGroup.getName());

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, getClass().getName(),
						"resolveOverlappingGroups",
						"Resolving overlapping " + importedGroup.getType()
								+ " group: " + importedGroup.getName());
			}

			if ("private".equals(importedGroup.getType())) {
				// Type names are compared ignoring case when sorting groups, but exactly here, so
				// an imported group typed "Private" keeps the local group unmerged.
				XmlPrivateGroup localPrivateGroup = (XmlPrivateGroup) localGroup;
				XmlPrivateGroup importedPrivateGroup = (XmlPrivateGroup) importedGroup;

				XmlGroup resolvedPrivateGroup = resolveOverlappingPrivateGroup(
						localPrivateGroup, importedPrivateGroup);
				resolvedGroups.add(resolvedPrivateGroup);
				
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, getClass().getName(),
							"resolveOverlappingGroups",
							"Added resolved private group: "
									+ importedGroup.getName());
				}

			} else if ("public".equals(importedGroup.getType())) {

				XmlPublicGroup	localPublicGroup = ((XmlPublicGroup) localGroup);
				XmlPublicGroup importGroup = (XmlPublicGroup)importedGroup;
				
				((XmlBaseGroup) localPublicGroup).getUimCommunityId();
				((XmlBaseGroup) importGroup).getUimCommunityId();
				
				resolvedGroups.add(localPublicGroup);
				resolvedGroups.add(importGroup);
				
				removeGroups.add(importedGroup);
				// Counts as a change even when both groups hold the same members, since their
				// contents are not compared.
				markChange();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, getClass().getName(),
							"removeGroup",
							"Added imported public group: "
									+ importedGroup.getName());
				}
			} else {
				// The imported group is dropped with no markChange, so an overlap reaching this
				// branch never sets containsChanges.
				resolvedGroups.add(localGroup);
			}
		}
		return resolvedGroups;
	}
	
	/**
	 * Merges importedGroup into localGroup in place and returns localGroup: it adds each imported
	 * person not already present, copies the expanded state, and resolves subgroups with the same
	 * one-level algorithm, recursively.
	 */
	private XmlGroup resolveOverlappingPrivateGroup(XmlPrivateGroup localGroup,
			XmlPrivateGroup importedGroup) {

		XmlPerson importedPersons[] = importedGroup.getPersons();
		for (int i = 0; i < importedPersons.length; i++) {
			XmlPerson importedPerson = importedPersons[i];
			// A person matches by contact id and external flag together, so the same id with a
			// different external flag is added as a second entry.
			if (!groupContainsPerson(localGroup, importedPerson)) {
				localGroup.addPerson(importedPerson);
				markChange();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, getClass().getName(),
							"resolveOverlappingPrivateGroup",
							"Added imported person: "
									+ importedPerson.getDisplayName());
				}
			}
			
		}

		// The imported expanded state replaces the local one, and on its own this does not mark a
		// change.
		localGroup.setExpanded(importedGroup.isExpanded());
		// Handle subgroups, if any
		List importedGroups = getSubGroupsList(importedGroup);
		if (importedGroups.size() > 0) {
			// A fresh map, so the removals done by processImportedGroups leave the group's own
			// subgroups untouched.
			HashMap localGroupsMap = getSubGroupsMap(localGroup);
			
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, getClass().getName(),
						"resolveOverlappingPrivateGroup",
						"Processing overlapping subgroups for group: "
								+ localGroup.getName());
			}
			// Raised only for the log prefix of the nested call, and lowered again afterwards.
			groupDepth++;
			List resolvedSubGroups = processImportedGroups(localGroupsMap, importedGroups);
			groupDepth--;
			// The resolved list also holds local subgroups that are already attached; only groups
			// for which containsSubGroup returns false are added.
			for (Iterator iter = resolvedSubGroups.iterator(); iter.hasNext();) {
				XmlGroup group = (XmlGroup) iter.next();
				if (!localGroup.containsSubGroup(group)) {
					localGroup.addSubGroup(group);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, getClass().getName(),
								"resolveOverlappingPrivateGroup",
								"Added imported subgroup: "
										+ group.getName());
					}
				}
			}
		} else {
			List subGroups = getSubGroupsList(localGroup);
			if (subGroups.size() > 0) {
				// existing local subgroups are left in place
			}
		}
		return localGroup;
	}
	
	
	private List getSubGroupsList(XmlPrivateGroup group) {
		ArrayList groups = new ArrayList();
		XmlGroup[] subGroups = group.getSubGroups();
		for(int i = 0;i<subGroups.length;i++){
			groups.add(subGroups[i]);
		}
		
		return groups;
	}
	
	private HashMap getSubGroupsMap(XmlPrivateGroup group) {
		HashMap localGroups = new HashMap();
		XmlGroup[] subGroups = group.getSubGroups();
		for(int i = 0;i<subGroups.length;i++){
			XmlGroup localGroup = subGroups[i];
			localGroups.put(localGroup.getName(), localGroup);
		}
		
		return localGroups;
	}
	
	/**
	 * Linear scan of getAllPersons that stops at the first person with an equal contact id and an
	 * equal external flag; an empty group gives false.
	 */
	private boolean groupContainsPerson(XmlPrivateGroup group,
			XmlPerson importedPerson) {

		((XmlPersonImpl)importedPerson).getUimCommunityId();
				
		XmlPerson localPersons[] = group.getAllPersons();
		boolean containsPerson = false;
		for (int i = 0; i < localPersons.length; i++) {
			String id = importedPerson.getContactId();
	
			boolean isExternal = importedPerson.isExternal();
			if (localPersons[i].getContactId().equals(id) && isExternal == localPersons[i].isExternal()) {
				containsPerson = true;
			} else {
				containsPerson = false;
			}
			if (containsPerson) break;
		}
		return containsPerson;
	}
	
	private void removeGroup(XmlGroup group) {

		XmlNestableGroup parentGroup = null;
		if (group instanceof XmlPublicGroup) {
			XmlPublicGroup publicGroup = (XmlPublicGroup) group;
		} 
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, getClass().getName(), "removeGroup",
					"Removing existing group " + group.getName());
		}
		// Handle subgroups
		if (group instanceof XmlNestableGroup) {
			
			parentGroup = (XmlNestableGroup) group.getParentGroup();
			
			if (parentGroup != null) {
				if (parentGroup instanceof XmlPrivateGroup) {
					((XmlPrivateGroup) parentGroup).removeSubGroup(group);
				}
			}
		}
		
		markChange();
	}
	
	/**
	 * For example "[depth:1] " while resolving the subgroups of one overlapping private group.
	 */
	private String getDepth() {
		return "[depth:" + groupDepth + "] ";
	}
	
	private boolean groupTypesMatch(XmlGroup g1, XmlGroup g2) {
		String g1Type = g1.getType();
		String g2Type = g2.getType();
		return g1Type.equalsIgnoreCase(g2Type);
	}
	
	private void markChange(){
		if(containsChanges == false){
			containsChanges = true;
		}
	}
	
	/**
	 * Package-private; true once any merge on this instance has kept something new.
	 */
	boolean containsChanges(){
		return containsChanges;
	}

}
