/*
 * Holds the views of one file-browser row and sends taps on it to an OnItemActions callback, keyed
 * by the row's adapter position. The full constructor looks up the child views, then wires the
 * click, long-click, checkbox and info-button listeners; the one-argument constructor does none of
 * this, so every field keeps its default. The flags isInMultiple and hasItemActions are set from
 * outside and decide whether a tap opens the item, starts multiple selection or flips the
 * checkbox. toggleSelected keeps the checkbox state, row background and callback in step.
 */
package com.melterio.fileBrowser;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudboxshare.R;

public class FileBrowserViewHolder extends RecyclerView.ViewHolder {

    // First Line
    public ImageView mIcon;
    public TextView mName;
    public ImageView mIsShare;
    public ImageView mHasLink;

    //Second Line
    public TextView details1;
    public TextView details2;
    public LinearLayout mIsAvailableOffline;

    // Multiple selection
    public CheckBox mCheckBox;
    /**
     * When false, long presses and taps in multiple-selection mode do nothing, while a tap outside
     * that mode still reaches onItemClick.
     */
    public boolean hasItemActions;
    /**
     * True while multiple selection is active, which turns a row tap from opening the item into
     * toggling its checkbox.
     */
    public boolean isInMultiple;
    private OnItemActions mOnItemActions;
    public View mRowView;
    public RelativeLayout mBackLayout;

    public ImageButton mInfo;

    public FileBrowserViewHolder(View itemView, OnItemActions onItemActions) {
        super(itemView);
        mIcon = itemView.findViewById(R.id.fileBrowserRowIcon);
        mName = itemView.findViewById(R.id.fileBrowserRowName);
        mRowView = itemView.findViewById(R.id.fileBrowserRowView);
        details1 = itemView.findViewById(R.id.fileBrowserRowDetails1);
        details2 = itemView.findViewById(R.id.fileBrowserRowDetails2);
        mHasLink = itemView.findViewById(R.id.fileBrowserRowHasLink);
        mIsShare = itemView.findViewById(R.id.fileBrowserRowIsShared);
        mIsAvailableOffline = itemView.findViewById(R.id.fileBrowserAvailableOffline);
        mCheckBox = itemView.findViewById(R.id.fileBrowserRowSelected);
        mBackLayout = itemView.findViewById(R.id.fileBrowserRowBackground);
        // The listeners read mOnItemActions only when they fire, so assigning it after wiring the
        // info button still works.
        initInfoButton(itemView);
        mOnItemActions = onItemActions;
        setOnItemClick(itemView);
        setOnItemLongCLick(itemView);
        setCheckboxClickListener(mCheckBox);
    }

    /**
     * Builds a holder with no view lookups and no listeners, so all view fields stay null.
     */
    public FileBrowserViewHolder(View itemView) {
        super(itemView);
    }

    private void setOnItemClick(View itemView) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInMultiple) {
                    mOnItemActions.onItemClick(getAdapterPosition());
                } else {
                    if (hasItemActions) {
                        // Passes the inverse of the current state, so a tap anywhere on the row
                        // acts like a tap on the checkbox.
                        toggleSelected(!mCheckBox.isChecked());
                    }
                }
            }
        });
    }

    private void setOnItemLongCLick(View itemView) {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isInMultiple && hasItemActions) {
                    mOnItemActions.enableMultipleSelection(getAdapterPosition());
                } else if (isInMultiple && hasItemActions) {
                    toggleSelected(!mCheckBox.isChecked());
                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // also run for the same gesture.
                return true;
            }
        });
    }

    private void setCheckboxClickListener(CheckBox checkBox) {
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already flipped itself when onClick runs, so its new state is
                // passed and toggleSelected skips the redundant setChecked.
                toggleSelected(((CheckBox) v).isChecked());
            }
        });
    }

    /**
     * Example: on an unchecked row, toggleSelected(true) checks the box, paints the background
     * lightGray and reports (position, true); toggleSelected(false) restores
     * fileBrowserItemBackground.
     */
    public void toggleSelected(boolean checked) {
        if (mCheckBox.isChecked() != checked) {
            mCheckBox.setChecked(checked);
        }
        if (mCheckBox.isChecked()) {
            mBackLayout.setBackgroundColor(mBackLayout.getResources().getColor(R.color.lightGray));
        } else {
            mBackLayout.setBackgroundColor(mBackLayout.getResources().getColor(R.color.fileBrowserItemBackground));
        }

        // getAdapterPosition can return RecyclerView.NO_POSITION while the row is being removed or
        // rebound, and that value is passed on unchanged.
        mOnItemActions.onCheckboxClicked(getAdapterPosition(), checked);
    }

    private void initInfoButton(View itemView) {
        mInfo = itemView.findViewById(R.id.fileBrowserRowInfo);
        mInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.fileBrowserRowInfo) {
                    mOnItemActions.onItemInfo(getAdapterPosition());
                }
            }
        });
    }

    public interface OnItemActions {
        void onItemClick(int itemPosition);

        void onItemInfo(int itemPosition);

        void enableMultipleSelection(int itemPosition);

        void onCheckboxClicked(int itemPosition, boolean checked);

        void onItemBind(int position);
    }
}
