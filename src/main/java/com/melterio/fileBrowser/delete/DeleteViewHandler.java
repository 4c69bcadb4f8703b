/*
 * Turns the delete flow's callbacks into output for the user through a DeleteViewFragmentProxy.
 * Dialogs, progress titles, toasts, errors and string lookups all go through the proxy, and
 * successful deletes and restores trigger its success notification.
 */
package com.melterio.fileBrowser.delete;

import android.view.View;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.basic.EpicException;
import com.melterio.basic.StringUtils;
import com.melterio.views.CustomToast;

public class DeleteViewHandler implements DeleteContract.ViewHandler {

    private DeleteViewFragmentProxy mFragment;

    public DeleteViewHandler(DeleteViewFragmentProxy deleteViewFragmentProxy) {
        mFragment = deleteViewFragmentProxy;
    }

    @Override
    public void showAreYouSureDialog(String resourcePath, String[] resourceNames) {
        mFragment.showAreYouSureDialog(resourcePath, resourceNames);
    }

    @Override
    public void showDeleteProgress(boolean unDelete) {
        // Delete and restore use the same progress call; only the title resource differs.
        mFragment.showActionProgress(mFragment.getString(unDelete ? R.string.restoreProgress : R.string.deleteProgress));
    }

    @Override
    public void onDeleteComplete(int numberOfFilesDeleted, final String lastFileDeleted) {
        final String message;
        // Example: 3 formats deleteMultipleItems with 3; 1 formats deleteSingleItem with the
        // shortened name; 0 or less formats deleteFailedTitle with the full name and does not
        // notify success.
        if(numberOfFilesDeleted > 1){
            final String template = getString(R.string.deleteMultipleItems);
            message = String.format(template, numberOfFilesDeleted);
            mFragment.onDeleteSucceed();
        }else if(numberOfFilesDeleted > 0){
            final String template = getString(R.string.deleteSingleItem);
            final String shortFileName = StringUtils.naiveEllipsize(lastFileDeleted, 30, 10);
            message = String.format(template, getString(R.string.item), shortFileName);
            mFragment.onDeleteSucceed();
        }else{
            final String template = getString(R.string.deleteFailedTitle);
            message = String.format(template, getString(R.string.item), lastFileDeleted);
        }

        // Every outcome, failure included, ends with a long toast through the proxy, after which
        // progress is hidden.
        final CustomToast toast = new CustomToast(mFragment.getActivity(), message, Toast.LENGTH_LONG, getString(R.string.undoActionButton), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, false);
        mFragment.showToastMessage(toast);
        hideActionProgress();
    }

    @Override
    public void onUndeleteComplete(boolean isFolder, int numOfItems) {
        // Success is notified on every restore, before the count is checked. Any count other than
        // one, zero included, takes the multiple-item text, so 0 formats restoreMultipleItems with
        // 0.
        mFragment.onDeleteSucceed();
        String message;
        if (numOfItems == 1) {
            if (isFolder) {
                message = getString(R.string.restoredFolder);
            } else {
                message = getString(R.string.restoredFile);
            }
        } else {
            message = String.format(getString(R.string.restoreMultipleItems), numOfItems);
        }

        final CustomToast customToast = new CustomToast(mFragment.getActivity(), message, Toast.LENGTH_SHORT);
        // Shown directly rather than through the proxy, and progress is not hidden here;
        // DeleteUIFlow hides it before calling this.
        customToast.show();
    }

    @Override
    public void hideActionProgress() {
        mFragment.hideActionProgress();
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String message) {
        mFragment.handleException(errorCode, message);
    }

    private String getString(int id) {
        return mFragment.getString(id);
    }
}
