/*
 * Enumerates the two search kinds, each tied to a lowercase key string that toString returns and
 * lookupKey maps back to the constant.
 */
package com.melterio.UseCases.collaboration.models;

public enum CollaborationSearchType {
    GROUPS("groups"),
    USERS("users");

    private String _CollaborationSearchType;

    CollaborationSearchType(String collaborationSearchType) {
        _CollaborationSearchType = collaborationSearchType;
    }

    public String getCollaborationSearchType(){
        return _CollaborationSearchType;
    }

    @Override
    public String toString(){
        return _CollaborationSearchType;
    }

    /**
     * Linear, case-sensitive scan: "users" gives USERS, but "Users" or null gives null, so callers
     * must check the result before using it.
     */
    public static CollaborationSearchType lookupKey(String searchKey){
        for (CollaborationSearchType collaborationSearchType : CollaborationSearchType.values()) {
            if (collaborationSearchType.getCollaborationSearchType().equals(searchKey)) {
                return collaborationSearchType;
            }
        }
        return null;
    }

}
