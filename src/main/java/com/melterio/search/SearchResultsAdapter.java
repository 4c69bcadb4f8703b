/*
 * Binds SearchViewModel rows to the file browser row layout in a RecyclerView and reports taps
 * back through OnItemClick by adapter position. The list is supplied from outside with
 * setSearchViewModelList; until then the adapter reports zero items. Deleted rows get
 * strike-through, grey text and a grey icon, and show who deleted them, with the original details
 * moved to the second line. Because holders are reused, every bind resets this styling for rows
 * that are not deleted. getItemDetails reads colours and strings through mActivity, which only the
 * two-argument constructor sets.
 */
package com.melterio.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchViewHolder> {
	private final OnItemClick mOnItemClick;
    /**
     * Held as given; null means no rows.
     */
    private List<SearchViewModel> mSearchViewModelList;
    private MelterioActivity mActivity;

    /**
     * Positions come from getAdapterPosition, which can be RecyclerView.NO_POSITION while the
     * layout is changing.
     */
    public interface OnItemClick {
        public void onItemClick(int position);
		public void onItemInfoClick(int position);
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView mFileIcon;
        public TextView mFileName;
        public TextView fileDetails1;
        public TextView fileDetails2;
        public ImageButton mFileInfo;
        public ImageView isSharedIcon;
        public ImageView hasLinksIcon;
        public LinearLayout isOfflineIcon;

        public SearchViewHolder(View itemView) {
            super(itemView);
            mFileIcon = (ImageView)itemView.findViewById(R.id.fileBrowserRowIcon);
            mFileName = (TextView)itemView.findViewById(R.id.fileBrowserRowName);
            fileDetails1 = (TextView) itemView.findViewById(R.id.fileBrowserRowDetails1);
            fileDetails2 = (TextView) itemView.findViewById(R.id.fileBrowserRowDetails2);
            mFileInfo = (ImageButton)itemView.findViewById(R.id.fileBrowserRowInfo);
            // The info button and the whole row share this listener; onClick tells them apart by
            // the view id.
            mFileInfo.setOnClickListener(this);
            itemView.setOnClickListener(this);
            isSharedIcon = (ImageView) itemView.findViewById(R.id.fileBrowserRowIsShared);
            hasLinksIcon = (ImageView) itemView.findViewById(R.id.fileBrowserRowHasLink);
            isOfflineIcon = (LinearLayout) itemView.findViewById(R.id.fileBrowserAvailableOffline);
        }

		@Override
		public void onClick(View v) {
			if (R.id.fileBrowserRowInfo == v.getId()) {
				mOnItemClick.onItemInfoClick(getAdapterPosition());
			} else {
				mOnItemClick.onItemClick(getAdapterPosition());
			}
		}

        /**
         * Each flag switches its icon between VISIBLE and GONE, so a reused holder never keeps
         * icons from an earlier row.
         */
        public void setIcons(boolean hasLinks, boolean isShared, boolean availableOffline) {
            hasLinksIcon.setVisibility(hasLinks? View.VISIBLE : View.GONE);
            isSharedIcon.setVisibility(isShared? View.VISIBLE : View.GONE);
            isOfflineIcon.setVisibility(availableOffline? View.VISIBLE : View.GONE);
        }
    }

	public SearchResultsAdapter(OnItemClick onItemClick) {
		super();
		mOnItemClick = onItemClick;
	}

    public SearchResultsAdapter(OnItemClick onItemClick, MelterioActivity activity) {
        super();
        mOnItemClick = onItemClick;
        mActivity = activity;
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the layout params are set by hand: full width and the
        // fixed row height from the dimens.
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_browser_row, null);
        int rowHeight = (int)viewGroup.getResources().getDimension(R.dimen.file_browser_row_height);
        item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight));
        item.setClickable(true);
        return new SearchViewHolder(item);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder viewHolder, int i) {
		SearchViewModel viewModel = mSearchViewModelList.get(i);

        CharSequence itemDetails;
        viewHolder.mFileIcon.setImageResource(viewModel.iconResourceId);
        viewHolder.mFileName.setText(viewModel.itemName);
        viewHolder.mFileInfo.setImageResource(viewModel.itemInfoResourceId);

        // getItemDetails styles the row, writes the second details line itself and returns the
        // text for the first line.
        itemDetails = getItemDetails(viewHolder.mFileIcon, viewHolder.mFileName, viewHolder.fileDetails1,
                viewHolder.fileDetails2, viewModel.isDeleted, viewModel.deletedBy, viewModel.itemDetails,
                viewModel.permission == ItemInfo.Permission.PreviewOnly);

        viewHolder.fileDetails1.setText(itemDetails);

        // Preview-only items get no info button
        if (viewModel.permission == ItemInfo.Permission.PreviewOnly) {
            viewHolder.mFileInfo.setVisibility(View.GONE);
        } else {
            viewHolder.mFileInfo.setVisibility(View.VISIBLE);
        }
        viewHolder.setIcons(viewModel.hasLinks, viewModel.isShared, viewModel.availableOffline);
    }

    private CharSequence getItemDetails(ImageView fileIcon, TextView fileName, TextView detailsTextView1, TextView detailsTextView2,
            boolean isDeleted, String lastActionUser, CharSequence itemDetails, boolean isPreviewOnly) {

       // The second line is cleared first so a reused holder does not keep old text.
       detailsTextView2.setText(null);
       if (isDeleted) {
            fileName.setPaintFlags(fileName.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            fileName.setTextColor(mActivity.getResources().getColor(R.color.disabled));
            detailsTextView1.setTextColor(mActivity.getResources().getColor(R.color.disabled));
            detailsTextView2.setTextColor(mActivity.getResources().getColor(R.color.disabled));
            FileBrowserIconsPresenter.setIconToGreyScale(fileIcon);

            // With a known user, line one reads the deletedBy string followed by the user and the
            // original details move to line two; without a user the details stay on line one.
            if (null != lastActionUser) {
                StringBuilder itemDetailsBuilder = new StringBuilder();
                itemDetailsBuilder.append(mActivity.getString(R.string.deletedBy));
                itemDetailsBuilder.append(lastActionUser);
                if (null != itemDetails) {
                    detailsTextView2.setText(itemDetails);
                }
                return itemDetailsBuilder.toString();
            }
        } else {
            // Clears only the strike-through bit and keeps the other paint flags, then restores
            // black text and an unfiltered, opaque icon in case the holder last showed a deleted
            // row.
            fileName.setPaintFlags(fileName.getPaintFlags() & (~ (android.graphics.Paint.STRIKE_THRU_TEXT_FLAG)));
            fileName.setTextColor(mActivity.getResources().getColor(android.R.color.black));
            detailsTextView1.setTextColor(mActivity.getResources().getColor(android.R.color.black));
            detailsTextView2.setTextColor(mActivity.getResources().getColor(android.R.color.black));
            fileIcon.setColorFilter(null);
            fileIcon.setAlpha(255);
            // In other cases detailsTextView2 stays empty, as it was cleared above.
            if (isPreviewOnly) {
                detailsTextView2.setText(mActivity.getString(R.string.permissionPreviewOnly));
            }
        }

        return itemDetails;
    }

    @Override
    public int getItemCount() {
        return mSearchViewModelList == null ? 0 : mSearchViewModelList.size();
    }

	/**
	 * Swaps the list by reference and calls no notify method.
	 */
	public void setSearchViewModelList(List<SearchViewModel> searchViewModels) {
		mSearchViewModelList = searchViewModels;
	}
}
