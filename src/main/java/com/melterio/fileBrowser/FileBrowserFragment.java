/*
 * Shows one remote folder at a time in a RecyclerView and turns taps, long presses,
 * swipe-to-refresh and menu choices into calls on a FileBrowserUIFlows object. The flows object
 * calls back through the UIActions methods here to redraw the list, set the toolbar title, and
 * open dialogs, previews or uploads. Shared services such as ItemsBrowser, LeftLuggage and
 * UserParamsStorage come from the host activity's Mapper. LeftLuggage keeps the flows object and a
 * last folder href across fragment recreation. The lifecycle order matters: onCreate stores the
 * activity, onCreateView obtains the Mapper and views, and onActivityCreated builds the flows and
 * listeners that later callbacks use.
 */
package com.melterio.fileBrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.Constants;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.core.LeftLuggage;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.copy.CopyUIFlows;
import com.melterio.fileBrowser.copy.CopyViewFragmentProxy;
import com.melterio.fileBrowser.copy.CopyViewHandler;
import com.melterio.fileBrowser.createNew.CreateNewContract;
import com.melterio.fileBrowser.createNew.CreateNewDialog;
import com.melterio.fileBrowser.createNew.CreateNewUIFlows;
import com.melterio.fileBrowser.delete.DefaultDeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.delete.DeleteUIFlow;
import com.melterio.fileBrowser.delete.DeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteViewHandler;
import com.melterio.fileBrowser.itemInfo.DefaultItemActionsListener;
import com.melterio.fileBrowser.itemInfo.ItemActionsContract;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.fileBrowser.itemInfo.MultipleItemsActionsListener;
import com.melterio.fileBrowser.itemInfo.MultipleItemsContract;
import com.melterio.fileBrowser.publicLink.PublicLinkContract;
import com.melterio.fileBrowser.rename.RenameContract;
import com.melterio.fileBrowser.rename.RenameUIFlow;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.offline.AvailableOfflineContract;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.StoragePermissionHandler;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewActivity;
import com.melterio.preview.PreviewOnlyView;
import com.melterio.previousVersions.DeletedFileDialog;
import com.melterio.previousVersions.RestoreVersionContract;
import com.melterio.previousVersions.RestoreVersionFlow;
import com.melterio.sort.SortContract;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.upload.externalUpload.MelterioStoragePermissionHandler;
import com.melterio.views.BottomDialog;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.NewFolderInputDialog;
import com.melterio.views.PassphraseInputDialog;
import com.melterio.views.ProgressDialog;
import com.melterio.views.RenameConsentDialog;
import com.melterio.views.RenameDialog;
import com.melterio.views.UserPasswordInputDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import static android.view.View.GONE;

/**
 * Screen that lists one folder at a time and turns user gestures into calls on FileBrowserUIFlows.
 * The host activity must be a MelterioActivity, and onCreateView uses mActivityActionsHandler without
 * a null check, so the host must also implement ActivityActionsHandler.
 */
public class FileBrowserFragment extends Fragment implements FileBrowserViewHolder.OnItemActions, FileBrowserUIFlows.UIActions, CreateNewContract.ViewHandler, ItemActionsContract.ViewHandler, RenameContract.ViewHandler, CopyViewFragmentProxy, SortContract.UserActionsListener {
	/**
	 * Argument keys read back by onCreateView and onActivityCreated; newInstance writes TOP_HREF
	 * only when a top href is given.
	 */
	public static final String FIRST_HREF = "firstHref";
	public static final String TOP_HREF = "topHref";
	/**
	 * Keys used only by onSaveInstanceState and onCreateView to carry the last folder href and the
	 * pending camera output URI across recreation.
	 */
	private static final String LAST_FOLDER_HREF = "lastFolderHref";
	private static final String UPLOAD_FROM_CAMERA_TMP_FILE_PATH = "uploadFromCameraTmpFilePath";
	private static final int CAMERA_REQUEST_CODE = 4;

	/**
	 * Request codes 1 to 5 are all distinct, so onActivityResult can tell the results apart;
	 * search (3) and versions (5) are not handled in this fragment's onActivityResult.
	 */
	private static int FOLDER_BROWSER_REQUEST_CODE = 1;
	private static int UPLOAD_FILE_REQUEST_CODE = 2;
	public static int SEARCH_REQUEST_CODE = 3;

	public static final int VERSIONS_REQUEST_CODE = 5;

	/**
	 * Callbacks the host activity receives; toggleToolbarIcon(true) is used at top-level folders
	 * and after going back to the root.
	 */
	public interface ActivityActionsHandler {
		void onOpenFolder(String folderHref);

		void toggleToolbarIcon(boolean showHumburger);

		void updateTitle(String title);

		void updateSelectedTitle(int size);

		void toggleActivityForMultiSelection();

		void modifyPermittedActions(int allowedActionsMask, boolean selectedAreDeleted, boolean selectedAreOffline);

		void enableShowDeleted(boolean enabled);

		FileBrowserIconsPresenter getFileBrowserPresenter();
	}

	/**
	 * Created lazily by showCamera; onRequestPermissionsResult forwards a granted storage
	 * permission to it.
	 */
	private MelterioStoragePermissionHandler mStoragePermissionHandler;

	/**
	 * Two main-thread handlers let the folder progress bar and the action progress dialog be
	 * cancelled apart, since removeCallbacksAndMessages(null) clears only the messages posted to
	 * that handler.
	 */
	private Handler mShowActionProgressBarHandler;
	private Handler mShowProgressBarHandler;
	private RecyclerView mRecyclerView;
	private FrameLayout mOfflineFolderLayout;
	private FrameLayout mEmptyFolderLayout;
	private LinearLayoutManager mRecyclerViewLayoutManager;
	private FileBrowserTableAdapter mFileBrowserTableadapter;
	private FileBrowserIconsPresenter mFileBrowserIconsPresenter;
	private MelterioActivity mMelterioActivity;
	private ActivityActionsHandler mActivityActionsHandler;

