/*
 * Immutable, serializable pair of a short status type code and its description text.
 */
package com.syvetia.gomel.andy.chat.domain;

import java.io.Serializable;

public class Status implements Serializable {

    private static final long serialVersionUID = 9039581539769507780L;

    /**
     * Both fields are final and set only by the constructor, so an instance never changes once it
     * is built.
     */
    private final short statusType;
    private final String statusDescription;

    public Status(short type, String description) {
        this.statusType = type;
        this.statusDescription = description;
    }

    public short getStatusType() {
        return statusType;
    }

    public String getStatusDescription() {
        return statusDescription;
    }
}
