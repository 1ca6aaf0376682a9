/*
 * Immutable, serializable record of seven strings describing a user's location and contact
 * details: name, country, state, city, zip code, time zone id and phone. Its getters only return
 * the values set in the constructor.
 */
package com.syvetia.gomel.andy.chat.domain;

import java.io.Serializable;

public class UserLocation implements Serializable {

    private static final long serialVersionUID = -2341818242281441863L;

    private final String name;
    private final String country;
    private final String state;
    private final String city;
    private final String zipCode;
    private final String timeZoneId;
    private final String phone;

    /**
     * All seven parameters are Strings, so the compiler cannot catch arguments passed in the wrong
     * order; callers must follow this order exactly. Nulls are stored as given.
     */
    public UserLocation(String name, String country, String state, String city, String zipCode, String timeZoneId, String phone) {
        this.name = name;
        this.country = country;
        this.state = state;
        this.city = city;
        this.zipCode = zipCode;
        this.timeZoneId = timeZoneId;
        this.phone = phone;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getCountry() {
        return country;
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized String getCity() {
        return city;
    }

    public synchronized String getZipCode() {
        return zipCode;
    }

    public synchronized String getTimeZoneId() {
        return timeZoneId;
    }

    public synchronized String getPhone() {
        return phone;
    }
}
