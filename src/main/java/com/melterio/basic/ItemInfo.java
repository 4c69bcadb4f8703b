/*
 * Serializable model of one file or folder entry, with nested types for permissions, allowed
 * actions, invitation settings and cloud-folder details. All nested types are Serializable,
 * because serializing an ItemInfo also serializes these fields and any field that is not
 * Serializable would throw NotSerializableException.
 */
package com.melterio.basic;

import java.io.Serializable;
import java.util.Date;

public class ItemInfo implements Serializable {

    public enum Permission {

        None("None"),
        ReadWrite("ReadWrite"),
        ReadOnly("ReadOnly"),
        PreviewOnly("PreviewOnly");

        private final String permission;

        private Permission(String permission) {
            this.permission = permission;
        }

        /**
         * A linear, case-sensitive search that compares the key against each constant's toString,
         * which returns the constructor text. "ReadOnly" gives ReadOnly, while "readonly", an
         * unknown key or null gives null.
         */
        public static Permission lookupKey(String key)
        {
            Permission p = null;
            for (Permission temp : Permission.values()) {
                if (temp.toString().equals(key)) {
                    p = temp;
                    break;
                }
            }
            return p;
        }

        /**
         * Returns the stored text rather than the constant name, so lookupKey reverses toString.
         * For this enum the two happen to match.
         */
        @Override
        public String toString() {
            return permission;
        }
    };

    public enum DefaultProtectionLevels {

        /**
         * Here the text differs from the constant name: lookupKey("email") gives Email, but
         * lookupKey("Email") gives null.
         */
        PublicLink("publicLink"),
        TextMessage("textMessage"),
        Email("email");

        private final String defaultProtectionLevels;

        private DefaultProtectionLevels(String defaultProtectionLevels) {
            this.defaultProtectionLevels = defaultProtectionLevels;
        }

        /**
         * Works like Permission.lookupKey, comparing against the lower-camel text and returning
         * null when nothing matches.
         */
        public static DefaultProtectionLevels lookupKey(String key)
        {
            DefaultProtectionLevels level = null;
            for (DefaultProtectionLevels temp : DefaultProtectionLevels.values()) {
                if (temp.toString().equals(key)) {
                    level = temp;
                    break;
                }
            }
            return level;
        }

        @Override
        public String toString() {
            return defaultProtectionLevels;
        }
    };

    public static class PreviewStatus implements Serializable {
        public boolean preview;
    }


    /**
     * One flag for each action on the item, with nested objects for preview state and invite
     * permissions.
     */
    public static class ActionsAllowed implements Serializable {
        public PreviewStatus previewStatus;
        public boolean versioning;
        public InvitePermissions invitePermissions;
        public boolean download;
        public boolean move;
        public boolean copy;
        public boolean delete;
        public boolean createFolder;
        public boolean createFile;
        public boolean manageSharing;
        public boolean createPublicLink;
        public boolean allowUndelete;
        public boolean allowShowDeleted;
    }

    public static class InvitePermissions implements Serializable {
        /**
         * Uses ItemInfo.Permission, which is a different enum from FolderInfo.Permission.
         */
        public Permission allowedAccess;
        public InvitationSettings invitationSettings;
    }

    public static class InvitationSettings implements Serializable {
        public long allowedFrequentContactsTime;
        public long inviteLifetime;
        public int shareMaxValidityDuration;
        public boolean allowCollaboratorsToReshareContent;
        public DefaultProtectionLevels defaultProtectionLevels;
        /**
         * The array can hold several levels, while defaultProtectionLevels holds a single level.
         */
        public DefaultProtectionLevels[] protectionLevels;
    }

    public static class CloudFolderInfo implements Serializable {
        public String uid;
        public String name;
        public String groupUid;
        public String ownerUid;
        public String ownerFriendlyName;
        public String isShared;
        public String passphraseProtected;
        public String type;
    }

    public String href;
    public boolean isFolder;
    public String name;
    public String extension;
    /**
     * A boxed Long, so it can be null, and unboxing it without a check throws
     * NullPointerException.
     */
    public Long size;
    public Date lastModified;
    public String lastActionUser;
    public String lastActionType;
    public boolean hasLinks;
    public boolean isDeleted;
    public boolean isAttachmentsFolder;
    public ActionsAllowed actionsAllowed;
    public Permission permission;
    public boolean isCompleted;
    public boolean isInEdit;
    public CloudFolderInfo cloudFolderInfo;
    public String scope;
    public boolean isShared;
    

}