	private BottomDialog mCreateMenu;
	private ProgressBar mProgressBar;
	private ProgressDialog mProgressDialog;
	private SwipeRefreshLayout mSwipeContainer;
	private String mVersionDate;

	private ItemsBrowser mItemsBrowser;
	private FileBrowserUIFlows mUIFlows;

	private Mapper mMapper;
	private CreateNewContract.CreateNewActionsListener mCreateNewActionsListener;
	private RenameContract.RenameActionListener mRenameActionListener;
	private PublicLinkContract.PublicLinkActionListener mPublicLinkActionListener;
	private CopyContract.ActionsListener mCopyActionListener;
	private MultipleItemsContract.MultipleItemActionsListener mMultipleItemsListener;
	private CopyContract.OnFolderChooseHandler mOnFolderChooseHandler;
	private DeleteContract.DeleteActionListener mDeleteActionListener;

	/**
	 * Null means no refresh on resume; onPause, onSaveInstanceState and a restored state set it,
	 * and startFileBrowser(String, String) clears it.
	 */
	private String mLastFolderHref;
	/**
	 * String form of the camera output URI, kept so it survives recreation and onActivityResult
	 * can parse it back.
	 */
	private String mUploadFromCameraTmpUri;

	private String redirectedHref;
	private String mFirstHref;

	/**
	 * A null topHref is left out of the arguments, so onActivityCreated then reads the
	 * empty-string default.
	 */
	public static FileBrowserFragment newInstance(final String firstHref, final String topHref) {
		Bundle args = new Bundle();
		args.putString(FIRST_HREF, firstHref);
		if (topHref != null) {
			args.putString(TOP_HREF, topHref);
		}
		FileBrowserFragment fragment = new FileBrowserFragment() ;
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getFolderBrowserRequestCode() {
		return FOLDER_BROWSER_REQUEST_CODE;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is used as the callback handler only if it implements the interface
		if (context instanceof ActivityActionsHandler) {
			mActivityActionsHandler = (ActivityActionsHandler) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored here because onCreateView, which runs after onCreate, needs the activity's
		// Mapper.
		mMelterioActivity = (MelterioActivity) getActivity();

		setHasOptionsMenu(true);
		mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
		mShowProgressBarHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Runs after onCreateView, so mMapper, mItemsBrowser and mFirstHref are already set; when a
	 * pin code must be validated, none of the flows or listeners are built.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!shouldValidatePinCode()) {
			LeftLuggage luggage = (LeftLuggage) mMapper.getValueForKey(LeftLuggage.class);
			// Reuses the flows object that onDestroy stored for this activity, so navigation state
			// survives recreation; a new one is created only when none was stored.
			mUIFlows = (FileBrowserUIFlows) luggage.retrieve(mMelterioActivity, FileBrowserUIFlows.class);
			if (mUIFlows == null) {
				mUIFlows = new FileBrowserUIFlows(mMapper, this);
			}

			// The default is the empty string, so when newInstance got no top href the flows
			// receive an empty one.
			String topHref = getArguments().getString(TOP_HREF, "");
			if (topHref != null) {
				mUIFlows.setTopHref(topHref);
			}
			startFileBrowser(mFirstHref);

			mCreateNewActionsListener = new CreateNewUIFlows(mMapper, this);
			// The copy and delete listeners must exist before the next line, because
			// MultipleItemsActionsListener is built from both.
			createCopyFlow();
			createDeleteFlow();
			mMultipleItemsListener = new MultipleItemsActionsListener(mMapper, getContext(), mDeleteActionListener, mCopyActionListener);
		}
	}

	private void createCopyFlow() {
		// The view handler gets this fragment as its CopyViewFragmentProxy and the ItemsBrowser
		// from onCreateView.
		mCopyActionListener = new CopyUIFlows(mMapper, new CopyViewHandler(this, mItemsBrowser), new BackgroundTaskMonitor());
	}

	/**
	 * Reads PinCodeUtils through the activity's Mapper rather than mMapper, since it is called
	 * before onCreateView has set that field only in cases where the activity's Mapper is needed;
	 * both come from the same getMapper call.
	 */
	protected boolean shouldValidatePinCode() {
		Mapper mapper = mMelterioActivity.getMapper();
		PinCodeUtils pinCodeUtils = (PinCodeUtils) mapper.getValueForKey(PinCodeUtils.class);
		return pinCodeUtils.shouldValidatePinCode();
	}

	public void setTopHref(String topHref) {
		if (mUIFlows != null) {
			mUIFlows.setTopHref(topHref);
		}
	}

	public void startFileBrowser(String firstHref, String versionDate) {
		mVersionDate = versionDate;
		// Chosen on the versions screen: the resume that follows must not refresh the folder shown
		// before, or its answer may replace the version's.
		mLastFolderHref = null;
		startFileBrowser(firstHref);
	}

	public void startFileBrowser(String firstHref) {
		// Builds the flows object here too when it is called before onActivityCreated has made
		// one; setUIActions then binds the flows to this instance, including one taken from
		// LeftLuggage.
		if (mUIFlows == null) {
			mUIFlows = new FileBrowserUIFlows(mMapper, this);
		}
		mUIFlows.setUIActions(this);
		mUIFlows.startFileBrowser(firstHref);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.file_browser_table, container, false);
		// An empty first href is replaced below by a folder href that openPreviewOnlyItem stored
		// in LeftLuggage, if there is one.
		mFirstHref = getArguments().getString(FIRST_HREF, "");

		mProgressBar = rootView.findViewById(R.id.fileBrowserProgressBar);
		mProgressBar.setVisibility(GONE);

		mEmptyFolderLayout = rootView.findViewById(R.id.fileBrowserEmptyFolderLayout);
		mEmptyFolderLayout.setVisibility(GONE);

		mOfflineFolderLayout = rootView.findViewById(R.id.fileBrowserOffline);
		mOfflineFolderLayout.setVisibility(GONE);

		final String rootFolderName = getString(R.string.root_folder_name);
		// The title shows the root name until the flows report the folder that actually opens.
		mActivityActionsHandler.updateTitle(rootFolderName);

		mMapper = mMelterioActivity.getMapper();
		mItemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
		LeftLuggage leftLuggage = (LeftLuggage) mMapper.getValueForKey(LeftLuggage.class);
		String leftHref = (String) leftLuggage.retrieve(mMelterioActivity, String.class);
		if (mFirstHref.length() == 0 && leftHref != null) {
			mFirstHref = leftHref;
		}

		// The swipe container and the recycler view must be set up here, before any flow callback
		// uses mSwipeContainer, the adapter or the layout manager.
		initSwipeRefresh(rootView);
		initRecyclerView(rootView);

		if (savedInstanceState != null) {
			// A restored href is never null (it defaults to ""), so the following onResume
			// refreshes the folder.
			mLastFolderHref = savedInstanceState.getString(LAST_FOLDER_HREF, "");
			mUploadFromCameraTmpUri = savedInstanceState.getString(UPLOAD_FROM_CAMERA_TMP_FILE_PATH);
		}

		return rootView;
	}

