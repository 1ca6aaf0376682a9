/*
 * A serializable chat user copied from an STUser, with a current presence status and an alert flag
 * that are not serialized. The constructor takes the name from STUser's name, or from its display
 * name when the name is empty, and sets an initial status. Every accessor is synchronized on the
 * instance.
 */
package com.syvetia.gomel.andy.chat.domain;

import android.text.TextUtils;

import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

public class User extends STUser {

    private static final long serialVersionUID = -4217305032877311857L;

    /**
     * Transient, so after deserialization this is null until setStatus is called again.
     */
    private transient volatile STUserStatus status;

    /**
     * Transient, so it reads false after deserialization.
     */
    private transient volatile boolean alert;

    public User(STUser user) {
        super(user.getId(), TextUtils.isEmpty(user.getName()) ? user.getDisplayName() : user.getName(), user.getDesc(), user.getNickName());
        setStatus(new STUserStatus((short) 4097, 0, null));
    }

    public synchronized STUserStatus getStatus() {
        return status;
    }

    public synchronized void setStatus(STUserStatus status) {
        // A null status is ignored, so a status once set cannot be cleared. A non-null status
        // replaces the current one if no status is set yet, or if it differs in equality, type or
        // description.
        if (status != null && (this.status == null || !this.status.equals(status) || (this
                .status.getStatusType() != status.getStatusType()) || !TextUtils
                .equals(this.status.getStatusDescription(), status.getStatusDescription()))) {
            this.status = status;
        }
    }

    public synchronized boolean isAlert() {
        return alert;
    }

    public synchronized void setAlert(boolean alert) {
        this.alert = alert;
    }

    public synchronized String getSimpleName() {
        // Prefers the nickname, then the display name, then the name; a null or empty value counts
        // as missing.
        return !TextUtils.isEmpty(getNickName()) ? getNickName()
                : (!TextUtils.isEmpty(getDisplayName()) ? getDisplayName()
                : getName());
    }
}
