/*
 * Callbacks for update and removal outcomes of status lists and for the service becoming available
 * or unavailable, each given a SelectiveStatusEvent.
 */
package com.pelrara.sametime.selectivestatus;

public interface SelectiveStatusListener {
  public void statusListUpdated(SelectiveStatusEvent ste);
  public void statusListUpdatedFailed(SelectiveStatusEvent ste);
  public void statusListRemoved(SelectiveStatusEvent ste);
  public void statusListRemovedFailed(SelectiveStatusEvent ste);
  public void serviceAvailable(SelectiveStatusEvent ste);
  public void serviceUnavailable(SelectiveStatusEvent ste);
}
