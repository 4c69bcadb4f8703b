/*
 * Binds a list of offline view models to file-browser rows in a RecyclerView and forwards row taps
 * and info-button taps, by adapter position, to an OnItemClick callback. Each bind fills the row
 * from its model. It shows a warning icon unless the item is downloading, updating or updated, and
 * shows a progress bar while it is downloading or updating. For those active items it registers
 * one status listener per model with the offline storage, which it takes from the activity's
 * mapper. Progress callbacks are posted to the UI thread and applied to whichever holder is bound
 * to that model at that moment, which is tracked in a model-to-holder map.
 */
package com.melterio.offline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.core.MelterioActivity;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline recycler view adapter
 */
public class OfflineFilesAdapter extends RecyclerView.Adapter<OfflineFilesAdapter.OfflineViewHolder> {

    /**
     * The on click implementations
     */
    public interface OnItemClick {
        /**
         * Clicked on an item
         * @param position
         */
        void onItemClick(int position);

        /**
         * Clicked on the info button of an item
         * @param position
         */
        void onItemInfoClick(int position);
    }

    /**
     * Null until setOfflineViewModelList is called; getItemCount reports 0 in that case.
     */
    private List<OfflineViewModel> mOfflineViewModelList;
    /**
     * Final callback shared by every holder; each tap calls it with the holder's adapter position
     * at tap time.
     */
    private final OnItemClick  mOnItemClick;
    /**
     * Supplies the mapper that holds the offline storage, and the UI thread for progress updates.
     * Only the two-argument constructor sets it, and binding an item in DOWNLOADING or UPDATING
     * status goes through it, so that constructor is needed whenever such items can be shown.
     */
    private MelterioActivity mActivity;
    /**
     * Latest holder bound to each model, written on every bind. Entries are never removed, so a
     * recycled holder can stay listed under a model it no longer shows; the progress runnable
     * checks the holder's mBoundModel before using it.
     */
    private final Map<OfflineViewModel, OfflineViewHolder> mBoundHolders = new HashMap<>();

    /**
     * Constructor
     * @param onItemClick on item click
     */
    public OfflineFilesAdapter(OnItemClick onItemClick)
    {
        mOnItemClick = onItemClick;
    }

    /**
     * Use this constructor when rows may be downloading or updating; see mActivity.
     */
    public OfflineFilesAdapter(OnItemClick onItemClick, MelterioActivity activity)
    {
        mOnItemClick = onItemClick;
        mActivity = activity;
    }

    @Override
    public OfflineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a parent, so the layout params of the XML root are not applied; the
        // params are set explicitly below instead.
        View searchResultView = inflater.inflate(R.layout.file_browser_row, null);

        // getDimension returns pixels as a float and the cast drops the fraction, so 72.5 becomes
        // 72.
        int height = (int)parent.getResources().getDimension(R.dimen.file_browser_row_height);
        searchResultView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        searchResultView.setClickable(true);

        // Return a new holder instance
        OfflineViewHolder viewHolder = new OfflineViewHolder(searchResultView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final OfflineViewHolder holder, final int position) {
            final OfflineViewModel offlineViewModel;
            // The position comes from RecyclerView, which stays below getItemCount, so the list is
            // non-null whenever this runs.
            offlineViewModel = mOfflineViewModelList.get(position);
            // Recorded before the map entry so the progress runnable can tell whether this holder
            // still shows this model after it has been recycled.
            holder.mBoundModel = offlineViewModel;
            mBoundHolders.put(offlineViewModel, holder);
            holder.mFileIcon.setImageResource(offlineViewModel.iconResourceId);
            holder.mFileName.setText(offlineViewModel.itemName);
            holder.fileDetails1.setText(offlineViewModel.itemDetails);

            holder.mFileInfo.setImageResource(offlineViewModel.itemInfoResourceId);
            holder.mWarningIcon.setVisibility(getWarningStatus(offlineViewModel));
            // Besides choosing the visibility, this call may register the download listener, so
            // every bind of an active item must go through it.
            holder.mDownloadProgressBar.setVisibility(getProgressbarStatus(offlineViewModel, holder));
            holder.mSyncIcon.setVisibility(View.GONE);
    }

    /**
     * UPDATED, DOWNLOADING and UPDATING hide the warning; any other status, such as
     * FAILED_DOWNLOAD or FAILED_UPDATE set by the updater, shows it.
     */
    private int getWarningStatus(OfflineViewModel offlineViewModel) {
        int ret;

        if (offlineViewModel.offlineStatus == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING ||
                offlineViewModel.offlineStatus == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED ||
                offlineViewModel.offlineStatus == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATING) {
            ret = View.GONE;
        } else {
            ret = View.VISIBLE;
        }
        return ret;
    }

