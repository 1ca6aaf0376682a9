/*
 * A status that also records the id of the user it belongs to; the type and description are kept
 * by Status.
 */
package com.syvetia.gomel.andy.chat.domain;

public class NewStatus extends Status {

    private static final long serialVersionUID = -1435528732308125913L;
    private final String userId;

    public NewStatus(String userId, String description, short type) {
        // The parameters arrive as (userId, description, type) but Status takes (type,
        // description), so the order is swapped here.
        super(type, description);
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }
}
