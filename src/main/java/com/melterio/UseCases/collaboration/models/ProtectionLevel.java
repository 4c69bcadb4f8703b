/*
 * Lists three protection kinds, each tied to a camel-case key that toString returns, so the enum
 * is written out as that key.
 */
package com.melterio.UseCases.collaboration.models;

public enum ProtectionLevel {
    TEXTMESSAGE("textMessage"),
    PUBLICLINK("publicLink"),
    EMAIL("email");

    private String _ProtectionLevel;

    ProtectionLevel(String protectionLevel) {
        _ProtectionLevel = protectionLevel;
    }

    public String getProtectionLevel(){
        return _ProtectionLevel;
    }

    @Override
    public String toString(){
        return _ProtectionLevel;
    }

    /**
     * Case-sensitive search: "email" gives EMAIL, and any unmatched key, including null, gives
     * null.
     */
    public static ProtectionLevel lookupKey(String key){
        for (ProtectionLevel protectionLevel : ProtectionLevel.values()) {
            if (protectionLevel.getProtectionLevel().equals(key)) {
                return protectionLevel;
            }
        }
        return null;
    }

}
