/*
 * Feeds a RecyclerView with file browser rows read from a presenter, plus one trailing footer row
 * that is a bare LinearLayout. getItemCount and getItemViewType treat every position at or past
 * the presenter's item count as the footer, which onCreateViewHolder builds without item actions
 * and onBindViewHolder skips. For regular rows the bind asks the presenter for icon, name, details
 * and flags by position, then hands styling to displayAsSharedWithMe or displayAsDeleted, whose
 * returned string fills the first details line. setMultipleSelection sets the selection state read
 * by every later bind and forces a full rebind.
 */
package com.melterio.fileBrowser;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;

public class FileBrowserTableAdapter extends RecyclerView.Adapter<FileBrowserViewHolder> {
    private final FileBrowserIconsPresenter mPresenter;
    /**
     * Height applied to every created row and footer, and to bound rows outside the shared-with-me
     * folder.
     */
    private final int mRowHeight;
    private final FileBrowserViewHolder.OnItemActions mOnItemActions;
    private Context mContext;
    /**
     * Written only by setMultipleSelection; firstSelectedIndex is read only while this flag is
     * true.
     */
    private boolean isMultipleSelection;
    private int firstSelectedIndex;

    public FileBrowserTableAdapter(FileBrowserIconsPresenter presenter, FileBrowserViewHolder.OnItemActions onItemActions,
                                   int rowHeight, Context context) {
        mPresenter = presenter;
        mOnItemActions = onItemActions;
        mRowHeight = rowHeight;
        mContext = context;
    }

