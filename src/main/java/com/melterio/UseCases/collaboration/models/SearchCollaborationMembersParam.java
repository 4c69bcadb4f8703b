/*
 * Mutable parameter holder for a member search: search type, free-text term, resource id and a
 * result cap, each set and read through a plain accessor pair.
 */
package com.melterio.UseCases.collaboration.models;

public class SearchCollaborationMembersParam {
    /**
     * Null until setSearchType runs.
     */
    private CollaborationSearchType searchType;

    public void setSearchType(CollaborationSearchType searchType) {
        this.searchType = searchType;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setResourceUid(String resourceUid) {
        this.resourceUid = resourceUid;
    }

    public void setCountLimit(int countLimit) {
        this.countLimit = countLimit;
    }

    public CollaborationSearchType getSearchType() {
        return searchType;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getResourceUid() {
        return resourceUid;
    }

    /**
     * Holds 0 if setCountLimit was never called, because the int field defaults to 0.
     */
    public int getCountLimit() {
        return countLimit;
    }

    private String searchTerm;
    private String resourceUid;
    private int countLimit;
}
