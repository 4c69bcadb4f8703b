/*
 * Serializable model of one folder listing, with its items, paging flag, permission and allowed
 * actions. Equality depends on the version id alone.
 */
package com.melterio.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FolderInfo implements Serializable {
    public String href;
    public int versionId;
    public ItemInfo.ActionsAllowed actionsAllowed;
    public String name;
    public List<ItemInfo> items = new ArrayList<ItemInfo>();
    public boolean hasMore;
    public long lastSentTimeStamp;
    public Permission permission;
    public boolean isDeleted;

    @Override
    public boolean equals(Object obj){
        boolean equal = false;
        // Only versionId is compared, so two folders with different hrefs but the same version are
        // equal. hashCode returns the same field, which keeps the two consistent.
        if ( obj instanceof FolderInfo) {
            FolderInfo f = (FolderInfo)obj;
            if ( f.versionId == this.versionId ) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode(){
        return this.versionId;
    }

    public enum Permission{
        READ_ONLY,
        READ_WRITE,
        PREVIEW_ONLY,
    }
}
