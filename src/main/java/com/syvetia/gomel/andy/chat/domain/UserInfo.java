/*
 * Holds one user's directory details for display. The user is fixed at construction, while each
 * detail stays null until its setter is called, so readers must allow for any of them being
 * absent. An instance can be written with Java serialization.
 */
package com.syvetia.gomel.andy.chat.domain;

import com.pelrara.sametime.core.types.STUser;

import java.io.Serializable;

/**
 * The directory details of a user as the user-info service returns them; the photo is either the
 * image bytes or the URL of the image.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = -6021950424371869046L;

    /**
     * Set once in the constructor and never changed.
     */
    private final STUser user;
    private String name;
    private String mail;
    private String title;
    private String company;
    private String telephone;
    private String location;
    /**
     * Typed as Object because it holds either image bytes or a URL string, so callers must check
     * the runtime type before using it.
     */
    private Object photo;

    public UserInfo(STUser user) {
        this.user = user;
    }

    public STUser getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Object getPhoto() {
        return photo;
    }

    public void setPhoto(Object photo) {
        this.photo = photo;
    }
}
