/*
 * Shows a bottom sheet for one version with its name, editor, timestamp and icon, plus rows for
 * restore, copy, open-in and, for folders, viewing files. Each row forwards to the presenter and
 * then dismisses the sheet. Folder items lose copy and open-in and gain view files. Restore is
 * hidden for the current version and for versions whose parent path is empty or starts with
 * backups.
 */
package com.melterio.previousVersions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.StringUtils;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.views.BottomDialog;

import java.text.SimpleDateFormat;

/**
 * Bottom sheet of actions for one version. setFileVersion, setPresenter and setItemInfo must all
 * be called before it is shown; if the framework recreates it without them, it dismisses itself.
 */
public class VersionsDialog extends BottomDialog {
    private GetPreviousVersionsList.FileVersion mFileVersion;
    private PreviousVersionsContract.UserActions mPreviousVersionsPresenter;
    private String mFileName;
    private ItemInfo mItemInfo;

    public VersionsDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null after dismiss avoids building rows whose listeners would read these
        // fields.
        if (mFileVersion == null || mPreviousVersionsPresenter == null || mItemInfo == null) {
            dismiss();
            return null;
        }
        View contentView = getContentView();
        initOnClickListeners(contentView);

        //Update file info
        TextView fileName = (TextView) contentView.findViewById(R.id.versionFileName);
        TextView editor = (TextView) contentView.findViewById(R.id.versionEditor);
        TextView timestamp = (TextView) contentView.findViewById(R.id.versionTimeStamp);
        ImageView fileIcon = (ImageView) contentView.findViewById(R.id.versionFileIcon);
        fileName.setText(mFileName);
        // An editor that is null or empty hides its view instead of showing a blank line.
        if (mFileVersion.editor != null && mFileVersion.editor.length() > 0) editor.setText(mFileVersion.editor);
        else editor.setVisibility(View.GONE);
        SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy HH:mm a");
        // DateFormat.format(Object) takes the long as milliseconds since the epoch; the pattern
        // pairs 24-hour HH with the a marker, so an afternoon time reads like "14:30 PM".
        String formattedDate = df.format(mFileVersion.fileRelativeTime);
        timestamp.setText(formattedDate);
        fileIcon.setImageResource(FileBrowserIconsPresenter.getItemIcon(getContext(), mItemInfo));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initOnClickListeners(View view) {
        LinearLayout restoreRow = (LinearLayout) view.findViewById(R.id.versionsRestoreRow);
        restoreRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviousVersionsPresenter.onRestoreClick(mFileVersion);
                dismiss();
            }
        });
        //Restore is not available for the current version, cloud folders and backup folders
        if (mFileVersion.current || isCloudFolder(mFileVersion.fullUrl) || isBackupFolder(mFileVersion.fullUrl)) restoreRow.setVisibility(View.GONE);

        LinearLayout copyRow = (LinearLayout) view.findViewById(R.id.versionsCopyRow);
        copyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviousVersionsPresenter.onCopyClick(mFileVersion, mFileName);
                dismiss();
            }
        });

        LinearLayout openInRow = (LinearLayout) view.findViewById(R.id.versionsOpenInRow);
        openInRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviousVersionsPresenter.onOpenInClick(mFileVersion);
                dismiss();
            }
        });

        // For folder items, view files calls onItemClick with a timestamp formatted the same way
        // as the header.
        if (mItemInfo.isFolder) {
            openInRow.setVisibility(View.GONE);
            copyRow.setVisibility(View.GONE);
            LinearLayout viewFiles = (LinearLayout) view.findViewById(R.id.versionsViewFilesRow);
            viewFiles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy HH:mm a");
                    String formattedDate = df.format(mFileVersion.fileRelativeTime);
                    mPreviousVersionsPresenter.onItemClick(mFileVersion, formattedDate);
                    dismiss();
                }
            });
            viewFiles.setVisibility(View.VISIBLE);
        }
    }

    public void setFileVersion(GetPreviousVersionsList.FileVersion fileVersion, String fileName) {
        mFileVersion = fileVersion;
        mFileName = fileName;
    }

    public void setPresenter(PreviousVersionsContract.UserActions previousVersionsPresenter) {
        mPreviousVersionsPresenter = previousVersionsPresenter;
    }

    public void setItemInfo(ItemInfo itemInfo) {
        mItemInfo = itemInfo;
    }

    /**
     * Both checks strip the WebDAV prefix and then the version path before testing the parent
     * path; an empty parent hides restore.
     */
    public boolean isCloudFolder(String fullUrl) {
        String href = fullUrl.replace("/ServicesPortal/webdav/","");
        return StringUtils.getParentPath(StringUtils.removeVersionPathFromHref(href)).equals("");
    }

    /**
     * Matches any parent path beginning with "backups", including names such as "backups2".
     */
    public boolean isBackupFolder(String fullUrl) {
        String href = fullUrl.replace("/ServicesPortal/webdav/","");
        return StringUtils.getParentPath(StringUtils.removeVersionPathFromHref(href)).startsWith("backups");
    }
}