	/**
	 * The delete proxy and DeleteUIFlow refer to each other: the flow gets the proxy through its
	 * view handler, and the proxy gets the flow as its action listener.
	 */
	private void createDeleteFlow() {
		DeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy(mMelterioActivity);
		deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {
			@Override
			public void onSuccess() {
				// After a successful delete the current folder is reloaded and any progress
				// indicators are cleared.
				mUIFlows.refresh(false);
				handleUIAfterRequestEnd();
			}
		});
		mDeleteActionListener = new DeleteUIFlow(mMapper, new DeleteViewHandler(deleteViewFragmentProxy), new BackgroundTaskMonitor());
		deleteViewFragmentProxy.setActionListener(mDeleteActionListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first start mLastFolderHref is null, so startFileBrowser alone loads the folder
		// and no second request is made; after a pause or restore, the folder is refreshed.
		if (mLastFolderHref != null && mUIFlows != null) {
			mUIFlows.refresh(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the folder on screen so onResume knows a refresh is due;
		// mFileBrowserIconsPresenter comes from the host in initRecyclerView.
		mLastFolderHref = mFileBrowserIconsPresenter.getCurrentFolderHref();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Filled here when onPause has not set it, for example after startFileBrowser(String,
		// String) cleared it.
		if (mLastFolderHref == null) {
			mLastFolderHref = mFileBrowserIconsPresenter.getCurrentFolderHref();
		}

		savedInstanceState.putString(LAST_FOLDER_HREF, mLastFolderHref);

		if (mUploadFromCameraTmpUri != null) {
			savedInstanceState.putString(UPLOAD_FROM_CAMERA_TMP_FILE_PATH, mUploadFromCameraTmpUri);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Keeps the flows object for this activity; onActivityCreated retrieves it with
		// FileBrowserUIFlows.class.
		LeftLuggage luggage = (LeftLuggage) mMapper.getValueForKey(LeftLuggage.class);
		luggage.store(mMelterioActivity, mUIFlows);
	}

	/**
	 * The sort values are not used here; the refresh alone reloads the folder.
	 */
	@Override
	public void onSortParams(int method, boolean ascending) {
		mUIFlows.refresh(false);
	}

	/**
	 * On KitKat or later, with createFile allowed, the full create menu appears; otherwise it goes
	 * straight to the new-folder dialog with no error and no suggested name.
	 */
	public void newActionCalled() {
		if (shouldAllowedUploadFromApp() && mItemsBrowser.getActionsAllowed().createFile) {
			showCreateMenu();
		} else {
			showNewFolderNameDialog(CreateNewContract.ErrorType.OK, null);
		}
	}

	/**
	 * Flips the flag on the shared ItemsBrowser before the refresh, so that request already uses
	 * the new setting.
	 */
	public void toggleDeletedFiles() {
		mItemsBrowser.setShowDeleted(!mItemsBrowser.getShowDeleted());
		showProgressBar();
		mUIFlows.refresh(true);
	}

	/**
	 * Same API level test as getUploadIntent, which returns null below KitKat.
	 */
	private boolean shouldAllowedUploadFromApp() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ;
	}

	private void showCreateMenu() {
		CreateNewDialog dialog = new CreateNewDialog();
		dialog.setCreateNewActionsListener(mCreateNewActionsListener);
		Bundle args = new Bundle();
		args.putInt("layoutId", R.layout.create_new_menu);
		dialog.setArguments(args);
		dialog.show(mMelterioActivity.getSupportFragmentManager(), BottomDialog.class.getName());
	}

	/**
	 * A new rename flow is made each time the menu opens, and showRenameDialog and
	 * showRenameConsent hand that current instance to their dialogs.
	 */
	private void showActionsMenu(int position) {
		ItemActionsContract.ItemActionsListener listener = new DefaultItemActionsListener(mMelterioActivity, mMapper);
		mRenameActionListener = new RenameUIFlow(mMapper, this, new BackgroundTaskMonitor());
		ItemInfo item = mItemsBrowser.getItemAtIndex(position);
		ItemActionsDialog dialog;
		// Deleted items get DeletedFileDialog, a subclass that takes the same setup calls.
		if (item.isDeleted) {
			dialog = new DeletedFileDialog();
		} else {
			dialog = new ItemActionsDialog();
		}

		RestoreVersionContract.UserActionsListener restoreVersionListener = null;
		// Restoring versions is offered only when the host is a FileBrowserActivity, which is cast
		// to the restore view handler; in any other host the listener stays null.
		if (mMelterioActivity instanceof FileBrowserActivity) {
			restoreVersionListener = new RestoreVersionFlow(mMapper,  (RestoreVersionContract.ViewHandler)mMelterioActivity);
		}

		dialog.setItemActionsListener(listener, mRenameActionListener, mDeleteActionListener, mCopyActionListener, getOfflineActionListener(), restoreVersionListener);
		dialog.setItemInfo(mItemsBrowser, item, position, mFileBrowserIconsPresenter);
		Bundle args = new Bundle();
		args.putInt("layoutId", R.layout.file_browser_actions_menu);
		// The dialog learns whether a version is being shown and which date was chosen in
		// startFileBrowser(String, String).
		args.putBoolean("fromVersion", mItemsBrowser.isDisplayVersion());
		args.putString("versionDate", mVersionDate);
		dialog.setArguments(args);
		dialog.show(mMelterioActivity.getSupportFragmentManager(), BottomDialog.class.getName());
	}

	@Override
	public void showNewFolderNameDialog(CreateNewContract.ErrorType errorType, String newName) {
		String currentHref = mItemsBrowser.getHref();
		NewFolderInputDialog dialog = initNewFolderDialog(currentHref, errorType, newName);
		// Alert-style dialogs are shown with the activity's platform fragment manager, whereas the
		// bottom menus use the support one.
		dialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
	}

	@Override
	public void showUploadFilePage() {
		Intent intent = getUploadIntent();
		// Below KitKat no intent is built, so nothing opens.
		if (intent != null) {
			startActivityForResult(intent, UPLOAD_FILE_REQUEST_CODE);
		}
	}


	/**
	 * The dialog is built but not shown; the error line is added only for NAME_CONFLICT, and
	 * lastFolderName carries the name typed before, or null on the first try.
	 */
	public NewFolderInputDialog initNewFolderDialog(String currentHref, CreateNewContract.ErrorType errorType, String newName) {
		NewFolderInputDialog dialog = new NewFolderInputDialog();
		dialog.setCreateNewActionsListener(mCreateNewActionsListener);
		Bundle args = new Bundle();
		args.putInt("layoutId", R.layout.alert_input_dialog);
		args.putBoolean("cacnelOnRightButton", false);
		args.putString("alertTitle", getString(R.string.newFolderDialog));
		if (errorType == CreateNewContract.ErrorType.NAME_CONFLICT) {
			args.putString("errorMsg", getString(R.string.folderNameConflictMsg));
		}
		args.putString("lastFolderName", newName);
		args.putString("paretnFolder", currentHref);
		args.putString("rightButtonText", getString(R.string.alertDialogOK));
		args.putString("leftButtonText", getString(R.string.alertDialogCancel));
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void showCreatingFolderProgress() {
		showProgressBar();
	}

	@Override
	public void hideCreatingFolderProgress() {
		handleUIAfterRequestEnd();
	}

	@Override
	public void relocateToNewFolder(String newFolderName) {
		// The first visible row is handed over with the request; onOpenItem later scrolls to a
		// scrollPosition that the flows pass back.
		mUIFlows.openFolder(newFolderName, mRecyclerViewLayoutManager.findFirstVisibleItemPosition());
	}

	/**
	 * The output URI comes from the flows and is kept as a string both for onSaveInstanceState and
	 * for onActivityResult, which uploads the photo from it.
	 */
	@Override
	public void showCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final Uri outputUri = mUIFlows.getUploadFromCameraTmpUri();
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		mUploadFromCameraTmpUri = outputUri.toString();

		if (mStoragePermissionHandler == null) {
			mStoragePermissionHandler = new MelterioStoragePermissionHandler(mMelterioActivity);
		}

		// Without storage permission the camera starts only from the permission callback, which
		// fires after onRequestPermissionsResult reports a grant.
		if (!mStoragePermissionHandler.havePermission(mUploadFromCameraTmpUri)) {
			mStoragePermissionHandler.requestPermission(mUploadFromCameraTmpUri, new StoragePermissionHandler.OnPermissionsAcquireHandler() {
				@Override
				public void onPermissionsAcquired() {
					startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
				}
			});
		} else {
			startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Passes the first visible row along with the tapped position so the flows can keep the
		// list position.
		mUIFlows.openItem(position, mRecyclerViewLayoutManager.findFirstVisibleItemPosition());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case MelterioStoragePermissionHandler.STORAGE_PERMISSION_REQUEST_CODE: {
				// Only the first grant result is checked; a denial shows a toast and
				// onPermissionAcquired is not called, so a camera start waiting on it does not
				// run.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					mStoragePermissionHandler.onPermissionAcquired();

				} else {
					String message = getString(R.string.storagePermissionNoPermission);
					mMelterioActivity.showToastMessage(message);
				}
				return;
			}
		}
	}

	@Override
	public void setOnFolderChooseHandler(CopyContract.OnFolderChooseHandler onFolderChooseHandler) {
		mOnFolderChooseHandler = onFolderChooseHandler;
	}

	/**
	 * Only RESULT_OK results act: folder choice goes to the copy/move handler, while picked files
	 * and camera shots are uploaded into the folder the presenter reports as current.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FOLDER_BROWSER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String folderHref = data.getStringExtra("folderHref");
				String itemHref = data.getStringExtra("resultParamItemHref");
				String itemName = data.getStringExtra("resultParamItemName");
				// The command type, item name and item href come back in the result extras; a
				// missing command type falls back to fromInteger(0).
				CopyResource.CopyMoveType cmdType = CopyResource.CopyMoveType.fromInteger(data.getIntExtra("resultParamCmdType", 0));
				// When no handler was set through setOnFolderChooseHandler, one is rebuilt from
				// the result extras; once set, the field keeps it for later results.
				if (mOnFolderChooseHandler == null) {
					CopyUIFlows copyActionListener = new CopyUIFlows(mMapper, new CopyViewHandler(this, mItemsBrowser), new BackgroundTaskMonitor());
					mOnFolderChooseHandler = copyActionListener.getOnFolderChooseHandler(cmdType, itemName, itemHref);
				}
				mOnFolderChooseHandler.onFolderChooseDone(folderHref);
			}
		} else if (UPLOAD_FILE_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode) {
			// A picker result without data is ignored.
			if(data != null) {
				Uri uploadFileUri = data.getData();
				mUIFlows.uploadFromUri(uploadFileUri, mFileBrowserIconsPresenter.getCurrentFolderHref());
			}

		}
		else if (CAMERA_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode) {
			Uri uploadFromCameraUri = Uri.parse(mUploadFromCameraTmpUri);
			// Cleared before the upload so a later onSaveInstanceState no longer saves a photo
			// that has already been handled.
			mUploadFromCameraTmpUri = null;
			mUIFlows.uploadFromCamera(uploadFromCameraUri, mFileBrowserIconsPresenter.getCurrentFolderHref());
		}
	}

	/**
	 * The dialog gets the parent folder href from ItemsBrowser along with the item's path, name
	 * and extension, and shows the conflict message only for NAME_CONFLICT.
	 */
	@Override
	public void showRenameDialog(String itemPathForRename, String currentName, String currentExtension, boolean isFolder, RenameContract.ErrorType errorType) {
		RenameDialog dialog = new RenameDialog();
		dialog.setRenameActionListener(mRenameActionListener);
		Bundle args = new Bundle();
		args.putInt("layoutId", R.layout.alert_input_dialog);
		args.putBoolean("cacnelOnRightButton", false);

		if (isFolder) {
			args.putString("alertTitle", getString(R.string.renameFolder));
		} else {
			args.putString("alertTitle", getString(R.string.renameFile));
		}
		args.putString("RESOURCE_PARENT_PATH", mItemsBrowser.getHref());
		args.putString("RESOURCE_PATH", itemPathForRename);
		args.putString("RESOURCE_NAME", currentName);
		args.putString("RESOURCE_EXTENSION", currentExtension);
		args.putBoolean("RESOURCE_IS_FOLDER", isFolder);

		if (errorType == RenameContract.ErrorType.NAME_CONFLICT) {
			String errorMessage = getActivity().getResources().getText(R.string.renameConflictMessage).toString();
			args.putString("errorMsg", errorMessage);
		}

		args.putString("rightButtonText", getString(R.string.alertDialogOK));
		args.putString("leftButtonText", getString(R.string.alertDialogCancel));

		dialog.setArguments(args);
		dialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
	}

	@Override
	public void showRenameProgress() {
		showActionProgress(getString(R.string.renameProgress));
	}

	@Override
	public void onRenameComplete(final String itemHref, final String originalName, boolean isFolder, final String newName) {
		String message;
		// A null new name means the rename failed and only the failure title is shown; otherwise
		// the template is filled with "folder" or "file" and the shortened new name.
		if (newName == null) {
			message = getString(R.string.renameFailedTitle);
		} else {
			String prefixTemplate = getString(R.string.renameComplete);
			String folderOrFileName =  isFolder ? getString(R.string.folder) : getString(R.string.file);
			String newNameEll = StringUtils.naiveEllipsize(newName, 30, 10);
			message = String.format(prefixTemplate, folderOrFileName, newNameEll);
		}

		CustomToast toast = new CustomToast(mMelterioActivity, message, Toast.LENGTH_LONG,
			getString(R.string.undoActionButton), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Undo calls doRename with the new name, the current folder href and the
					// original name, in that order.
					mRenameActionListener.doRename(itemHref, newName, mItemsBrowser.getHref(), originalName);
				}
			}, false);
		mMelterioActivity.showToastMessage(toast);
	}

