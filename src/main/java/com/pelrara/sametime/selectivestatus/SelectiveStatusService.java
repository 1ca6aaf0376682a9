/*
 * Declares the component API for selective status lists, named by COMP_NAME and COMP_VERSION.
 * createList builds a list from users, groups or both together with persistence, privacy override,
 * trigger and display status. The getters select stored lists by trigger status, display status or
 * both. update and remove accept single lists or arrays, and outcomes reach the
 * SelectiveStatusListener objects registered here.
 */
package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

public abstract interface SelectiveStatusService
  extends STCompApi
{
  public static final String COMP_NAME = "com.pelrara.sametime.selectivestatus.SelectiveStatusComp";
  public static final String COMP_VERSION = "1.0.0";
  
  /**
   * Unlike the SelectiveStatusList constructors, no list id is passed, so the implementation
   * supplies one.
   */
  public abstract SelectiveStatusList createList(boolean isPersistent, boolean overridePrivacy, short triggerStatus, short displayStatus, STUser[] users);
  
  public abstract SelectiveStatusList createList(boolean isPersistent, boolean overridePrivacy, short triggerStatus, short displayStatus, STGroup[] groups);
  
  public abstract SelectiveStatusList createList(boolean isPersistent, boolean overridePrivacy, short triggerStatus, short displayStatus, STUser[] users, STGroup[] groups);
  
  public abstract SelectiveStatusList[] getAll();
  
  public abstract SelectiveStatusList[] getByTrigger(short triggerStatus);
  
  public abstract SelectiveStatusList[] getByDisplay(short displayStatus);
  
  public abstract SelectiveStatusList[] getByDisplayAndTrigger(short displayStatus, short triggerStatus);
  
  public abstract void remove(SelectiveStatusList[] lists);
  
  public abstract void remove(SelectiveStatusList list);
  
  public abstract void update(SelectiveStatusList[] lists);
  
  public abstract void update(SelectiveStatusList list);
  
  public abstract void addSelectiveStatusListener(SelectiveStatusListener listener);
  
  public abstract void removeSelectiveStatusListener(SelectiveStatusListener listener);
}
