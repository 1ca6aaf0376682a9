package com.syvetia.gomel.andy.chat.service;

import com.syvetia.gomel.andy.chat.xml.Alert;
import com.pelrara.sametime.core.types.STUser;

public interface ISTService {


  /**
   * Stops the service
   */
  void stop();

  /**
   * Stores alert information
   */
  void saveAlert(Alert alert);

    /**
     * Requests information about a user
     */
    void requestUserInfo(STUser user);

    /**
     * Joins the multichat given by multiChatId, shown under chatName.
     */
    void acceptInvitation(String multiChatId, String chatName);

    void declineInvitation(String multiChatId);

    /**
     * Reports whether a session exists, with or without a logged-in user.
     */
    boolean isSessionExists();

    boolean isSessionExistsAndLoggedOut();
}