    /**
     * The bar is shown only for DOWNLOADING and UPDATING. In those states the model gets a status
     * listener the first time it is bound. Later binds find downloadListener already set and
     * register nothing more, so rebinding does not stack listeners.
     */
    private int getProgressbarStatus(final OfflineViewModel offlineViewModel, final OfflineViewHolder holder) {
        int ret = View.GONE;
        if (offlineViewModel.offlineStatus == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING ||
                offlineViewModel.offlineStatus == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATING) {
            ret = View.VISIBLE;
            if (offlineViewModel.downloadListener == null) {
                offlineViewModel.downloadListener = new SharedPreferencesOfflineAccessStorage.OfflineFileStatusListener() {
                    @Override
                    public void onFileStatusChanged(String href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status status) {
                        // Any status change unregisters this model's href. The listener object
                        // stays in downloadListener, so later binds of this model do not register
                        // it again.
                        SharedPreferencesOfflineAccessStorage offlineAccessStorage =  (SharedPreferencesOfflineAccessStorage) mActivity.getMapper().getValueForKey(SharedPreferencesOfflineAccessStorage.class);
                        offlineAccessStorage.unregisterListener(offlineViewModel.href);
                    }

                    @Override
                    public void onFileDownloadProgress(String href, long totalBytes, long bytesRead) {
                            // A whole percent computed in double: 512 of 2048 bytes gives 25. A
                            // totalBytes of 0 gives 0 when nothing has been read and
                            // Integer.MAX_VALUE otherwise, by Java's double-to-int rules.
                            final int progress = (int) (100.0 * bytesRead / totalBytes);
                            // Progress can arrive off the UI thread, so the bar update is posted
                            // to it. The holder currently bound to this model is looked up when
                            // the update runs.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Looked up when the runnable runs, not when the progress
                                    // arrived, so a holder rebound in between is the one found.
                                    OfflineViewHolder current = mBoundHolders.get(offlineViewModel);
                                    // Skips the update when the model's last holder has since been
                                    // recycled to show another item.
                                    if (current != null && current.mBoundModel == offlineViewModel) {
                                        current.mDownloadProgressBar.setProgress(progress);
                                    }
                                }
                            });
                        }
                    };
                    // Registered under the model's href, the same key the listener unregisters on
                    // a status change.
                    SharedPreferencesOfflineAccessStorage offlineAccessStorage =  (SharedPreferencesOfflineAccessStorage) mActivity.getMapper().getValueForKey(SharedPreferencesOfflineAccessStorage.class);
                    offlineAccessStorage.registerOfflineFileStatusListener(offlineViewModel.href, offlineViewModel.downloadListener);
                }
            }
        return ret;
    }

    @Override
    public int getItemCount() {
        return mOfflineViewModelList == null ? 0 : mOfflineViewModelList.size();
    }

    public void setOfflineViewModelList(List<OfflineViewModel> offlineViewModelList) {
        // Stores only the list reference and does not notify RecyclerView, so callers must trigger
        // the refresh; later changes to this list show up on the next bind.
        mOfflineViewModelList = offlineViewModelList;
    }

    /**
     * View holder
     */
    public class OfflineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView mFileIcon;
        public TextView mFileName;
        public TextView fileDetails1;
        public TextView fileDetails2;
        public ImageButton mFileInfo;
        /**
         * Container for the available-offline marker; it is hidden here and again on every bind.
         */
        private final LinearLayout mSyncIcon;
        public ImageView mWarningIcon;
        public ProgressBar mDownloadProgressBar;
        /**
         * Model last bound to this holder, compared by reference in the progress runnable.
         */
        private OfflineViewModel mBoundModel;

        public OfflineViewHolder(View itemView) {
            super(itemView);

            mFileIcon = (ImageView)itemView.findViewById(R.id.fileBrowserRowIcon);
            mFileName = (TextView)itemView.findViewById(R.id.fileBrowserRowName);
            fileDetails1 = (TextView)itemView.findViewById(R.id.fileBrowserRowDetails1);
            fileDetails2 = (TextView)itemView.findViewById(R.id.fileBrowserRowDetails2);
            mFileInfo = (ImageButton)itemView.findViewById(R.id.fileBrowserRowInfo);
            mSyncIcon = (LinearLayout) itemView.findViewById(R.id.fileBrowserAvailableOffline);
            mWarningIcon = (ImageView) itemView.findViewById(R.id.fileWarningIcon);
            mDownloadProgressBar = (ProgressBar) itemView.findViewById(R.id.offlineDownloadProgress);
            // The info button gets its own listener, so its taps reach onClick with its id rather
            // than the row's.
            mFileInfo.setOnClickListener(this);

            // this part is hidden in this view
            itemView.findViewById(R.id.fileBrowserRowIsShared).setVisibility(View.GONE);
            itemView.findViewById(R.id.fileBrowserRowHasLink).setVisibility(View.GONE);
            // Same view as mSyncIcon.
            itemView.findViewById(R.id.fileBrowserAvailableOffline).setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Row taps arrive with the row view's id and info-button taps with fileBrowserRowInfo;
            // only the latter go to onItemInfoClick.
            if (R.id.fileBrowserRowInfo == v.getId()) {
                // RecyclerView returns NO_POSITION (-1) here when the holder no longer maps to an
                // item.
                mOnItemClick.onItemInfoClick(getAdapterPosition());
            } else {
                mOnItemClick.onItemClick(getAdapterPosition());
            }
        }
    }
}