	@Override
	public void showRenameErrorMessage(RenameContract.ErrorType errorType) {
	}

	@Override
	public void showToastMessage(CustomToast toast){
		mMelterioActivity.showToastMessage(toast);
	}

	@Override
	public void showChangedExtensionDialog(String itemPathForRename, String currentName, String newName, String newExtension) {
		String prefixTemplate = getString(R.string.changedFileExtension);
		// The template's single placeholder takes the new extension, and the consent dialog then
		// asks before the rename goes ahead.
		String message = String.format(prefixTemplate, newExtension);
		showRenameConsent(itemPathForRename, currentName, newName, message);
	}

	@Override
	public void showRemovedExtensionDialog(String itemPathForRename, String currentName, String newName) {
		String message = getString(R.string.removedFileExtension);
		showRenameConsent(itemPathForRename, currentName, newName, message);
	}

	/**
	 * Uses the rename flow from the last showActionsMenu call, so it reaches the same listener
	 * that started the rename.
	 */
	public void showRenameConsent(String itemPathForRename, String currentName, String newName, String message) {
		RenameConsentDialog dialog = new RenameConsentDialog();
		dialog.setRenameActionListener(mRenameActionListener);
		Bundle args = new Bundle();
		args.putInt("layoutId", R.layout.alert_dialog_with_header);
		args.putString("RESOURCE_PARENT_PATH", mItemsBrowser.getHref());
		args.putString("RESOURCE_PATH", itemPathForRename);
		args.putString("RESOURCE_NAME", currentName);
		args.putString("NEW_RESOURCE_NAME", newName);
		args.putString("RENAME_CONSENT_MESSAGE", message);

		dialog.setArguments(args);
		dialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
	}

