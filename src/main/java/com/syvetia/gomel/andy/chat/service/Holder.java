/*
 * A one-slot handoff on the object's monitor: put stores the callbacks and marks the slot full,
 * and onSuccess or onFailure waits until the slot is full, runs the matching callback and empties
 * the slot. Each wait wakes every second to re-check the flag.
 */
package com.syvetia.gomel.andy.chat.service;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;

public class Holder {

    private boolean empty = true;
    private Callback success;
    private Callback failure;

    public synchronized void put(Callback success, Callback failure) throws InterruptedException {

        while (!empty) wait(1000);

        // A null argument keeps the callback stored by an earlier put.
        if (failure != null) this.failure = failure;
        if (success != null) this.success = success;

        empty = false;
        notify();
    }

    public synchronized void onSuccess(XmlBuddyList groupBuddyList) {

        while (empty) try {
            wait(1000);
        } catch (InterruptedException e) {
        }

        if (success != null) {
            success.execute();
        }

        empty = true;
        notify();
    }

    public synchronized void onFailure(XmlBuddyList groupBuddyList) throws InterruptedException {

        while (empty) wait(1000);

        if (failure != null) {
            failure.execute();
        }

        empty = true;
        notify();
    }

    interface Callback {
        void execute();
    }
}
