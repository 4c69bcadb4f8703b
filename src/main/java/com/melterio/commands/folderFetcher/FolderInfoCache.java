/*
 * Holds folder listings in memory, keyed by the strings the caching fetcher builds, and can write
 * them to a stream and read them back. The map is concurrent because background refresh threads
 * and callers use it at the same time. store writes a filtered copy and closes the stream. restore
 * swaps in the map it reads. I/O errors in either are printed and otherwise ignored.
 */
package com.melterio.commands.folderFetcher;

import com.melterio.basic.Constants;
import com.melterio.basic.FolderInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FolderInfoCache implements Serializable {

    /**
     * Not final because restore replaces the whole map.
     */
    private ConcurrentHashMap<String, FolderInfo> mCache;

    public FolderInfoCache() {
        mCache = new ConcurrentHashMap<>();
    }

    public FolderInfo get(String href) {
        return mCache.get(href);
    }

    public void remove(String href) {
        mCache.remove(href);
    }

    public void put(String href, FolderInfo folderInfo) {
        mCache.put(href, folderInfo);
    }

    /**
     * A null stream writes nothing. Entries too deep or too long are left out or shortened only in
     * the saved copy, never in memory.
     */
    public void store(OutputStream outputStream) {
        if (outputStream != null){
            try {
                ObjectOutputStream cacheWriter = new ObjectOutputStream(outputStream);
                ConcurrentHashMap<String, FolderInfo> cacheToSave = new ConcurrentHashMap<>();
                // Only shallow folders are persisted, each trimmed to its first 50 items
                for (Map.Entry<String, FolderInfo> entry : mCache.entrySet()) {
                    // Depth is the count of "/"-separated parts of the key. For example,
                    // "/a/b#sortMethod=0,sortOrder=true" gives "", "a" and "b#..." (three parts)
                    // and is saved only if that is below the limit.
                    String[] hrefParts = entry.getKey().split("/");
                    if (hrefParts.length < Constants.MAX_NUMBER_OF_CACHE_LEVEL_TO_STORE) {
                        FolderInfo folderInfo = entry.getValue();
                        if (folderInfo.items != null && folderInfo.items.size() > Constants.MAX_NUMBER_OF_CACHE_ITEMS_PER_PATH_TO_STORE) {
                            // Only a copy is trimmed, so the live cached entry keeps all its items.
                            folderInfo = copyOf(folderInfo);
                            folderInfo.items =
                                    new ArrayList<>(folderInfo.items.subList(0, Constants.MAX_NUMBER_OF_CACHE_ITEMS_PER_PATH_TO_STORE));
                        }
                        cacheToSave.put(entry.getKey(), folderInfo);
                    }
                }
                cacheWriter.writeObject(cacheToSave);
                outputStream.flush();
                // The stream is closed here, so callers must not write to it afterwards.
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes a deep copy by serializing the folder and reading it back, so trimming the copy's
     * items cannot touch the cached one. ClassNotFoundException is wrapped so store's single
     * IOException handler covers it.
     */
    private static FolderInfo copyOf(FolderInfo folderInfo) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(folderInfo);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        try {
            return (FolderInfo) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * The old entries are replaced only when the stream holds a ConcurrentHashMap; anything else
     * leaves the cache as it was. The cast is unchecked, so key and value types are not verified
     * when reading.
     */
    public void restore(InputStream inputStream) {
        if (inputStream != null) {
            try {
                ObjectInputStream cacheReader = new ObjectInputStream(inputStream);
                Object obj = cacheReader.readObject();
                if (obj instanceof ConcurrentHashMap) {
                    mCache = (ConcurrentHashMap<String, FolderInfo>)obj;
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
