/*
 * Bottom sheet that asks how to resolve a name conflict when a previous file version is restored.
 * Callers set the cursor, version details and action listener before it is shown, because
 * onCreateView reads the cursor, file name and version date to fill three text views. Tapping the
 * rename or replace row forwards the stored request type and cursor to the listener, then
 * dismisses the sheet.
 */
package com.melterio.views.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.StringUtils;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.previousVersions.RestoreVersionContract;
import com.melterio.views.BottomDialog;

import java.text.SimpleDateFormat;

public class RestoreVersionDialog extends BottomDialog {

    private RestoreVersionContract.UserActionsListener mActionListener;
    private String mVersionDate;
    private String mFileName;
    private CopyResource.CopyMoveType mRequestType;
    private ResourceActionCursor mCursor;
    /**
     * Copied from the cursor each time the view is built and shown in the keep-both description.
     */
    private String suggestedFileName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Recreated by the framework without its cursor, the sheet dismisses itself.
        if (mCursor == null) {
            dismiss();
            return null;
        }
        View contentView = getContentView();
        String template = getString(R.string.nameConflictHeaderTitle);
        // Long names are shortened before formatting; the 30 and 10 are handed straight to
        // StringUtils.naiveEllipsize.
        String shortFileName = StringUtils.naiveEllipsize(mFileName, 30, 10);
        // The first placeholder gets the folder or file label, chosen by the cursor's source
        // resource flag; the second gets the shortened name.
        String viewText = String.format(template, mCursor.getSrcResource().isFolder? getString(R.string.folder) : getString(R.string.file), shortFileName);
        ((TextView)contentView.findViewById(R.id.headerText)).setText(viewText);
        
        template = getString(R.string.restoreVersionReplaceDescription);
        shortFileName = StringUtils.naiveEllipsize(mVersionDate, 30, 10);
        viewText = String.format(template, shortFileName);
        ((TextView)contentView.findViewById(R.id.replaceDescription)).setText(viewText);

        template = getString(R.string.restoreVersionKeepBothDescription);
        suggestedFileName = mCursor.newSuggestedName;
        viewText = String.format(template, suggestedFileName);
        ((TextView)contentView.findViewById(R.id.keepBothDescription)).setText(viewText);
        
        setOnClickListeners(contentView);
        // The returned view comes from the BottomDialog superclass, called only after the content
        // view is filled in.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

	public void setVersionDetails(String fileName,GetPreviousVersionsList.FileVersion version) {
		mFileName = fileName;
		if(version.stringTimeStamp != null){
			mVersionDate = version.timeStamp;
		}else{
			// The pattern uses a 12-hour clock with an AM/PM marker in the default locale, so
			// 14:05 on a day prints as 02:05 PM.
			SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy hh:mm a");
			mVersionDate = df.format(version.fileRelativeTime);
		}
		
	}

    private void setOnClickListeners(View contentView) {

        contentView.findViewById(R.id.renameLayout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	
            	// The listener is called before dismiss, so it receives the cursor while the sheet
            	// is still showing.
            	mActionListener.onRenameConflictClick(mRequestType, mCursor);
                dismiss();
            }
        });

        contentView.findViewById(R.id.replaceLayout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	
            	mActionListener.onReplaceConflictClick(mRequestType, mCursor);
                dismiss();
            }
        });
    }

    public void setItemActionsListener(RestoreVersionContract.UserActionsListener actionsListener) {
        mActionListener = actionsListener;

    }

	/**
	 * The request type is only passed back to the listener, while the cursor also supplies the
	 * folder flag and suggested name shown in the sheet.
	 */
	public void setCursor(CopyResource.CopyMoveType requestType,ResourceActionCursor cursor) {
		mRequestType = requestType;
		mCursor = cursor;
	}
}
