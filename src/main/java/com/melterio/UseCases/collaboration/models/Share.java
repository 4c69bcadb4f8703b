/*
 * Serializable bean for one share of a resource: who it goes to, who made it, when it was created
 * and when it expires, its protection level and access mode, and link details such as key and
 * href. Setters store values as given and getters return them unchanged, with no checks between
 * fields.
 */
package com.melterio.UseCases.collaboration.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Serialization writes every field here, so any non-null Collaborator value in a share must itself
 * be serializable for writeObject to succeed.
 */
public class Share implements Serializable {

    public void setId(int id) {
        this.id = id;
    }

    public void setInvitee(Collaborator invitee) {
        this.invitee = invitee;
    }

    /**
     * Keeps the caller's Date object, so mutating it afterwards also changes this share's
     * expiration; the same holds for setCreateDate.
     */
    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public void setProtectionLevel(ProtectionLevel protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    public void setAccessMode(FileAccessMode accessMode) {
        this.accessMode = accessMode;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setCreatedBy(Collaborator createdBy) {
        this.createdBy = createdBy;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    /**
     * Defaults to 0 until setId runs.
     */
    private int id;

    public int getId() {
        return id;
    }

    public Collaborator getInvitee() {
        return invitee;
    }

    public Date getExpiration() {
        return expiration;
    }

    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    public FileAccessMode getAccessMode() {
        return accessMode;
    }

    /**
     * Returns false for a share where it was never set, as isCanEdit does.
     */
    public boolean isDirectory() {
        return isDirectory;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getKey() {
        return key;
    }

    public String getHref() {
        return href;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Collaborator getCreatedBy() {
        return createdBy;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    private Collaborator invitee;
    private Date expiration;
    private ProtectionLevel protectionLevel;
    private FileAccessMode accessMode;
    private boolean isDirectory;
    private String resourceName;
    private String key;
    private String href;
    private Date createDate;
    private Collaborator createdBy;
    private boolean canEdit;
}
