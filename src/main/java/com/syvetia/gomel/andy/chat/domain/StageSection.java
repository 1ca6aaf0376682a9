package com.syvetia.gomel.andy.chat.domain;

import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.Section;

/**
 * A group chat the user takes part in: its place, the place's stage section once it has been
 * added, and the user's own presence in the place once entered.
 */
public class StageSection {

    private final Place place;
    private final String placeName;
    private final String name;
    private final String inviterName;
    /**
     * Both are volatile so a value set later is seen on any thread, and both stay null until their
     * setters run.
     */
    private volatile Section section;
    private volatile MyselfInPlace myselfInPlace;

    /**
     * The place name and the inviter's name have no getter in this class.
     */
    public StageSection(Place place, String placeName, String name, String inviterName) {
        this.place = place;
        this.placeName = placeName;
        this.name = name;
        this.inviterName = inviterName;
    }

    public Place getPlace() {
        return place;
    }

    /**
     * The chat's display name.
     */
    public String getName() {
        return name;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public MyselfInPlace getMyselfInPlace() {
        return myselfInPlace;
    }

    public void setMyselfInPlace(MyselfInPlace myselfInPlace) {
        this.myselfInPlace = myselfInPlace;
    }
}