    @Override
    public FileBrowserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView;
        // The footer has no inflated children, so its holder uses the constructor without item
        // actions and is never bound.
        if(viewType == ViewType.VIEW_TYPE_FOTTER.ordinal()) {
            itemLayoutView = new LinearLayout(parent.getContext());
        } else {
            itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_browser_row, null);
        }
        // Bound regular rows may replace this height later, in onBindViewHolder.
        itemLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, mRowHeight));
        itemLayoutView.setClickable(true);
        FileBrowserViewHolder fileBrowserViewHolder;
        if(viewType == ViewType.VIEW_TYPE_FOTTER.ordinal()) {
            fileBrowserViewHolder = new FileBrowserViewHolder(itemLayoutView);
        }
        else {
            fileBrowserViewHolder = new FileBrowserViewHolder(itemLayoutView, mOnItemActions);
        }
        return fileBrowserViewHolder;
    }

    @Override
    public void onBindViewHolder(FileBrowserViewHolder fileBrowserViewHolder, int position) {
        // Everything below assumes position is a valid presenter index, which the footer position
        // is not.
        if(getItemViewType(position) != ViewType.VIEW_TYPE_FOTTER.ordinal()) {
            fileBrowserViewHolder.hasItemActions = mPresenter.shouldShowInfoButton(position);

            fileBrowserViewHolder.mCheckBox.setVisibility(isMultipleSelection && mPresenter.shouldShowInfoButton(position) ? View.VISIBLE : View.GONE);
            fileBrowserViewHolder.mBackLayout.setBackgroundColor(mContext.getResources().getColor(R.color.fileBrowserItemBackground));

            // Entering selection mode marks only the row at firstSelectedIndex as selected and
            // clears the rest as holders are rebound.
            if (isMultipleSelection) {
                fileBrowserViewHolder.toggleSelected(position == firstSelectedIndex);
            }
            fileBrowserViewHolder.isInMultiple = isMultipleSelection;

            String details;
            boolean isItemDeleted = mPresenter.isItemDeleted(position);
            boolean isSharedWithMeFolder = mPresenter.isSharedWithMeFolder();

            fileBrowserViewHolder.mIcon.setImageResource(mPresenter.getItemIconAtIndex(position));
            fileBrowserViewHolder.mName.setText(mPresenter.getItemNameAtIndex(position));

            // Read for every row, but only used by displayAsDeleted when the item is deleted.
            String deletedBy = mPresenter.getItemInfo(position).lastActionUser;
            // The shared-with-me branch wins over deletion: such items are styled by permission
            // and never struck through, even if isItemDeleted is true.
            if(isSharedWithMeFolder){
                details = displayAsSharedWithMe(fileBrowserViewHolder.mIcon, fileBrowserViewHolder.mName, fileBrowserViewHolder.details1,fileBrowserViewHolder.details2, mPresenter.getItemInfo(position).permission, mPresenter.getItemDetailsAtIndex(position));
            }
            else {
                details = displayAsDeleted(fileBrowserViewHolder.mIcon, fileBrowserViewHolder.mName, fileBrowserViewHolder.details1, fileBrowserViewHolder.details2, isItemDeleted, deletedBy, mPresenter.getItemDetailsAtIndex(position));
            }

            int rowHeight = mRowHeight;
            // Layout params are reset on every bind, so a recycled holder never keeps the other
            // folder's height.
            if (mPresenter.isSharedWithMeFolder()) {
                rowHeight = (int) mContext.getResources().getDimension(R.dimen.file_browser_row_height_shared_with_me);
            }
            fileBrowserViewHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, rowHeight));

            // A null or empty result hides the first details line, for example a deleted item with
            // no deletedBy and null details.
            if (details == null || details.length() == 0) {
                fileBrowserViewHolder.details1.setVisibility(View.GONE);

            }
            else {
                fileBrowserViewHolder.details1.setVisibility(View.VISIBLE);
                fileBrowserViewHolder.details1.setText(details);
            }

            // The info button and the checkbox never show together: in selection mode the checkbox
            // takes its place.
            fileBrowserViewHolder.mInfo.setVisibility(mPresenter.shouldShowInfoButton(position) && !isMultipleSelection ? View.VISIBLE : View.GONE);
            fileBrowserViewHolder.mHasLink.setVisibility(mPresenter.shouldShowHasLinks(position) ? View.VISIBLE : View.GONE);
            fileBrowserViewHolder.mIsShare.setVisibility(mPresenter.shouldShowIsShared(position) ? View.VISIBLE : View.GONE);
            fileBrowserViewHolder.mIsAvailableOffline.setVisibility(mPresenter.shouldShowIsAvailableOffline(position) ? View.VISIBLE : View.GONE);
            // Both branches set enabled and alpha so a recycled holder never keeps the faded 20%
            // state of a disabled row.
            if (!mPresenter.shouldDisableRow(position)) {
                fileBrowserViewHolder.itemView.setEnabled(true);
                fileBrowserViewHolder.mRowView.setAlpha(1.0f);
            } else {
                fileBrowserViewHolder.itemView.setEnabled(false);
                fileBrowserViewHolder.mRowView.setAlpha(0.2f);
            }
            // Called after all view state is set, so the listener sees the row as finally bound.
            mOnItemActions.onItemBind(position);
        }

    }

    /**
     * Undoes any deleted styling a recycled holder may carry, writes the permission label into the
     * second details line, and returns details unchanged for the first line.
     */
    private String displayAsSharedWithMe(ImageView imageView, TextView nameLabel, TextView details1Label, TextView details2Label, ItemInfo.Permission permission, String details) {
        // AND with the inverted flag clears only the strikethrough bit and keeps the other paint
        // flags.
        nameLabel.setPaintFlags(nameLabel.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        nameLabel.setTextColor(mContext.getResources().getColor(android.R.color.black));
        details1Label.setTextColor(mContext.getResources().getColor(android.R.color.black));
        details2Label.setTextColor(mContext.getResources().getColor(android.R.color.black));

        imageView.setColorFilter(null);
        imageView.setAlpha(255);
        String permissionsString;
        switch (permission) {
            case PreviewOnly:
                permissionsString = mContext.getString(R.string.permissionPreviewOnly);
                break;
            case ReadOnly:
                permissionsString = mContext.getString(R.string.permissionReadOnly);
                break;
            case ReadWrite:
                permissionsString = mContext.getString(R.string.permissionReadWrite);
                break;
            // Any other permission yields an empty label, which hides the second details line
            // below.
            default:
                permissionsString = "";
                break;
        }

        if(permissionsString.length() > 0) {
            details2Label.setVisibility(View.VISIBLE);
            details2Label.setText(permissionsString);
        }
        else {
            details2Label.setVisibility(View.GONE);
        }

        return details;
    }

    /**
     * Styles a row as deleted or normal and returns the text for the first details line. With
     * deletedBy set and details "2 MB", the first line becomes the deletedBy string followed by
     * the user and "2 MB" moves to the second line; with deletedBy null, details is returned
     * unchanged.
     */
    private String displayAsDeleted(ImageView imageView, TextView nameLabel, TextView details1Label, TextView details2Label, boolean isDeleted, String deletedBy, String details) {

        if (isDeleted) {
            nameLabel.setPaintFlags(nameLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            nameLabel.setTextColor(mContext.getResources().getColor(R.color.disabled));
            details1Label.setTextColor(mContext.getResources().getColor(R.color.disabled));
            details2Label.setTextColor(mContext.getResources().getColor(R.color.disabled));
            FileBrowserIconsPresenter.setIconToGreyScale(imageView);
            // Without a user there is nothing to move, so the original details stay on the first
            // line.
            if (deletedBy == null) {
                details2Label.setVisibility(View.GONE);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(mContext.getString(R.string.deletedBy));
                sb.append(deletedBy);
                if (details != null) {
                    details2Label.setText(details);
                    details2Label.setVisibility(View.VISIBLE);
                }
                else {
                    details2Label.setVisibility(View.GONE);
                }

                // The "deleted by" text replaces the details shown in the first details line
                details = sb.toString();
            }
        }
        else {
            // Reverses every deleted style so a holder recycled from a deleted row looks normal.
            nameLabel.setPaintFlags(nameLabel.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            nameLabel.setTextColor(mContext.getResources().getColor(android.R.color.black));
            details1Label.setTextColor(mContext.getResources().getColor(android.R.color.black));
            details2Label.setTextColor(mContext.getResources().getColor(android.R.color.black));
            details2Label.setVisibility(View.GONE);
            imageView.setColorFilter(null);
            imageView.setAlpha(255);
        }

        return details;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer
        return mPresenter.getNumOfItems() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 items, positions 0 to 4 are regular and position 5, the extra one counted by
        // getItemCount, is the footer; with 0 items position 0 is the footer.
        int ords = position >= mPresenter.getNumOfItems() ? ViewType.VIEW_TYPE_FOTTER.ordinal() : ViewType.VIEW_TYPE_REGULAR.ordinal();
        return ords;
    }

    /**
     * notifyDataSetChanged rebinds every visible row so checkboxes, info buttons and selection
     * state match the new mode; position only matters when val is true.
     */
    public void setMultipleSelection(boolean val, int position) {
        isMultipleSelection = val;
        firstSelectedIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Ordinals serve as the view type ints, and creation, binding and getItemViewType all compare
     * through ordinal().
     */
    private enum ViewType {
        VIEW_TYPE_REGULAR,
        VIEW_TYPE_FOTTER
    }
}
