/*
 * Callback type for delivering a StorageEvent, used when alerts are stored.
 */
package com.syvetia.gomel.andy.chat.service;

import com.pelrara.sametime.storage.StorageEvent;

public interface StorageEventReceiver {
    void received(StorageEvent event);
}
