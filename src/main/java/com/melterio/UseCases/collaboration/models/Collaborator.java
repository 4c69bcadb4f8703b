/*
 * A serializable value holder for a collaborator: plain getters and setters over its fields, plus
 * a nested Avatar that is serialized along with it. The avatar is the one field without a plain
 * setter. It stays null until setUserAvatarName builds it.
 */
package com.melterio.UseCases.collaboration.models;

import java.io.Serializable;

/**
 * A user or group that a resource is shared with, or that shared it.
 */
public class Collaborator implements Serializable {

    /**
     * The collaborator's avatar as the server names it.
     */
    public static class Avatar implements Serializable {
        public String initials;
        public String url;
        public String href;
    }

    private CollaboratorType type;
    private boolean frequentlyUsed;
    /**
     * A primitive int, so a collaborator whose uid was never set reads as 0, not null.
     */
    private int uid;
    private String name;
    private String email;
    private String firstName;
    private String lastName;
    private String dn;
    private String domain;
    private Avatar avatar;

    public CollaboratorType getType() {
        return type;
    }

    public void setType(CollaboratorType type) {
        this.type = type;
    }

    public boolean isFrequentlyUsed() {
        return frequentlyUsed;
    }

    public void setFrequentlyUsed(boolean frequentlyUsed) {
        this.frequentlyUsed = frequentlyUsed;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * The server names a user's avatar by the href of its picture.
     */
    public void setUserAvatarName(String userAvatarName) {
        // Each call replaces any earlier avatar with a fresh one, so initials and url set on the
        // old object are lost. Only href is filled; initials and url stay null.
        avatar = new Avatar();
        avatar.href = userAvatarName;
    }

    /**
     * Null until setUserAvatarName runs. The object itself is returned, so changing its fields
     * changes this collaborator's avatar.
     */
    public Avatar getAvatar() {
        return avatar;
    }
}
