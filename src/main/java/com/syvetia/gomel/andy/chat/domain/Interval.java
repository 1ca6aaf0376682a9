package com.syvetia.gomel.andy.chat.domain;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A range of days, from the first to the last, offered by the export dialog.
 */
public class Interval implements Serializable {

    private static final long serialVersionUID = 3318405947154728911L;

    private final Calendar from;
    private final Calendar till;

    /**
     * Both ends are kept as given, not copied, so changing a Calendar the caller still holds
     * changes this interval too.
     */
    public Interval(Calendar from, Calendar till) {
        this.from = from;
        this.till = till;
    }

    public Calendar getFrom() {
        return from;
    }

    public Calendar getTill() {
        return till;
    }
}
