/*
 * Defines the request and response for opening a folder. A request names the path, a fetch mode, a
 * folder type, and optional filters, credentials and a change listener, and the response carries
 * the fetched FolderInfo. OpenFolderEpic branches on Mode and sends FolderType's label as a fetch
 * parameter.
 */
package com.melterio.epics.navigation;

import com.melterio.basic.FolderInfo;
import com.melterio.epics.Epic;
import com.melterio.pluginsInterfaces.Session;

public interface OpenFolder extends Epic<OpenFolder.Request, OpenFolder.Response> {
    public enum FolderType {
        PERSONAL("Personal"), BACKUP("Backup");

        private final String folderType;

        FolderType(String folderType) {
            this.folderType = folderType;
        }

        @Override
        public String toString() {
            return folderType;
        }
    }

    /**
     * START and REFRESH fetch the first page, and REFRESH also forces a send. CONTINUE fetches the
     * next page. REDIRECT resolves a link and then acts as START. ALL passes no item count.
     */
    public enum Mode {
        START, CONTINUE, REFRESH, REDIRECT, ALL,
    }

    public static class Request {
        public String pathToOpen;
        public Mode mode;
        public FolderType folderType;
        public boolean getHomeFolder;
        public boolean getDeleted;
        public String passphrase;
        public String searchQuery;
        public String userPassword;
        public Session.FolderChangeListener folderChangeListener;
        public String filePath;

    }

    interface FolderChangeListener {
        void onFolderChange();
    }

    public static class Response {
        public FolderInfo folderInfo;
    }
}
