/*
 * Decides which files can be previewed, builds the list of pages the preview shows for a file, and
 * fetches each page's content. A file is classified by the MIME type resolved from its extension.
 * buildListOfAllFilesToPreviewInContainingFolder turns that into one of three lists: a single
 * UNKNOWN entry, a single PDF entry, or every image among the browsed items. It passes the types,
 * hrefs and start index to a BuildPreviewListUIHandler. getResource serves a cached resource,
 * falls back to a local load when offline, or starts a download. The download's listener stays in
 * mDownloadListenerMap under the decoded href until the download ends or fails, or stopGetResource
 * or pauseCallbacksOfGetResource removes it.
 */
package com.melterio.preview;

import android.os.Build;
import android.support.annotation.NonNull;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.DownloadManager.DownloadListener;
import com.melterio.basic.EpicException.EpicErrorCode;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.epics.loadResource.LoadResource;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.MimeTypeResolver;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.ResourceLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PreviewFlows {

    private final EpicRunner mEpicRunner;
    private final MimeTypeResolver mMimeTypeResolver;
    private final ResourceCache mResourceCache;
    private final DownloadManager mDownloadManager;
    /**
     * Holds at most one listener per decoded href: a second getResource for the same href replaces
     * the stored listener, so stop and pause only reach the latest one.
     */
    private final HashMap<String, DownloadManager.DownloadListener> mDownloadListenerMap;
    private final Mapper mMapper;

    /**
     * 10 * 2 * 1024 * 1024 = 20,971,520 bytes. A larger file becomes TOO_LARGE instead of IMAGE or
     * PDF, and this holds for PDFs as well as images.
     */
    public static final int MAX_SIZE_FOR_PREVIEW_IMAGE = 10 * 2 * 1024 * 1024;

    /**
     * These four services are fetched from the Mapper once here. ItemsBrowser, ResourceLoader and
     * Connectivity are looked up again on each call that needs them.
     */
    public PreviewFlows(Mapper mapper) {
        mMapper = mapper;
        mEpicRunner = (EpicRunner) mMapper.getValueForKey(EpicRunner.class);
        mMimeTypeResolver = (MimeTypeResolver) mMapper.getValueForKey(MimeTypeResolver.class);
        mResourceCache = (ResourceCache) mMapper.getValueForKey(ResourceCache.class);
        mDownloadManager = (DownloadManager) mMapper.getValueForKey(DownloadManager.class);
        mDownloadListenerMap = new HashMap<>();
    }

    public boolean canPreviewFileType(String fileHref) {
        String mimeType = getFileMimeType(fileHref);
        // An extension the resolver cannot map gives a null MIME type, so such a file is never
        // previewable.
        return (null != mimeType && (isImagePreview(mimeType) || isPdfPreview(mimeType)));
    }

    public void buildListOfAllFilesToPreviewInContainingFolder(String fileHref, BuildPreviewListUIHandler uiHandler) {
        final ArrayList<FORMAT_TYPE> listOfItemsToPreview = new ArrayList<>();
        final ArrayList<String> listOfHref = new ArrayList<>();
        int startPosition;
        // A file that cannot be previewed still gets a one-entry list (UNKNOWN at position 0), so
        // the UI handler is called on every path.
        if(!canPreviewFileType(fileHref)){
            buildListWithOneUnknownFormat(fileHref, uiHandler, listOfItemsToPreview, listOfHref);
        }
        else {
            // A PDF is previewed alone, without its siblings; only images are gathered from the
            // folder.
            if (getFileMimeType(fileHref).contains("pdf")){
                startPosition = buildPdfList(fileHref, listOfItemsToPreview, listOfHref);
            }
            else {
                startPosition = buildListOfAllImagesInFolder(fileHref, listOfItemsToPreview, listOfHref);
            }
            uiHandler.updateTypesAndStartPosition(listOfItemsToPreview, listOfHref, startPosition);
        }
    }

    private int buildPdfList(String fileHref, ArrayList<FORMAT_TYPE> listOfItemsToPreview, ArrayList<String> listOfHref) {
        int startPosition;
        ItemsBrowser itemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
        ItemInfo fileInfo = itemsBrowser.getItemByHref(fileHref);
        // The size comes from the ItemsBrowser entry for this href, so the file must be among the
        // browser's items.
        listOfItemsToPreview.add((fileInfo.size > MAX_SIZE_FOR_PREVIEW_IMAGE) ? FORMAT_TYPE.TOO_LARGE : FORMAT_TYPE.PDF);
        listOfHref.add(fileHref);
        startPosition = 0;
        return startPosition;
    }

    public void getResource(String resourceHref, final GetResourceUIHandler getResourceUIHandler){
        // Cache lookups, the listener map and the download all use the decoded href, while UI
        // callbacks get the href exactly as passed in.
        final String correctResourceHref = StringUtils.decodeString(resourceHref);
        Object resource = mResourceCache.getFromCache(correctResourceHref);
        if (null != resource) {
            getResourceUIHandler.onRetrieveResource(resource, resourceHref, ErrorType.OK);
        } else {
            // On a cache miss, the local load is chosen by the handler's concrete type; any other
            // handler type leaves resource null.
            ResourceLoader resourceLoader = (ResourceLoader) mMapper.getValueForKey(ResourceLoader.class);
            if(getResourceUIHandler instanceof PreviewImageFragment){
                resource = resourceLoader.loadBitmap(StringUtils.decodeString(resourceHref));
            }
            else if (getResourceUIHandler instanceof PreviewPdfFragment){
                resource = resourceLoader.loadPdf(StringUtils.decodeString(resourceHref));
            }
            Connectivity connectivity = (Connectivity) mMapper.getValueForKey(Connectivity.class);
            // Offline, whatever the local load returned (possibly null) is reported with
            // NO_CONNECTIVITY. Online, the local result is not reported and a download is started
            // instead.
            if (!connectivity.haveInternetConnectivity()) {
                getResourceUIHandler.onRetrieveResource(resource, resourceHref, ErrorType.NO_CONNECTIVITY);
            } else {
                final DownloadListener downloadListener = getDownloadListener(getResourceUIHandler, correctResourceHref);
                // Registered before start, so a download that completes at once still finds its
                // entry to remove.
                mDownloadListenerMap.put(correctResourceHref, downloadListener);
                mDownloadManager.start(correctResourceHref, downloadListener, false);
            }
        }
    }

    /**
     * Cancels the download and drops its listener; if none is registered for the href, nothing
     * happens.
     */
    public void stopGetResource(String resourceHref){
        String correctResourceHref = StringUtils.decodeString(resourceHref);
        DownloadListener downloadListener = mDownloadListenerMap.remove(correctResourceHref);
        if(null != downloadListener){
            mDownloadManager.cancel(correctResourceHref, downloadListener);
        }
    }

    /**
     * Only detaches the listener without cancelling the download; a later getResource registers a
     * fresh listener.
     */
    public void pauseCallbacksOfGetResource(String resourceHref){
        String correctResourceHref = StringUtils.decodeString(resourceHref);
        DownloadListener downloadListener = mDownloadListenerMap.remove(correctResourceHref);
        if(null != downloadListener){
            mDownloadManager.removeListener(correctResourceHref, downloadListener);
        }
    }

    private boolean isImagePreview(String mimeType) {
        return mimeType.startsWith("image");
    }

    private boolean isPdfPreview(String mimeType) {
        // PDFs count as previewable only above API level 19; below that a PDF falls into the
        // UNKNOWN branch.
        return mimeType.contains("pdf") && android.os.Build.VERSION.SDK_INT > 19;
    }

    public String getFileMimeType(String fileHref) {
        // Example: "/docs/Photo.JPG" gives the file name "Photo.JPG" and the extension "jpg". A
        // name without a dot leaves the extension empty.
        String[] hrefParts = fileHref.split("/");
        String fileName = hrefParts[hrefParts.length - 1];
        String fileExtension = "";
        int fileExtensionIndex = fileName.lastIndexOf(".");
        if (-1 != fileExtensionIndex) {
            fileExtension = fileName.substring(fileExtensionIndex + 1).toLowerCase();
        }
        return mMimeTypeResolver.getMimeTypeFromExtension(fileExtension);
    }

    private int buildListOfAllImagesInFolder(String fileHref, ArrayList<FORMAT_TYPE> listOfItemsToPreview, ArrayList<String> listOfHref){
        int startPosition = 0;
        ItemsBrowser itemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
        int numberOfItems = itemsBrowser.getNumberOfItems();
        // Walks every item the browser currently holds, skipping folders. Example: a.jpg,
        // notes.txt, c.png (the opened file) gives [IMAGE, IMAGE] with start position 1.
        for (int i = 0; i < numberOfItems; i++) {
            ItemInfo itemInfo = itemsBrowser.getItemAtIndex(i);
            if (!itemInfo.isFolder) {
                String fileMimeType = getFileMimeType(itemInfo.href);
                if (null != fileMimeType && isImagePreview(fileMimeType)) {
                    listOfItemsToPreview.add((itemInfo.size > MAX_SIZE_FOR_PREVIEW_IMAGE) ? FORMAT_TYPE.TOO_LARGE : FORMAT_TYPE.IMAGE);
                    listOfHref.add(itemInfo.href);
                }
                // The opened file is an image on this path, so it was just appended and size() - 1
                // is its own index.
                if (fileHref.equals(itemInfo.href)) {
                    startPosition = listOfItemsToPreview.size() - 1;
                }
            }
        }
        return startPosition;
    }

    private void buildListWithOneUnknownFormat(String fileHref, BuildPreviewListUIHandler uiHandler, ArrayList<FORMAT_TYPE> listOfItemsToPreview, ArrayList<String>listOfHref) {
        int startPosition;
        listOfItemsToPreview.add(FORMAT_TYPE.UNKNOWN);
        listOfHref.add(fileHref);
        startPosition = 0;
        uiHandler.updateTypesAndStartPosition(listOfItemsToPreview, listOfHref, startPosition);
    }

    @NonNull
    private DownloadListener getDownloadListener(final GetResourceUIHandler getResourceUIHandler,
                                                 final String correctResourceHref) {
        return new DownloadListener() {
            @Override
            public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                // Removing the entry first means a later stop or pause call for this href finds
                // nothing to cancel.
                mDownloadListenerMap.remove(correctResourceHref);
                getResourceUIHandler.onDownloadResourceEnd();
                LoadResource.Request loadResourceRequest = new LoadResource.Request();
                loadResourceRequest.resourceHref = correctResourceHref;
                // The load type follows the same rule as isPdfPreview, so a PDF on API 19 or lower
                // is loaded as an image.
                loadResourceRequest.type = isPdfPreview(getFileMimeType(correctResourceHref)) ? LoadResource.Type.PDF : LoadResource.Type.IMAGE;
                mEpicRunner.handleRequest(loadResourceRequest, mMapper, new EpicRunner.ResponseHandler<LoadResource.Response>() {
                    @Override
                    public void handleResponse(LoadResource.Response theResponse) {
                        // A response that did not load properly is still delivered, flagged
                        // CANT_DISPLAY rather than raised as an exception.
                        getResourceUIHandler.onRetrieveResource(theResponse.loadedResource, theResponse.loadedResourceHref, theResponse.didLoadProperly ? ErrorType.OK : ErrorType.CANT_DISPLAY);
                    }

                    @Override
                    public void handleException(EpicErrorCode errorCode, String errorData) {
                        getResourceUIHandler.handleException(errorCode, errorData);
                    }
                });
            }

            @Override
            public void onException(EpicErrorCode errorCode, String errorData) {
                mDownloadListenerMap.remove(correctResourceHref);
                getResourceUIHandler.handleException(errorCode, errorData);
            }

            @Override
            public void onProgress(Long total, Long readBytes) {
                // Example: 512 of 2048 bytes read gives 25.0, passed on as 25.
                float progress = readBytes * 100.0f / total;
                getResourceUIHandler.onProgress((int) progress);
            }
        };
    }

    /**
     * UNKNOWN is what the image fragment passes when it handles an exception.
     */
    enum ErrorType {
        OK,
        NO_CONNECTIVITY,
        CANT_DISPLAY,
        UNKNOWN

    }

    public interface GetResourceUIHandler {
        void onDownloadResourceEnd();
        void onProgress(int progress);
        void onRetrieveResource(Object resource, String resourceHref, ErrorType errorType);
        void handleException(EpicErrorCode errorCode, String errorData);
    }

    public interface BuildPreviewListUIHandler {
        void updateTypesAndStartPosition(List<FORMAT_TYPE> listOfItemsToPreview, List<String> listOfHref, int startPosition);
    }

    public enum FORMAT_TYPE {
        IMAGE,
        PDF,
        UNKNOWN,
        TOO_LARGE
    }
}
