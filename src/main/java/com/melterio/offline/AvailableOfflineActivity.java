/*
 * Shows the files kept for offline access as a list and routes user actions to a presenter from a
 * factory, while the presenter calls back through the View contract to refresh the list, open
 * previews, start open-in flows, show item actions and show the sort dialog. The list and adapter
 * are rebuilt on every resume. The presenter is created on the first resume, which registers its
 * storage listener, and on later resumes it only re-registers that listener; every pause
 * unregisters it. Pressing back puts the folder passed in the launching intent back into the
 * shared browser before closing.
 */
package com.melterio.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cloudboxshare.R;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.itemInfo.DefaultItemActionsListener;
import com.melterio.fileBrowser.itemInfo.ItemActionsContract;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.preview.PreviewActivity;
import com.melterio.sort.SortContract;
import com.melterio.sort.SortDialogFragment;
import com.melterio.views.BottomDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class AvailableOfflineActivity extends MelterioActivity implements AvailableOfflineContract.View, OfflineFilesAdapter.OnItemClick, ItemActionsContract.ViewHandler
{
    public static final String EXTRA_OFFLINE_ITEM = "extra_offline_item";
    /**
     * Null until the first onResume; onPause relies on onResume having run before it, which the
     * Android lifecycle ensures.
     */
    private AvailableOfflineContract.UserActionsListener mPresenter;
    private OfflineFilesAdapter mOfflineAdapter;
    private RecyclerView mRecyclerView;


    // =============== ACTIVITY LIFE CYCLE ========
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_access_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
    }

    @Override
    protected void onPause()
    {
        // Stops storage status callbacks while the screen is not in front, so the presenter does
        // not reload the list for a paused activity; onResume registers again.
        mPresenter.unregisterOfflineListener();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The shared main menu is reused, and search and show-deleted do not apply to the offline
        // list, so they are hidden.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_show_deleted).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
        case android.R.id.home:
            // Goes through onBackPressed so the browser's folder is restored exactly as with the
            // hardware back key.
            onBackPressed();
            result = true;
            break;
        case R.id.action_sort:
            mPresenter.sortRequest();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Mapper mapper = getMapper();
        // The view lookup, layout manager and a new adapter are set up on every resume; the new
        // adapter gets its rows when loadOfflineFiles below reaches updateOfflineList.
        mRecyclerView = (RecyclerView) findViewById(R.id.offlineItemsRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mOfflineAdapter = new OfflineFilesAdapter(this, this);
        mRecyclerView.setAdapter(mOfflineAdapter);

        // The presenter's constructor already registers the storage listener, so an explicit
        // register is needed only on later resumes, after onPause removed it.
        if (mPresenter == null)
        {
            mPresenter = getOfflineActionsListener(mapper);
        }
        else
        {
            mPresenter.registerOfflineListener();
        }
        // Reloads, re-sorts with the current sort settings and pushes the rows into the new
        // adapter on every resume.
        mPresenter.loadOfflineFiles();
    }

    @NonNull
    private AvailableOfflineContract.UserActionsListener getOfflineActionsListener(Mapper mapper)
    {
        OfflineAccessActionsListenerFactory factory = new OfflineAccessActionsListenerFactory(getApplicationContext());
        // Only a weak reference to the activity is handed over, so the presenter does not keep a
        // destroyed activity alive.
        return factory.createNewInstance(new WeakReference<AvailableOfflineContract.View>(this), mapper);
    }

    // =============== MVP paradigm ========

    //MVP - view side
    @Override
    public void updateOfflineList(List<OfflineViewModel> itemsList)
    {
        mOfflineAdapter.setOfflineViewModelList(itemsList);
        mOfflineAdapter.notifyDataSetChanged();
        // The empty-state view is shown only for an empty list; for example three items hide it
        // and zero items show it.
        if (itemsList.size() > 0)
        {
            changeVisibleState(R.id.offline_access_no_files, false);
        }
        else
        {
            changeVisibleState(R.id.offline_access_no_files, true);
        }
    }

    @Override
    public void previewFile(String href)
    {
        Intent intent = new Intent(this, PreviewActivity.class);

        intent.putExtra("href", href);
        intent.putExtra("available_offline_activity", true);
        startActivity(intent);
    }

    @Override
    public void openInFile(String href)
    {
        OpenInFlows openInFlows = new OpenInFlows(getMapper());
        OpenInFlowsUIHandler openInUiHandler = new OpenInFlowsUIHandler(this, getMapper());
        OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(getApplicationContext());

        openInFlows.openInFile(href, openInUiHandler, backgroundDownloadHandler);

    }

    @Override
    public void onItemClick(int position)
    {
        mPresenter.openItem(position);
    }

    @Override
    public void onItemInfoClick(int position)
    {
        mPresenter.openItemInfo(position);
    }

    @Override
    public void openItemInfo(ItemInfo info, int position)
    {
        Mapper mapper = getMapper();
        ItemsBrowser itemBrowser = (ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class);
        ItemActionsContract.ItemActionsListener itemActionsListener = new DefaultItemActionsListener(this, mapper);
        final ItemActionsDialog itemActionsDialog = new ItemActionsDialog();
        // Only the default item actions listener and the presenter are supplied; the remaining
        // listener slots are null.
        itemActionsDialog.setItemActionsListener(itemActionsListener, null, null, null, mPresenter, null);
        // The presenter's sortFilesList has already made the sorted offline list the browser's
        // current folder, so this position indexes the same order as the rows on screen.
        itemActionsDialog.setItemInfo(itemBrowser, info, position, new FileBrowserIconsPresenter(getApplicationContext(), mapper));
        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.file_browser_actions_menu);
        itemActionsDialog.setArguments(args);
        itemActionsDialog.show(getSupportFragmentManager(), BottomDialog.class.getName());
    }

    private void changeVisibleState(int viewResourceId, boolean shouldSetToVisible)
    {
        int visibility;

        visibility = shouldSetToVisible ? View.VISIBLE : View.GONE;

        View view = findViewById(viewResourceId);

        // A missing view is skipped instead of causing a failure.
        if (view != null)
        {
            view.setVisibility(visibility);
        }
    }


    @Override
    public void refreshList()
    {
        mPresenter.loadOfflineFiles();
    }

    @Override
    public void showSortDialog(int sortMethod, boolean isSortOrderAscending)
    {
        final SortDialogFragment sortDialogFragment = SortDialogFragment.newInstance(sortMethod, isSortOrderAscending);
        // The chosen method and order go to the presenter, which stores them, re-sorts and
        // refreshes the list.
        sortDialogFragment.setUserActionListener(new SortContract.UserActionsListener()
        {
            @Override
            public void onSortParams(int method, boolean isAscending)
            {
                mPresenter.sortFilesList(method, isAscending);
            }
        }, getMapper());

        sortDialogFragment.show(getFragmentManager(), SortDialogFragment.class.getSimpleName());
    }

    @Override
    public void showOpenInDialog(String itemHref)
    {
        // The open-in flow starts only when storage reports the file can be opened offline;
        // otherwise nothing happens.
        if (mPresenter.fileReady(itemHref))
        {
            openInFile(itemHref);
        }
    }

    @Override
    public void onBackPressed()
    {
        ItemsBrowser browser;
        FolderInfo lastFolder;

        browser = ((ItemsBrowser) getMapper().getValueForKey(ItemsBrowser.class));

        // Sorting replaced the browser's folder with the offline list, so the folder handed over
        // in the launching intent is put back before leaving.
        lastFolder = (FolderInfo) getIntent().getSerializableExtra("current_folder");

        browser.changeFolder(lastFolder);

        super.onBackPressed();
    }
}
