/*
 * Bean collecting a resource's owner, its share list and a set of boolean flags and permissions,
 * filled through setters and read through getters. Each setter stores the given value or reference
 * as is, so nothing is validated or copied. Booleans that were never set read false, and
 * references that were never set read null.
 */
package com.melterio.UseCases.collaboration.models;

import java.util.List;

public class ListSharesResult {
    public void setOwner(Collaborator owner) {
        this.owner = owner;
    }

    public void setShouldSync(boolean shouldSync) {
        this.shouldSync = shouldSync;
    }

    public void setTeamProject(boolean teamProject) {
        this.teamProject = teamProject;
    }


    public boolean isEnableSyncWinNtExtendedAttributes() {
        return enableSyncWinNtExtendedAttributes;
    }

    public void setEnableSyncWinNtExtendedAttributes(boolean enableSyncWinNtExtendedAttributes) {
        this.enableSyncWinNtExtendedAttributes = enableSyncWinNtExtendedAttributes;
    }

    /**
     * The list reference is kept, not copied, so later changes made by the caller are visible
     * through getShares.
     */
    public void setShares(List<Share> shares) {
        this.shares = shares;
    }

    public void setCanModifyTeamProject(boolean canModifyTeamProject) {
        this.canModifyTeamProject = canModifyTeamProject;
    }

    public void setCanModifyShouldSync(boolean canModifyShouldSync) {
        this.canModifyShouldSync = canModifyShouldSync;
    }

    public void setCanModifyWinAcl(boolean canModifyWinAcl) {
        this.canModifyWinAcl = canModifyWinAcl;
    }

    /**
     * Reads the same field the setter above writes; unlike the other flags, its accessor uses the
     * get prefix, so there is no isCanModifyWinAcl method.
     */
    public boolean getCanModifyWinAcl(){
        return canModifyWinAcl;
    }
    public void setAllowReshare(boolean allowReshare) {
        this.allowReshare = allowReshare;
    }

    public void setShowAllowReshare(boolean showAllowReshare) {
        this.showAllowReshare = showAllowReshare;
    }

    private Collaborator owner;
    private boolean shouldSync;
    private boolean teamProject;
    private boolean enableSyncWinNtExtendedAttributes;
    private List<Share> shares;
    private boolean canModifyTeamProject;
    private boolean canModifyShouldSync;
    private boolean canModifyWinAcl;
    private boolean allowReshare;
    private boolean showAllowReshare;

    public Collaborator getOwner() {
        return owner;
    }

    public boolean isShouldSync() {
        return shouldSync;
    }

    public boolean isTeamProject() {
        return teamProject;
    }

    /**
     * Returns the stored list itself, or null if setShares was never called.
     */
    public List<Share> getShares() {
        return shares;
    }

    public boolean isCanModifyTeamProject() {
        return canModifyTeamProject;
    }

    public boolean isCanModifyShouldSync() {
        return canModifyShouldSync;
    }

    public boolean isAllowReshare() {
        return allowReshare;
    }

    public boolean isShowAllowReshare() {
        return showAllowReshare;
    }

}
