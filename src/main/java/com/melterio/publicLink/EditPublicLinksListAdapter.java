/*
 * Turns a list of link data into typed rows for the links RecyclerView. setList builds a header
 * row, one row per link and a create-link row. getItemViewType exposes each row's type so that
 * onCreateViewHolder inflates the matching layout, and every layout is wrapped in
 * EditPublicLinksActivity.LinkViewHolder. onBindViewHolder fills link rows with permission and
 * expiration text and gives each holder the intent stored by saveOrigIntent, which the holder
 * reads when tapped. saveOrigIntent should therefore be called before rows are bound.
 */
package com.melterio.publicLink;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.epics.link.PublicLinkData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditPublicLinksListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values serve both as row kinds in mList and as RecyclerView view types.
     */
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_LINK = 1;
    private static final int ITEM_TYPE_CREATE_LINK = 2;

    private ArrayList<PublicLinkViewItem> mList;
    private Intent mIntent;

    /**
     * mData is null for the header and create rows.
     */
    private static class PublicLinkViewItem {
        PublicLinkData mData;
        int mType;
        PublicLinkViewItem(int type, PublicLinkData object) {
            mData = object;
            mType = type;
        }
    }

    public EditPublicLinksListAdapter() {
        mList = new ArrayList<PublicLinkViewItem>();
    }

    /**
     * The list is rebuilt from scratch, so list must not be null. Two links give four rows: the
     * header at 0, the links at 1 and 2, and the create row at 3. An empty list gives two rows.
     */
    public void setList(ArrayList<PublicLinkData> list) {
        mList.clear();
        PublicLinkViewItem header = new PublicLinkViewItem(ITEM_TYPE_HEADER, null);
        mList.add(header);
        for (PublicLinkData data : list) {
            PublicLinkViewItem linkView = new PublicLinkViewItem(ITEM_TYPE_LINK, data);
            mList.add(linkView);
        }
        PublicLinkViewItem addNew = new PublicLinkViewItem(ITEM_TYPE_CREATE_LINK, null);
        mList.add(addNew);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View newLinkRow = null;
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                newLinkRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.public_links_list_heder_row, parent, false);
                break;
            case ITEM_TYPE_LINK:
                newLinkRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.public_link_row, parent, false);
                break;
            case ITEM_TYPE_CREATE_LINK:
                newLinkRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.public_link_create_row, parent, false);
                break;
        }
        // Every view type shares the same holder class, so onBindViewHolder can cast without
        // checking the type.
        return new EditPublicLinksActivity.LinkViewHolder(newLinkRow,parent.getContext());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only link rows receive data; header and create rows keep a null mData, which sends their
        // taps to the new-link screen.
        if (mList.get(position).mType == ITEM_TYPE_LINK) {
            setAsLinkData((EditPublicLinksActivity.LinkViewHolder) holder, mList.get(position).mData);
        }
        ((EditPublicLinksActivity.LinkViewHolder) holder).mIntent = mIntent;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).mType;
    }

    public void saveOrigIntent(Intent intent) {
        mIntent = intent;
    }

    public void setAsLinkData(EditPublicLinksActivity.LinkViewHolder holder, PublicLinkData data) {
        holder.mData = data;
        // A null or empty expiration hides the line. The other branch sets VISIBLE again because
        // the holder may have been reused from a row that hid it.
        if ((data.expiration == null) || (data.expiration.length() == 0)) {
            holder.mExpirationText.setVisibility(View.GONE);
        } else {
            holder.mExpirationText.setVisibility(View.VISIBLE);
            // Shows the label followed by the reformatted date, or the label and a space alone if
            // the date cannot be parsed.
            holder.mExpirationText.setText(holder.mContext.getString(R.string.publicLinkExpiresOn)+ " " + formatExpirationDate(data.expiration));
        }
        holder.mPermissionText.setText(getResString(data.accessMode));
    }

    private int getResString(FileAccessMode mode) {
        // Any mode other than READWRITE or PREVIEWONLY keeps the read-only label.
        int res = R.string.permissionReadOnly;
        switch (mode) {
            case READWRITE:
                res = R.string.permissionReadWrite;
                break;
            case PREVIEWONLY:
                res = R.string.permissionPreviewOnly;
                break;
        }
        return res;
    }

    private String formatExpirationDate(String expiration) {
        // The date is read as year-month-day and shown as abbreviated month, day, a comma and
        // year. On a ParseException the empty string is returned.
        String ret = "";
        try {
            SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd");
            Date date = parse.parse(expiration);
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            ret = format.format(date);
        } catch (ParseException e) {

        }
        return ret;
    }

}