	@Override
	public void showActionProgress(String progressTitle) {
		Bundle args = new Bundle();
		args.putString("PROGRESS_DIALOG_TITLE", progressTitle);
		// A new dialog replaces any earlier one; it is shown only after START_SHOW_PROGRESS_DELAY,
		// so an action that ends first never shows it.
		mProgressDialog = new ProgressDialog();
		mProgressDialog.setArguments(args);
		mShowActionProgressBarHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.show(mMelterioActivity.getFragmentManager(), ProgressDialog.class.getName());
			}
		}, Constants.START_SHOW_PROGRESS_DELAY);
	}

	@Override
	public void hideActionProgress() {
		// Dismisses only a dialog already visible, then removes the pending delayed show so it
		// cannot appear after the action has ended.
		hideProgressDialog();
		mUIFlows.refresh(false);
		mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
		handleUIAfterRequestEnd();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isVisible()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onItemInfo(int position) {
		showActionsMenu(position);
	}

	@Override
	public void onItemBind(int position) {
		// Called by the adapter as each row binds; the flows supply that row's data.
		mUIFlows.showItem(position);
	}

	@Override
	public void enableMultipleSelection(int position) {
		// Multiple selection is not available in versions mode
		if (!mItemsBrowser.isDisplayVersion()) {
			mActivityActionsHandler.toggleActivityForMultiSelection();
			mFileBrowserTableadapter.setMultipleSelection(true, position);
		}
	}

	@Override
	public void onCheckboxClicked(int position, boolean checked) {
		// The flows return the allowed-actions mask for the whole selection after this change, and
		// the activity updates its count and menu from it.
		int allowedActionsMask = mUIFlows.manageMultipleSelection(position, checked);
		mActivityActionsHandler.updateSelectedTitle(mUIFlows.getSelectedCount());
		mActivityActionsHandler.modifyPermittedActions(allowedActionsMask, mUIFlows.selectedAreDeleted(), mUIFlows.selectedAreOffline());
	}

	public void cancelMultipleSelection() {
		mFileBrowserTableadapter.setMultipleSelection(false, -1);
		mUIFlows.resetMultipleSelection();
		// Passing null reuses the container found in onCreateView and enables swipe refresh again
		// after cancelSwipeRefresh disabled it.
		initSwipeRefresh(null);
	}

	public boolean handleBackButtonClick(){
		return mUIFlows.goBack();
	}

	private void initSwipeRefresh(View rootView) {
		// The container is looked up only once; later calls just replace the listener and
		// re-enable it.
		if (mSwipeContainer == null && rootView != null) {
			mSwipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.fileBrowserSwipeRefresh);
		}
		mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh only when the network is available
				if (mMelterioActivity.isNetworkAvailable()) {
					mUIFlows.refresh(false);
				} else {
					// Without a network the spinner stops at once instead of waiting for a request
					// that is never sent.
					mSwipeContainer.setRefreshing(false);
				}
			}
		});
		// Configure the refreshing colors
		mSwipeContainer.setColorSchemeResources(R.color.mainColor, R.color.mainColor, R.color.mainColor, R.color.mainColor);
		mSwipeContainer.setEnabled(true);
	}

	/**
	 * Removes the listener and disables the gesture; initSwipeRefresh(null) restores both.
	 */
	public void cancelSwipeRefresh() {
		mSwipeContainer.setOnRefreshListener(null);
		mSwipeContainer.setEnabled(false);
	}

	private void initRecyclerView(View rootView) {
		mRecyclerView = rootView.findViewById(R.id.fileBrowserTableRecyclerView);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		// Resources.getDimension returns the value converted to pixels, so the truncated int is
		// the row height in pixels.
		float rowSizeDp = getActivity().getResources().getDimension(R.dimen.file_browser_row_height);
		int rowHeight = (int)rowSizeDp;

        // The presenter belongs to the host activity; this fragment reads the current folder href
        // and root-folder checks from it.
        mFileBrowserIconsPresenter = mActivityActionsHandler.getFileBrowserPresenter();
		// specify an adapter
		mFileBrowserTableadapter = new FileBrowserTableAdapter(mFileBrowserIconsPresenter, this, rowHeight, getContext());
		mRecyclerView.setAdapter(mFileBrowserTableadapter);
	}

	@Override
	public void startGetFolderInfo() {
		showProgressBar();
	}

	/**
	 * The bar appears only if the request is still running after START_SHOW_PROGRESS_DELAY;
	 * handleUIAfterRequestEnd removes the pending show.
	 */
	@Override
	public void showProgressBar() {
		mShowProgressBarHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}, Constants.START_SHOW_PROGRESS_DELAY);
	}

	@Override
	public void showFolderNotAvailable(String href) {
		mOfflineFolderLayout.setVisibility(View.VISIBLE);
		mEmptyFolderLayout.setVisibility(GONE);
		mOfflineFolderLayout.setClickable(true);

		// An empty href stands for the root folder, so the root name becomes the title.
		if (href.length() == 0) {
			href = getString(R.string.root_folder_name);
		}
		mActivityActionsHandler.updateTitle(StringUtils.hrefToFileName(href));

		Button open_offline_activity_button = (Button) mOfflineFolderLayout.findViewById(R.id.open_offline_activity_button);
		open_offline_activity_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mMelterioActivity, AvailableOfflineActivity.class);
				startActivity(intent);
			}
		});
		// Stops the swipe spinner and drops a pending progress-bar show, because no folder request
		// is going on.
		mSwipeContainer.setRefreshing(false);
		mShowProgressBarHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void showDeletedToast() {

		// Reads the flag from the Mapper's ItemsBrowser after toggleDeletedFiles flipped it, so
		// the toast reports the new state.
		ItemsBrowser itemsBrowser = (ItemsBrowser) mMapper.getValueForKey(ItemsBrowser.class);
		boolean showDeleted = itemsBrowser.getShowDeleted();
		String message = getContext().getResources().getString(showDeleted ? R.string.deletedFilesShown : R.string.deletedFilesHidden);
		CustomToast toast = new CustomToast(mMelterioActivity, message,10000);
		toast.show();
	}

	@Override
	public boolean handleBackPreviewOnly () {

		boolean handled = false;

		// openPreviewOnlyItem puts a PreviewOnlyView in this container with a back-stack entry;
		// popping that entry brings the browser back, and true tells the caller that back was
		// consumed.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fileBrowserFragment);
		if (!(fragment instanceof FileBrowserFragment)) {
			if (fragment instanceof PreviewOnlyView) {
				getSupportFragmentManager().popBackStack();
				handled = true;
			}
		}
		return handled;
	}



	@Override
	public void showUserPasswordDialog(OpenFolder.Request origRquest) {
		// Takes the second path segment: "/u1/docs" splits into "", "u1" and "docs", so "u1" is
		// decoded as the user name; a path with no second segment throws
		// ArrayIndexOutOfBoundsException.
		String userEncoded = origRquest.pathToOpen.split("/")[1];
		String userName = StringUtils.decodeString(userEncoded);

		UserPasswordInputDialog alertDialog = new UserPasswordInputDialog();

		// The dialog gets the flows object and the original request for the request it sends
		// again.
		alertDialog.prepareForReSend(mUIFlows, origRquest);

		Bundle args = new Bundle();
		args.putInt("layoutId", R.layout.user_password_input_dialog);
		args.putBoolean("cacnelOnRightButton", false);
		args.putString("user_name", userName);
		args.putString("rightButtonText", getString(R.string.alertDialogOK));
		args.putString("leftButtonText", getString(R.string.alertDialogCancel));
		alertDialog.setArguments(args);
		alertDialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
		// The folder request has stopped at this point, so the progress bar and spinner are
		// cleared while the dialog waits.
		handleUIAfterRequestEnd();
	}

	/**
	 * extract name from href (remove all characters until the last '/' and decode it)
	 */
	private String hrefToName(String href) {
		String name;
		if (href == null) {
			name = "";
		} else {
			int lastSlash = href.lastIndexOf("/");
			// Example: "a/b%20c" keeps "b%20c", decoded to "b c"; "a/b/" ends in a slash, so the
			// whole href is decoded; an href with no slash is used as it is.
			if (-1 == lastSlash || lastSlash + 1 >= href.length()) {
				name = href;
			} else {
				name = href.substring(lastSlash + 1);
			}

			// On UnsupportedEncodingException the undecoded name is kept.
			try {
				name = URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}

		return name;
	}

	@Override
	public void onOpenItem(String requestHref, String currentFolderName, boolean isFolderEmpty, Integer scrollPosition) {
		handleUIAfterRequestEnd();
		mActivityActionsHandler.onOpenFolder(requestHref);
		UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
		// The shared-with-me folder is treated as top level only in a FileBrowserActivity host;
		// "backups" and root folders always are.
		boolean isSharedWithMeFolder = (requestHref.equals(userParamsStorage.getSharedWithMeFolderHref())) && (mActivityActionsHandler instanceof FileBrowserActivity);
		boolean isbackUpFolder = (requestHref.equals("backups"));
		// Top-level folders show the hamburger icon with a name from the presenter; other folders
		// show the back icon with the name the flows passed in.
		if (mFileBrowserIconsPresenter.isRootFolder(requestHref) || isSharedWithMeFolder || isbackUpFolder) {
			mActivityActionsHandler.toggleToolbarIcon(true);
			mActivityActionsHandler.updateTitle(mFileBrowserIconsPresenter.getFolderNameFromHref(requestHref));
		} else {
			mActivityActionsHandler.toggleToolbarIcon(false);
			mActivityActionsHandler.updateTitle(currentFolderName);
		}

		updateUi(isFolderEmpty);

		// Scrolls only a non-empty list with a known position; offset 0 puts that row at the top.
		if (!isFolderEmpty) {
			if (scrollPosition != null) {
				mRecyclerViewLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
			}
		}
	}

	@Override
	public void onGoBack(String currentFolderName, boolean canGoBack) {
		// A folder that cannot go back further is the root, so it gets the hamburger icon and the
		// root name.
		boolean isRoot = !canGoBack;
		mActivityActionsHandler.toggleToolbarIcon(isRoot);
		mEmptyFolderLayout.setVisibility(GONE);
		mOfflineFolderLayout.setVisibility(GONE);
		mFileBrowserTableadapter.notifyDataSetChanged();

		String folderName = isRoot ? getString(R.string.root_folder_name) : currentFolderName;
		mActivityActionsHandler.updateTitle(folderName);
	}

	@Override
	public void handleException(final EpicException.EpicErrorCode errCode, final String errorMessage) {
		// Posted to the UI thread because the error may arrive on a background thread; nothing
		// happens once the fragment has detached.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleUIAfterRequestEnd();
					mMelterioActivity.handleServerException(errCode, errorMessage);
				}
			});
		}
	}

	/**
	 * alert that a passphrase is needed to open an encrypted folder
	 * @param folderHref - folderHref
	 * @param validType - NONE, NOT_VALID, TOO_MANY
	 */
	@Override
	public void alertPassphraseRequired(String folderHref, ValidatePassphrase.ValidType validType, FileBrowserUIFlows.PassphraseResolvedAction passphraseResolvedAction) {
		handleUIAfterRequestEnd();
		PassphraseInputDialog alertDialog = new PassphraseInputDialog();

		alertDialog.setPassphraseResolvedAction(passphraseResolvedAction);

		Bundle args = new Bundle();
		args.putString("href", folderHref);
		args.putInt("layoutId", R.layout.alert_input_dialog);
		args.putBoolean("cacnelOnRightButton", false);
		// The folder name comes from hrefToName and is quoted in the title; NONE adds no error
		// line.
		args.putString("alertTitle", getString(R.string.passphraseRequiredText, "\"" + hrefToName(folderHref) + "\""));
		if (validType == ValidatePassphrase.ValidType.NOT_VALID) {
			args.putString("errorMsg", getString(R.string.wrong_phassphrase_msg));
		} else if (validType == ValidatePassphrase.ValidType.TOO_MANY) {
			args.putString("errorMsg", getString(R.string.too_many_wrong_phassphrase_msg));
		}
		args.putString("rightButtonText", getString(R.string.alertDialogOK));
		args.putString("leftButtonText", getString(R.string.alertDialogCancel));
		alertDialog.setArguments(args);
		alertDialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
	}

	@Override
	public void onChangeFolder(final boolean isCurrentFolderEmpty, final boolean shouldEnableShowDeleted) {
		// A background refresh may end after the fragment has detached; as in handleException,
		// it is then dropped.
		if (getActivity() == null) {
			return;
		}
		// The test-sync key includes the folder href, so waitingFor and resourceIsReady mark the
		// same refresh as pending and then done around the UI update.
		final IdlingResourceTestsSync espressoIdlingResource = (IdlingResourceTestsSync)mMapper.getValueForKey(IdlingResourceTestsSync.class);
		espressoIdlingResource.waitingFor("onChangeFolder"+mItemsBrowser.getHref());
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUi(isCurrentFolderEmpty);
				espressoIdlingResource.resourceIsReady("onChangeFolder" + mItemsBrowser.getHref());
				mActivityActionsHandler.enableShowDeleted(shouldEnableShowDeleted);
			}
		});
	}

	@Override
	public void onEndWithError() {
		handleUIAfterRequestEnd();
	}

	@Override
	public void previewItem(String fileHref) {
		// Opens the full preview in its own activity, passing the file href as the "href" extra.
		Intent intent = new Intent(getContext(), PreviewActivity.class);
		intent.putExtra("href", fileHref);
		getActivity().startActivity(intent);
	}

	@Override
	public void openPreviewOnlyItem(String fileHref) {

		Bundle args = new Bundle();
		UserParamsStorage userParamsStorage = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
		args.putString("fileHref", fileHref);
		args.putString("serverAddress", userParamsStorage.getServerAddress());
		PreviewOnlyView previewView = new PreviewOnlyView();
		previewView.setArguments(args);

		LeftLuggage luggage = (LeftLuggage) mMapper.getValueForKey(LeftLuggage.class);
		// Keeps the folder on screen so a recreated fragment with no first href starts there
		// again, as onCreateView does.
		luggage.store(mMelterioActivity, mFileBrowserIconsPresenter.getCurrentFolderHref());

		mActivityActionsHandler.updateTitle(StringUtils.hrefToFileName(fileHref));
		FragmentManager fragmentManager = getFragmentManager();
		String fragTag = previewView.getClass().getName();
		// Replaces this fragment in its container and adds a back-stack entry, which
		// handleBackPreviewOnly pops.
		FragmentTransaction fragTransaction = fragmentManager.beginTransaction().addToBackStack(fragTag);
		fragTransaction.replace(R.id.fileBrowserFragment, previewView, fragTag);
		fragTransaction.commit();
	}

	@Override
	public void openInItem(String fileHref) {
		showOpenInDialog(fileHref);
	}

	/**
	 * Ends every request: cancels a pending progress-bar show, hides a bar already shown, and
	 * stops the swipe spinner.
	 */
	private void handleUIAfterRequestEnd() {
		mShowProgressBarHandler.removeCallbacksAndMessages(null);
		mProgressBar.setVisibility(View.GONE);
		mSwipeContainer.setRefreshing(false);
	}

	/**
	 * Redraws the list, lets the activity check connectivity, and shows the empty-folder layout
	 * only for an empty folder; the offline layout is hidden in both cases.
	 */
	private void updateUi(boolean isCurrentFolderEmpty) {
		mFileBrowserTableadapter.notifyDataSetChanged();
		mMelterioActivity.checkAndNotifyConnectivity();
		if (isCurrentFolderEmpty) {
			mOfflineFolderLayout.setVisibility(GONE);
			mEmptyFolderLayout.setVisibility(View.VISIBLE);
			mEmptyFolderLayout.setClickable(true);
		} else {
			mOfflineFolderLayout.setVisibility(GONE);
			mEmptyFolderLayout.setVisibility(GONE);
		}
	}

	@Override
	public void showOpenInDialog(String itemHref) {
		// Each call builds new flows and handlers, so no open-in state is kept between calls.
		OpenInFlows openInFlows = new OpenInFlows(mMapper);
		OpenInFlowsUIHandler openInFlowsUIHandler = new OpenInFlowsUIHandler(mMelterioActivity, mMapper);
		OpenInDownloadHandler downloadHandler = new OpenInDownloadHandler(mMelterioActivity);
		openInFlows.openInFile(itemHref, openInFlowsUIHandler, downloadHandler);
	}

	@Override
	public FragmentManager getSupportFragmentManager() {
		return mMelterioActivity.getSupportFragmentManager();
	}

	private Intent getUploadIntent() {
		Intent intent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
		}
		return intent;
	}

	public void handleMultipleAction(int id) {
		switch (id) {
			case R.id.offlineMultiple:
				// The target offline state is the inverse of selectedAreOffline for the current
				// selection; menu ids not listed here do nothing.
				mMultipleItemsListener.manageOfflineFiles(mUIFlows.getSelectedItems(), !mUIFlows.selectedAreOffline());
				break;
			case R.id.copyMultiple:
				mMultipleItemsListener.copyMultipleItems(mUIFlows.getSelectedItems());
				break;
			case R.id.moveMultiple:
				mMultipleItemsListener.moveMultipleItems(mUIFlows.getSelectedItems());
				break;
			case R.id.deleteMultiple:
				mMultipleItemsListener.deleteMultipleItems(mUIFlows.getSelectedItems());
				break;
		}
	}

	/**
	 * Only refreshOfflineList acts, redrawing the list as non-empty; fileReady always returns
	 * false and every other method is empty.
	 */
	private AvailableOfflineContract.UserActionsListener getOfflineActionListener() {
		return new AvailableOfflineContract.UserActionsListener() {
			@Override
			public void loadOfflineFiles() {
			}

			@Override
			public void openItem(int position) {
			}

			@Override
			public void openItemInfo(int position) {
			}

			@Override
			public void refreshOfflineList() {
				updateUi(false);
			}

			@Override
			public void sortFilesList(int method, boolean ascending) {
			}

			@Override
			public void sortRequest() {
			}

			@Override
			public void unregisterOfflineListener() {
			}

			@Override
			public void registerOfflineListener() {

			}

			@Override
			public boolean fileReady(String fileHref) {
				return false;
			}
		};
	}
}
