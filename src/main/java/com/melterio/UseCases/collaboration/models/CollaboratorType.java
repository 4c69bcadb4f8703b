/*
 * Lists five collaborator kinds, each bound to a camel-case key that toString returns, so
 * lookupKey(type.toString()) always gives back the same constant.
 */
package com.melterio.UseCases.collaboration.models;

public enum CollaboratorType {

    ADUSER("adUser"),
    EXTERNAL("external"),
    ADGROUP("adGroup"),
    LOCALGROUP("localGroup"),
    LOCALUSER("localUser");


    private String _CollaboratorType;

    CollaboratorType(String collaboratorType) {
        _CollaboratorType = collaboratorType;
    }

    public String getCollaboratorType(){
        return _CollaboratorType;
    }

    @Override
    public String toString(){
        return _CollaboratorType;
    }

    /**
     * Exact-match scan over all constants: "adGroup" yields ADGROUP, while "adgroup" or null falls
     * through to null.
     */
    public static CollaboratorType lookupKey(String key){
        for (CollaboratorType collaboratorType : CollaboratorType.values()) {
            if (collaboratorType.getCollaboratorType().equals(key)) {
                return collaboratorType;
            }
        }
        return null;
    }

}
