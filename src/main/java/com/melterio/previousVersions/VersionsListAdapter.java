/*
 * Backs the previous-versions list: callers append rows in display order with setTitle,
 * addSeparator and addVersion, and getView turns each stored row into a header, a separator or a
 * version row. Position 0 is always drawn as the header from mFileName, mIconRes and isDeleted, so
 * setTitle should be called before anything else is added; otherwise the first added row is drawn
 * as the header. Version rows send taps to the presenter set by setPresenter, either as an item
 * click carrying the formatted date or as a more-actions click. getView reads the folder, icon and
 * deleted settings every time it draws a row, so they should be set before the list is shown.
 */
package com.melterio.previousVersions;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.FileBrowserPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VersionsListAdapter extends BaseAdapter {
	
	/**
	 * Rows in display order; header, separators and versions all share this one list and row type.
	 */
	private ArrayList<FileVersionView> mFileVersions;
	private Context mContext;
	private String mFileName;
	private long mTimezoneOffset;
	private boolean mIsFolder;
	private String mFolderHref;
	/**
	 * Read only when a version row is tapped, so it must be set before any version row can be
	 * clicked.
	 */
	private PreviousVersionsContract.UserActions mPreviousVersionsPresenter;
	private int mIconRes;
	private boolean isDeleted;

	public VersionsListAdapter(Context context, long timeZoneOffset) {
		mFileVersions = new ArrayList<FileVersionView>();
		mContext = context;
		mTimezoneOffset = timeZoneOffset;
	}
	
	/**
	 * When isFolder is true, version rows hide their editor and size details line.
	 */
	public void setIsFolder(boolean isFolder, String href) {
		mIsFolder = isFolder;
		mFolderHref = href;
	}
	
	public void setmIconRes(int iconRes) {
		mIconRes = iconRes;
	}
	
	public void setDeleted (boolean deleted) {
		this.isDeleted = deleted;
	}
	
	public void setPresenter(PreviousVersionsContract.UserActions presenter) {
		this.mPreviousVersionsPresenter = presenter;
	}

	@Override
	public int getCount() {
		return mFileVersions.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileVersions.get(position);
	}

	/**
	 * Every row reports id 0, so rows cannot be told apart by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Copies the display fields and converts the byte count to readable text with
	 * bytesToTextUnits. It keeps the whole FileVersion because the click listeners and the current
	 * check in getView need it.
	 */
	public void addVersion (GetPreviousVersionsList.FileVersion fileVersion, String fileName) {

		FileVersionView version = new FileVersionView();
		
		version.timeStamp = fileVersion.timeStamp;
		version.editor = fileVersion.editor;
		version.size = FileBrowserPresenter.bytesToTextUnits(fileVersion.size);
		version.isSeparator = false;
		version.relativeTime = fileVersion.fileRelativeTime;
		version.fileVersion = fileVersion;
		version.fileName = fileName;
		mFileVersions.add(version);
		
	}
	
	/**
	 * The separator's label goes in timeStamp, which getView shows for separator rows.
	 */
	public void addSeparator (String text) {
		
		FileVersionView version = new FileVersionView();
		version.timeStamp = text;
		version.isSeparator = true;
		
		mFileVersions.add(version);
	}
	
	/**
	 * Adds a separator-type row only so that position 0 exists; the header draws from mFileName,
	 * not from this row's fields.
	 */
	public void setTitle (String fileName) {
		FileVersionView version = new FileVersionView();
		version.timeStamp = fileName;
		version.isSeparator = true;
		this.mFileName = fileName;
		mFileVersions.add(version);
	}

	@Override
	public View getView(int position, View currentRow, ViewGroup parent) {
		View row;
		FileVersionView version = mFileVersions.get(position);
	
		// The header is chosen by position rather than by isSeparator, because the title row is
		// also flagged as a separator.
		if (position == 0) { // title row
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new view is inflated on every call and currentRow is never reused, because each
			// row type uses a different layout.
			row = inflater.inflate(R.layout.versions_activity_header, null);
            ImageView icon = (ImageView) row.findViewById(R.id.headerIcon);
            icon.setImageResource(mIconRes);
	        TextView name = (TextView) row.findViewById(R.id.headerName);
			// A deleted item is shown with a greyscale icon and a struck-through name in the
			// disabled colour.
			if (isDeleted) {
				FileBrowserIconsPresenter.setIconToGreyScale(icon);
				name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				name.setTextColor(mContext.getResources().getColor(R.color.disabled));			
			}
	        name.setText(this.mFileName);       
		}
		else if (version.isSeparator) { // separator row
		    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    row = inflater.inflate(R.layout.versions_separator, null);
		    TextView text = (TextView) row.findViewById(R.id.separator_text);
		    text.setText(version.timeStamp);
		} else {
		    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    row = inflater.inflate(R.layout.file_browser_row, null);
			row.setBackgroundColor(mContext.getResources().getColor(R.color.pageBackgroundColor));
			// The pattern gives an abbreviated month, the day, the year and a 12-hour time with an
			// AM/PM marker. SimpleDateFormat treats the boxed long relativeTime as milliseconds
			// since the epoch.
			SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy hh:mm a");
			String formattedDate = df.format(mFileVersions.get(position).relativeTime);

			// Hides the file-browser badges for shared, link and offline, which this row layout
			// shares with file rows.
			row.findViewById(R.id.fileBrowserRowIsShared).setVisibility(View.GONE);
			row.findViewById(R.id.fileBrowserRowHasLink).setVisibility(View.GONE);
			row.findViewById(R.id.fileBrowserAvailableOffline).setVisibility(View.GONE);

	        TextView timeStamp = (TextView) row.findViewById(R.id.fileBrowserRowName);
	        timeStamp.setText(formattedDate);
			TextView details = (TextView) row.findViewById(R.id.fileBrowserRowDetails1);

			if (!mIsFolder){
				// Produces text such as "editor • size" through getDetailsText.
				details.setText(this.getDetailsText(mFileVersions.get(position).editor, mFileVersions.get(position).size));
			}else {
				details.setVisibility(View.GONE);
			}

	        ImageView icon = (ImageView) row.findViewById(R.id.fileBrowserRowIcon);
	        icon.setImageResource(R.drawable.previous_version);

			ImageView moreActions = (ImageView) row.findViewById(R.id.fileBrowserRowInfo);
			moreActions.setOnClickListener(getVersionsActionsListener(mFileVersions.get(position).fileVersion, mFileVersions.get(position).fileName));

			// For the current version, the more-actions button is hidden and the icon is swapped,
			// so only the row click remains.
			if (mFileVersions.get(position).fileVersion.current){
				moreActions.setVisibility(View.GONE);
				icon.setImageResource(R.drawable.versions_copy);
			}

	        // The row click passes the same formatted date string that is shown in the row.
	        row.setOnClickListener(getItemClickListener(mFileVersions.get(position).fileVersion, formattedDate));
			icon.setPadding(0,(int) mContext.getResources().getDimension(R.dimen.file_browser_row_icon_margin),0,(int) mContext.getResources().getDimension(R.dimen.file_browser_row_icon_margin));
			//if this view is not the last listitem -> hide the separator line in order to prevent double separator
			if (position != getCount() -1)
				row.findViewById(R.id.fileBrowserRowSeparator).setVisibility(View.GONE);
	   }

		return row;
	}
	
	private View.OnClickListener getItemClickListener (final GetPreviousVersionsList.FileVersion fileVersion, final String formattedDate) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPreviousVersionsPresenter.onItemClick(fileVersion, formattedDate);
			}
		};
	}

	private View.OnClickListener getVersionsActionsListener (final GetPreviousVersionsList.FileVersion fileVersion, final String fileName) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPreviousVersionsPresenter.onItemActionsClick(fileVersion, fileName);
			}
		};
	}
	
	private String getDetailsText (String editor, String size) {
		// Joins the two values with a bullet character (U+2022), with a space on each side.
		return editor + " \u2022 " + size;
	}
	
	/**
	 * Holds one list row. Separator and title rows set only timeStamp and isSeparator, so their
	 * other fields stay null or 0.
	 */
	public static class FileVersionView {
		public String		timeStamp;
		public String		editor;
		public String		size;
		public long			relativeTime;
		public boolean 		isSeparator;
		public GetPreviousVersionsList.FileVersion 	fileVersion;
		public String fileName;
		
		public FileVersionView () {
			this.isSeparator = false;
		}
	}

}
