/*
 * Supplies display data for the progress dialog: icon, name and size come from the item the
 * ItemsBrowser holds for an href, and getDetail formats download progress as text.
 */
package com.melterio.openIn;

import android.content.Context;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;

public class OpenInPresenter {
    private final Context mContext;
    private final ItemsBrowser mItemsBrowser;

    public OpenInPresenter(Context context, Mapper mapper) {
        mContext = context;
        mItemsBrowser = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
    }

    public int getIcon(String fileHref) {
        ItemInfo item = mItemsBrowser.getItemByHref(fileHref);
        return FileBrowserIconsPresenter.getItemIcon(mContext, item);
    }

    public String getName(String fileHref) {
        ItemInfo item = mItemsBrowser.getItemByHref(fileHref);
        // A null result marks an unknown href; the progress dialog then shows a not-found toast
        // and dismisses itself.
        return item == null ? null : item.name;
    }

    public long getSize(String fileHref) {
        ItemInfo item = mItemsBrowser.getItemByHref(fileHref);
        // Expects the item to exist; callers check getName first.
        return item.size;
    }

    public String getDetail(long downloadedBytes, long bytesToDownload) {
        String downloaded = mContext.getString(R.string.downloaded);
        String downloadedString = FileBrowserIconsPresenter.bytesToTextByNormalizer(downloadedBytes, bytesToDownload);
        String of = mContext.getString(R.string.of);
        String ofString = FileBrowserIconsPresenter.bytesToTextUnits(bytesToDownload);
        // Example: 512 of 2048 bytes gives 51200.0 / 2048 = 25.0, shown as 25; the int cast
        // truncates, so 2047 of 2048 shows 99.
        int percent = (int) ((downloadedBytes * 100.0f) / bytesToDownload);
        StringBuilder detailBuilder = new StringBuilder();
        // Produces "<downloaded label> <amount> <of label> <total> (<percent>%)".
        detailBuilder.append(downloaded).append(" ").append(downloadedString).append(" ").
                append(of).append(" ").append(ofString).append(" (").append(percent).append("%)");
        return detailBuilder.toString();
    }
}
