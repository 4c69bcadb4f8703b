/*
 * Bottom sheet that asks how to settle a name clash during a copy or move: rename, replace or
 * skip. Callers set the listener, the cursor with its request type, and optionally the batch list
 * before the sheet is created. onCreateView builds the texts from the cursor's source and
 * destination resources and wires up the choices. Rename and replace pass the request type, cursor
 * and batch list to the listener, and skip only dismisses. With more than one file, an
 * apply-to-all checkbox sets the value written into the cursor.
 */
package com.melterio.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.epics.copy.CopyResource;
import com.melterio.fileBrowser.copy.CopyContract;

import java.util.List;

public class NameConflictDialog extends BottomDialog {

	private CopyContract.ActionsListener mActionListener;
	private ResourceActionCursor mCursor;
	private CopyResource.CopyMoveType mRequestType;

	private boolean mIsMultipleAction;
	private boolean mApplyToAll;
	private List<SourceDestinationParam> multipleItemsList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Recreated by the framework without its cursor, the sheet dismisses itself.
		if (mCursor == null) {
			dismiss();
			return null;
		}


		// Expands the sheet fully when it is shown, instead of stopping at the collapsed peek
		// height.
		getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
				View bottomSheetInternal = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior.from(bottomSheetInternal).setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		// The texts are written into the view from getContentView before super.onCreateView runs.
		View contentView = getContentView();

		String template = getString(R.string.nameConflictHeaderTitle);
		String type;
		// The header names the destination's kind and name. The rename line below names the
		// source's kind and the cursor's suggested name.
		if (mCursor.getDestResource().isFolder) {
			type = getString(R.string.folder);
		} else {
			type = getString(R.string.file);
		}

		String shortFileName = StringUtils.naiveEllipsize(mCursor.getDestResource().name, 30, 10);
		// The template takes two format arguments: the kind first, then the name.
		String viewText = String.format(template, type, shortFileName);
		TextView txtView = (TextView) contentView.findViewById(R.id.headerText);
		txtView.setText(viewText);


		template = getString(R.string.nameConflictRenameDescription);
		if (mCursor.getSrcResource().isFolder) {
			type = getString(R.string.folder);
		} else {
			type = getString(R.string.file);
		}

		shortFileName = StringUtils.naiveEllipsize(mCursor.newSuggestedName, 30, 10);
		viewText = String.format(template, type, shortFileName);
		txtView = (TextView) contentView.findViewById(R.id.renameDescription);
		txtView.setText(viewText);

		// A folder source gets no replace option. Its row is hidden, leaving only rename and skip.
		if (mCursor.getSrcResource().isFolder) {
			contentView.findViewById(R.id.replaceLayout).setVisibility(View.GONE);
		} else {
			template = getString(R.string.nameConflictReplaceDescription);
			if (mCursor.getSrcResource().isFolder) {
				type = getString(R.string.folder);
			} else {
				type = getString(R.string.file);
			}

			viewText = String.format(template, type);
			txtView = (TextView) contentView.findViewById(R.id.replaceDescription);
			txtView.setText(viewText);
		}

		template = getString(R.string.nameConflictSkipDescription);
		if (mCursor.getSrcResource().isFolder) {
			type = getString(R.string.folder);
		} else {
			type = getString(R.string.file);
		}

		viewText = String.format(template, type);
		txtView = (TextView) contentView.findViewById(R.id.skipDescription);
		txtView.setText(viewText);

		// totalFiles is a numeric string, and a non-numeric value throws NumberFormatException
		// here. For example, "3" shows the apply-to-all row, while "1" leaves that row as the
		// layout defines it.
		mIsMultipleAction = Integer.parseInt(mCursor.totalFiles) > 1;

		setOnClickListeners(contentView);

		return super.onCreateView(inflater, container, savedInstanceState);
	}


	private void setOnClickListeners(View contentView) {

		contentView.findViewById(R.id.renameLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox state is copied into the cursor only when a choice is made, so the
				// listener reads applyAll from the cursor.
				mCursor.applyAll = mApplyToAll;
				mActionListener.renameConflictClick(mRequestType, mCursor, multipleItemsList);
				dismiss();
			}
		});

		contentView.findViewById(R.id.replaceLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCursor.applyAll = mApplyToAll;
				mActionListener.replaceConflictClick(mRequestType, mCursor, multipleItemsList);
				dismiss();
			}
		});

		contentView.findViewById(R.id.skipLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip neither calls the listener nor changes the cursor.
				dismiss();
			}
		});

		if (mIsMultipleAction) {
			contentView.findViewById(R.id.multipleActionLayout).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.applyToAllCheckbox).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mApplyToAll starts false and changes only through this checkbox.
					mApplyToAll = ((CheckBox) v).isChecked();
				}
			});
		}

	}

	public void setItemActionsListener(CopyContract.ActionsListener actionListener) {
		mActionListener = actionListener;
	}

	/**
	 * requestType is stored only to be handed back to the listener on rename or replace.
	 */
	public void setCursor(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor) {
		mRequestType = requestType;
		mCursor = cursor;
	}

	/**
	 * Passed to the listener unchanged, and stays null if this is never called.
	 */
	public void setMultipleItems(List<SourceDestinationParam> copyResourcesParam) {
		multipleItemsList = copyResourcesParam;
	}
}
