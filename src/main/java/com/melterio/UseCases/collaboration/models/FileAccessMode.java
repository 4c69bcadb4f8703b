/*
 * Names four file access levels, each carrying a capitalised key string; toString and
 * getFileAccessMode return the same key.
 */
package com.melterio.UseCases.collaboration.models;

public enum FileAccessMode {
    READONLY("ReadOnly"),
    READWRITE("ReadWrite"),
    PREVIEWONLY("PreviewOnly"),
    NONE("None");

    private String _FileAccessMode;

    FileAccessMode(String fileAccessMode) {
        _FileAccessMode = fileAccessMode;
    }

    public String getFileAccessMode(){
        return _FileAccessMode;
    }

    @Override
    public String toString(){
        return _FileAccessMode;
    }

    /**
     * Case-sensitive match only: "ReadOnly" gives READONLY, "readonly" gives null, and a null key
     * returns null rather than NONE.
     */
    public static FileAccessMode lookupKey(String key){
        for (FileAccessMode fileAccessMode : FileAccessMode.values()) {
            if (fileAccessMode.getFileAccessMode().equals(key)) {
                return fileAccessMode;
            }
        }
        return null;
    }

}
