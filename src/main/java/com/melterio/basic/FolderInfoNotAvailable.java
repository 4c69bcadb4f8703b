/*
 * FolderInfo filled only with an href and the file name that StringUtils derives from it.
 */
package com.melterio.basic;

public class FolderInfoNotAvailable extends FolderInfo {
    public FolderInfoNotAvailable(String href) {
        super();
        this.href = href;
        name = StringUtils.hrefToFileName(href);
    }
}
