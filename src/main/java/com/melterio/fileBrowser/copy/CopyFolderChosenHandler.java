/*
 * Resumes a copy or move after the folder-picker screen returns. It reads the destination folder,
 * the item's href and name, and the command type from the result Intent. It then builds a new
 * CopyUIFlows around the activity's Mapper and passes the folder to a single-item folder-choose
 * handler.
 */
package com.melterio.fileBrowser.copy;

import android.content.Intent;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.copy.CopyResource;

public class CopyFolderChosenHandler {

    private final MelterioActivity mMelterioActivity;

    public CopyFolderChosenHandler(MelterioActivity melterioActivity) {
        mMelterioActivity = melterioActivity;
    }

    public void handleCopyFolderChosen(Intent data){

        String folderHref = data.getStringExtra("folderHref");
        String itemHref = data.getStringExtra("resultParamItemHref");
        String itemName = data.getStringExtra("resultParamItemName");

        // If the extra is absent, 0 is passed to fromInteger.
        CopyResource.CopyMoveType cmdType = CopyResource.CopyMoveType.fromInteger(
                data.getIntExtra("resultParamCmdType", 0));
        Mapper mapper = mMelterioActivity.getMapper();
        ItemsBrowser itemsBrowser = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
        CopyViewFragmentProxy copyViewFragmentProxy = new DefaultCopyViewFragmentProxy(mMelterioActivity);
        CopyUIFlows copyActionListener = new CopyUIFlows(mapper, new CopyViewHandler(copyViewFragmentProxy, itemsBrowser),
                new BackgroundTaskMonitor());
        CopyContract.OnFolderChooseHandler onFolderChooseHandler =
                copyActionListener.getOnFolderChooseHandler(cmdType, itemName, itemHref);
        // Always resumes through the single-item handler, so the resulting request carries exactly
        // one source.
        onFolderChooseHandler.onFolderChooseDone(folderHref);
    }
}
