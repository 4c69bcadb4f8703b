/*
 * Shows the public links of one item. onCreate sets up the toolbar, shows the item name taken from
 * the ITEM_HREF extra, attaches an EditPublicLinksListAdapter to the RecyclerView and asks
 * PublicLinkListPresenter for the links. The presenter answers through updateList, which hides the
 * progress bar and refills the adapter. LinkViewHolder, used for every adapter row, opens
 * NewLinkActivity when tapped: it edits the link when the holder holds link data, and otherwise
 * creates a new link from the resource extras of this activity's starting intent.
 */
package com.melterio.publicLink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.link.PublicLinkData;

import java.util.ArrayList;

public class EditPublicLinksActivity extends MelterioActivity implements PublicLinkListContract.ViewHandler {

	/**
	 * Intent extra key for the item's href; both onCreate and onResume read it.
	 */
	public static final String ITEM_HREF = "item_href";
	private RecyclerView mLinksList;
	private EditPublicLinksListAdapter mAdapter;
	private PublicLinkListContract.PublicLinkListActionListener mPresenter;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.edit_links_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.editPublicLinksToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_copy);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView itemNameTextView = (TextView) findViewById(R.id.itemName);
		itemNameTextView.setText(StringUtils.hrefToFileName(getIntent().getStringExtra(ITEM_HREF)));

		mLinksList = (RecyclerView) findViewById(R.id.public_links_recycler_view);
		mAdapter = new EditPublicLinksListAdapter();
		// The adapter keeps the launching intent and gives it to every holder, which reads the
		// RESOURCE_* extras from it on click.
		mAdapter.saveOrigIntent(getIntent());
		mLinksList.setAdapter(mAdapter);
		mLinksList.setHasFixedSize(true);
		mLinksList.setLayoutManager(new LinearLayoutManager(this));
		mPresenter = new PublicLinkListPresenter(getMapper(), this);
		mPresenter.getLinksList(getIntent().getStringExtra(ITEM_HREF));
	}

	@Override
	public void onResume() {
		super.onResume();
		ProgressBar progressBar = ((ProgressBar) findViewById(R.id.linksProgressBar));
		// The spinner stays visible until the presenter calls updateList.
		progressBar.setVisibility(View.VISIBLE);
		// onResume also runs after onCreate and on return from NewLinkActivity, so the list is
		// requested again each time the screen comes back.
		mPresenter.getLinksList(getIntent().getStringExtra(ITEM_HREF));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// The toolbar up arrow behaves the same as the back button.
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(menuItem);
				break;
		}
		return handled;
	}

	@Override
	public void updateList(ArrayList<PublicLinkData> links) {
		ProgressBar progressBar = ((ProgressBar) findViewById(R.id.linksProgressBar));
		progressBar.setVisibility(View.GONE);
		// setList rebuilds every row, including the header and create rows, so the whole list is
		// redrawn.
		mAdapter.setList(links);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * One holder class serves the header, link and create rows, and each one gets a click listener
	 * in the constructor.
	 */
	public static class LinkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public Context mContext;
		TextView mPermissionText;
		TextView mExpirationText;
		PublicLinkData mData;
		Intent mIntent;

		public LinkViewHolder(View itemView, Context context) {
			super(itemView);
			mPermissionText = (TextView)itemView.findViewById(R.id.linkPermissionText);
			mExpirationText = (TextView)itemView.findViewById(R.id.linkExpirationText);
			mContext = context;
			itemView.setOnClickListener(this);
		}


		@Override
		public void onClick(View v) {
			Intent intent;
			// mData is set only for link rows, and RecyclerView reuses holders only within the
			// same view type. A tap on the header or the create row therefore takes the new-link
			// branch.
			if (mData != null) {
				// Writes the preview and permission values from the intent into the shared
				// PublicLinkData object before opening the edit screen.
				mData.previewPermitted = mIntent.getBooleanExtra("RESOURCE_PREVIEW_PERMITTED",false);
				mData.itemPermission = (ItemInfo.Permission)mIntent.getSerializableExtra("RESOURCE_PERMISSION");
				intent = NewLinkActivity.getIntentForEditLink(mContext, mData);
			} else {
				// Both boolean extras default to false when they are absent.
				intent = NewLinkActivity.getIntentForNewLink(mContext,mIntent.getStringExtra("RESOURCE_NAME"),
						mIntent.getStringExtra("RESOURCE_HREF"),
						mIntent.getBooleanExtra("RESOURCE_IS_FOLDER",false),
						mIntent.getBooleanExtra("RESOURCE_PREVIEW_PERMITTED",false),
						(ItemInfo.Permission)mIntent.getSerializableExtra("RESOURCE_PERMISSION"));
			}
			// Starts the activity from the context passed in by the adapter, which is the
			// RecyclerView's context.
			mContext.startActivity(intent);
		}
	}
}
