/*
 * A serializable record of one public link: the linked resource, its id, key and link string,
 * access mode and protection level, expiry and creation date, and item permission.
 */
package com.melterio.epics.link;

import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.basic.ItemInfo;

import java.io.Serializable;
import java.util.Date;

public class PublicLinkData implements Serializable {

    public String href;
    public String expiration;
    public String id;
    public String key;
    public String resourceName;
    public boolean isFolder;
    public boolean remove;
    public boolean previewPermitted;
    public String link;
    public FileAccessMode accessMode;
    public String protectionLevel;
    public Date creationDate;
    public ItemInfo.Permission itemPermission;
}
