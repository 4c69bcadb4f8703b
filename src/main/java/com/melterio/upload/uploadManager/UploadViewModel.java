/*
 * Plain data for one row in the uploads manager lists, keyed by upload id.
 */
package com.melterio.upload.uploadManager;

/**
 * Generic Upload View Model
 */
public class UploadViewModel {

    public int id;
    public String fileName;
    public CharSequence fileDetails;
    public int iconResourceId;
}
