/*
 * Shows a screen that either creates a new public link for a file or folder, or shows and edits an
 * existing link; which one depends on whether the starting intent carries PUBLIC_LINK_DATA.
 * onCreate reads the extras, builds the expiration-date and access-mode controls, and passes user
 * actions to a PublicLinkUIFlow built with the mapper and this activity as its ViewHandler. For a
 * new link, the toolbar send action calls doCreatePublicLink. When creation finishes,
 * onCreatePublicLinkComplete stores the link and starts SendToClient, whose results come back
 * through onActivityResult. For an existing link, each change of access mode or expiration date is
 * written into the shared mPublicLinkData and sent at once through modifyPublicLink, while
 * deletion goes through a confirmation dialog.
 */
package com.melterio.publicLink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.basic.Constants;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.link.PublicLinkData;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.sendTo.SendToClient;
import com.melterio.sendTo.SendToClientBase;
import com.melterio.views.ConfirmDeleteLinkDialog;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.ExpirationDateSettings;
import com.melterio.views.IconizedMenu;
import com.melterio.views.ProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewLinkActivity extends MelterioActivity implements PublicLinkContract.ViewHandler
{
    /**
     * onActivityResult treats a result with this code as the chosen target app and sends the link
     * to that package; it differs from SEND_LINK_REQUEST_CODE so the two results can be told
     * apart.
     */
    public static final int PICK_ACTIVITY_REQUEST_CODE = 2;
    /**
     * getIntentForNewLink fills the RESOURCE_* keys and getIntentForEditLink fills
     * PUBLIC_LINK_DATA; the presence of PUBLIC_LINK_DATA alone decides edit mode in onCreate and
     * onCreateOptionsMenu.
     */
    public static final String RESOURCE_NAME = "RESOURCE_NAME";
    public static final String RESOURCE_HREF = "RESOURCE_HREF";
    public static final String RESOURCE_IS_FOLDER = "RESOURCE_IS_FOLDER";
    public static final String RESOURCE_PERMISSION = "RESOURCE_PERMISSION";
    public static final String RESOURCE_PREVIEW_PERMITTED = "RESOURCE_PREVIEW_PERMITTED";
    public static final String PUBLIC_LINK_DATA = "PUBLIC_LINK_DATA";

    /**
     * Owns the expiration switch and date views. onCreate creates it before
     * setDefaultExpirationDate or setAsEditActivity, because both write into it.
     */
    private ExpirationDateSettings      mExpiationDateSettings;
    /**
     * When the share app started with this code returns, onActivityResult finishes the activity
     * whatever the result code.
     */
    public  final static int            SEND_LINK_REQUEST_CODE = 1;
    /**
     * Starts as READONLY to match the initial text set in onCreate; setAccessMode compares a new
     * mode against it to decide whether an existing link needs a server update.
     */
    private FileAccessMode mAccessMode = FileAccessMode.READONLY;
    private TextView mAccessModeSwitchAnchor;
    private TextView mAccessModeText;
    private ImageView   mPermissionIcon;
    /**
     * These decide whether the read-write and preview-only entries appear in the access popup;
     * buildDropdownMenu sets them, and when both are false onCreate disables the selector.
     */
    private boolean     showEditor = true;
    private boolean     showPreview = true;
    /**
     * Intent is created with a link href or folder href, based on the type of the item.
     */
    public static Intent getIntentForNewLink(Context context, String resourceName, String href, boolean isFolder, boolean previewPermitted, ItemInfo.Permission permission)
    {
        Intent result = new Intent(context, NewLinkActivity.class);
        result.putExtra(RESOURCE_NAME, resourceName);
        result.putExtra(RESOURCE_HREF, href);
        result.putExtra(RESOURCE_IS_FOLDER, isFolder);
        // The permission travels as a Serializable extra and onCreate reads it back with
        // getSerializableExtra; the preview flag here is what onCreate uses instead of the link
        // data's flag.
        result.putExtra(RESOURCE_PERMISSION, permission);
        result.putExtra(RESOURCE_PREVIEW_PERMITTED, previewPermitted);
        return result;
    }


    /**
     * Carries only the link data and the folder flag, so in edit mode mName, mHref and
     * mItemPermission come out null and the preview permission is taken from
     * data.previewPermitted.
     */
    public static Intent getIntentForEditLink(Context context, PublicLinkData data)
    {
        Intent result = new Intent(context, NewLinkActivity.class);
        result.putExtra(PUBLIC_LINK_DATA, data);
        result.putExtra(RESOURCE_IS_FOLDER, data.isFolder);
        return result;
    }

    /**
     * Read from the new-link extras; mName, mHref and mItemPermission are used for creation and
     * for building the access menu.
     */
    private String                      mName;
    private String                      mHref;
    private ItemInfo.Permission         mItemPermission;
    private boolean                     mIsFolder;
    private boolean                     mPreviewSupported;
    private Mapper                      mMapper;
    private PublicLinkData              mPublicLinkData;

    /**
     * Holds the delayed progress-show runnables, so that hideCreatePublicLinkProgress can cancel
     * any show that has not run yet.
     */
    private Handler mProgressDelayHandler;

    /**
     * These hold the link created on this screen; onSaveInstanceState keeps them so
     * onActivityResult can still send the link after the activity is re-created.
     */
    private String mResourceName;
    private String mPublicLink;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On a first launch there is no saved state, so both fields stay null until a link is
        // created.
        if (savedInstanceState != null)
        {
            mPublicLink = savedInstanceState.getString("CREATED_PUBLIC_LINK");
            mResourceName = savedInstanceState.getString("CREATED_RESOURCE_NAME");
        }
        setContentView(R.layout.new_link_activity);
        Intent intent = getIntent();

        mProgressDelayHandler = new Handler();

        mName = intent.getStringExtra(RESOURCE_NAME);
        mHref = intent.getStringExtra(RESOURCE_HREF);
        mItemPermission = (ItemInfo.Permission)intent.getSerializableExtra(RESOURCE_PERMISSION);
        mIsFolder = intent.getBooleanExtra(RESOURCE_IS_FOLDER, false);

        // The mapper must be set before PublicLinkUIFlow is built and before getMaxExpirationDate
        // or setDefaultExpirationDate run, since they read UserParamsStorage from it.
        mMapper = getMapper();

        // set UI ref
        mPublicLinkActionListener = new PublicLinkUIFlow(mMapper, this);

        //initialized UI
        LinearLayout expirationDateLayout = (LinearLayout) findViewById(R.id.linkExpirationDateLayout);
        TextView  expirationDateTitle = (TextView) expirationDateLayout.findViewById(R.id.linkExpirationDateTitle);
        TextView  expirationDate =      (TextView) expirationDateLayout.findViewById(R.id.linkExpirationDate);

        TextView itemName =             (TextView) findViewById(R.id.itemName);
        itemName.setText(mName);
        Switch expireSwitch =           (Switch) findViewById(R.id.linkExpireLinkSwitch);

        mAccessModeSwitchAnchor =       (TextView) findViewById(R.id.access_mode_switch_anchor);
        mAccessModeText =               (TextView) findViewById(R.id.accessModeTextView);
        // Matches the READONLY default of mAccessMode; for new links setAccessMode is not called
        // here, so this text stays until the user picks a mode.
        mAccessModeText.setText(getString(R.string.accessModeReadOnly));
        mPermissionIcon =               (ImageView) findViewById(R.id.access_mode_icon);

        // expiration
        expirationDateLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker is bounded by the maximum lifetime; a null bound means the user may
                // pick any later date.
                Date maximumLifetime = getMaxExpirationDate();
                mExpiationDateSettings.showDatePicker(NewLinkActivity.this, maximumLifetime, true);
            }
        });

        // open access mode menu
        LinearLayout accessSelector =       (LinearLayout) findViewById(R.id.publicLinkAccessModeSelector);
        accessSelector.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAccessSelectorMenu();
            }
        });

        // The server version is read here and used further down to decide whether preview-only
        // links are offered.
        UserParamsStorage userParamsStorage = (UserParamsStorage)getMapper().getValueForKey(UserParamsStorage.class);
        String serverVersion = userParamsStorage.getServerVersion();

        // The change listener is passed in here; for new links it returns without doing anything,
        // because mPublicLinkData is null.
        mExpiationDateSettings = new ExpirationDateSettings(expirationDateLayout, expirationDateTitle, expirationDate, expireSwitch,getExpirationChangedListener());

        // Toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.newPublicLinksToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCalendar = Calendar.getInstance();

        // Creates the progress dialog before any delayed show can reference it.
        initGenerateLinkProgress();


        boolean isEditingLink = getIntent().hasExtra(PUBLIC_LINK_DATA);
        if (isEditingLink)
        {
            mPublicLinkData = (PublicLinkData)getIntent().getSerializableExtra(PUBLIC_LINK_DATA);
            setAsEditActivity();
        }
        else
        {
            setDefaultExpirationDate();
        }


        boolean previewPermitted = false;
        // New-link intents carry the preview extra, and edit intents carry PUBLIC_LINK_DATA
        // instead, so both branches have a source.
        if(getIntent().hasExtra(RESOURCE_PREVIEW_PERMITTED))
            previewPermitted = getIntent().getBooleanExtra(RESOURCE_PREVIEW_PERMITTED, false);
        else
            previewPermitted= mPublicLinkData.previewPermitted;

        // Versions are compared part by part as numbers, and a version equal to "5.5.0" does not
        // qualify. Also needs preview to be permitted, or the
        // item to be a folder.
        mPreviewSupported = (StringUtils.compareVersions(serverVersion, "5.5.0") > 0 && (previewPermitted || mIsFolder));

        // Must run after mPreviewSupported is computed, because it copies that value into
        // showPreview.
        buildDropdownMenu();

        //The user has not the permission to edit permissions, grey out image
        if (!showPreview && !showEditor)
        {
            // With neither extra option offered only read-only remains, so the selector is
            // disabled and its icon and arrow are greyed.
            accessSelector.setEnabled(false);
            mPermissionIcon.setEnabled(false);
            mPermissionIcon.setImageResource(R.drawable.read_only);
            FileBrowserIconsPresenter.setIconToGreyScale(mPermissionIcon);

            ImageView arrow = (ImageView) findViewById(R.id.dropdownArrow);
            FileBrowserIconsPresenter.setIconToGreyScale(arrow);
        }

        TextView information = (TextView) findViewById(R.id.publicLinkInformation);

        // The template receives the item type word ("folder" or "file" string) as both of its
        // format arguments.
        String template = getString(R.string.publicLinkWarning);
        String itemType = mIsFolder? getString(R.string.folder) : getString(R.string.file);
        String textBody = String.format(template, itemType, itemType);

        information.setText(textBody);

        // When the server sets a maximum lifetime the link has to expire, so the switch is forced
        // on and locked.
        if (getMaxExpirationDate() != null)
        {
            expireSwitch.setChecked(true);
            expireSwitch.setEnabled(false);
        }

}


    /**
     * Parses the stored expiration as yyyy-MM-dd text; if parsing fails, the ParseException is
     * swallowed and expDate stays null.
     */
    private void setAsEditActivity()
    {
        String dtStart = mPublicLinkData.expiration;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date expDate = null;
        try
        {
            expDate = format.parse(dtStart);
        }
        catch (ParseException e)
        {

        }

        // Passes a lifetime of 0 together with the parsed date, which may be null when the text
        // did not parse.
        mExpiationDateSettings.setExpirationDate(0, expDate);
        // Applies the stored mode to the access icon and text.
        setAccessMode(mPublicLinkData.accessMode);

        TextView actionTitle =  (TextView)findViewById(R.id.publicLinkAction);
        actionTitle.setText(getString(R.string.publicLinkSettings));

        TextView itemName =  (TextView)findViewById(R.id.itemName);
        // The name is derived from the link's href, because edit intents carry no RESOURCE_NAME.
        itemName.setText(StringUtils.hrefToFileName(mPublicLinkData.href));

        TextView information =  (TextView)findViewById(R.id.publicLinkInformation);
        information.setVisibility(View.GONE);

        // In edit mode a back arrow replaces the close icon.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_copy);

        LinearLayout editButtons = (LinearLayout)findViewById(R.id.editButtons);
        editButtons.setVisibility(View.VISIBLE);

        Button reShareButton = (Button)findViewById(R.id.reshareLinkButton);
        final NewLinkActivity activity = this;
        reShareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Re-sharing uses the stored link and resource name of the existing link, not
                // mPublicLink.
                SendToClient sendToClient = new SendToClient((Activity)activity, mMapper, mPublicLinkData.link, mPublicLinkData.resourceName);
                sendToClient.sendLink();
            }
        });

        Button deleteButton = (Button)findViewById(R.id.deleteLinkButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showDeleteLinkDialog();
            }
        });

    }


    /**
     * The dialog gets the same flow object as its delete listener, so deletion goes through the
     * same PublicLinkActionListener as creation and modification.
     */
    private void showDeleteLinkDialog()
    {
        // Show the dialog
        ConfirmDeleteLinkDialog dialog = new ConfirmDeleteLinkDialog();
        Bundle dialogArguments = new Bundle();
        dialogArguments.putSerializable("link_data", mPublicLinkData);
        dialogArguments.putInt("layoutId", R.layout.alert_dialog_with_header);
        dialogArguments.putBoolean("cacnelOnRightButton", true);
        dialogArguments.putString("alertTitle", getString(R.string.confirmDeleteLinkTitle));
        dialogArguments.putString("rightButtonText", getString(R.string.alertDialogCancel));
        dialogArguments.putString("leftButtonText", getString(R.string.confirmDeleteButton));
        dialog.setArguments(dialogArguments);
        dialog.setDeleteActionListener(mPublicLinkActionListener);
        dialog.show(getFragmentManager(), ConfirmDeleteLinkDialog.class.getName());
    }


    /**
     * The popup is anchored to mAccessModeSwitchAnchor and each item maps to setAccessMode;
     * unknown item ids return false so they are not treated as handled.
     */
    private void showAccessSelectorMenu()
    {
        IconizedMenu popupAccessModeMenu = new IconizedMenu(this, mAccessModeSwitchAnchor);
        MenuInflater inflater = popupAccessModeMenu.getMenuInflater();
        popupAccessModeMenu.setOnMenuItemClickListener(
                new IconizedMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        boolean handled = true;

                        switch (item.getItemId())
                        {
                            case R.id.access_mode_read_write:
                                setAccessMode(FileAccessMode.READWRITE);
                                break;

                            case R.id.access_mode_read_only:
                                setAccessMode(FileAccessMode.READONLY);
                                break;

                            case R.id.access_mode_preview_only:
                                setAccessMode(FileAccessMode.PREVIEWONLY);
                                break;

                            default:
                                handled = false;
                                break;
                        }

                        return handled;
                    }
                }
        );
        // Inflation must come before the findItem calls below, which look up the inflated items;
        // the read-only entry is never hidden.
        inflater.inflate(R.menu.public_link_permissions_menu, popupAccessModeMenu.getMenu());

        MenuItem editorMenuItem = popupAccessModeMenu.getMenu().findItem(R.id.access_mode_read_write);
        editorMenuItem.setVisible(showEditor);

        MenuItem previewMenuItem = popupAccessModeMenu.getMenu().findItem(R.id.access_mode_preview_only);
        previewMenuItem.setVisible(showPreview);

        popupAccessModeMenu.show();
    }


    /**
     * Read-write is offered only for folders whose permission is not ReadOnly. For example, a file
     * gives false and a ReadOnly folder gives false, but a folder opened in edit mode (null
     * permission) keeps it true. Preview is offered exactly when mPreviewSupported is true.
     */
    private void buildDropdownMenu()
    {
        if (!mIsFolder || mItemPermission == ItemInfo.Permission.ReadOnly)
        {
            showEditor = false;
        }
        showPreview = mPreviewSupported;
    }

    /**
     * For an existing link, a changed mode is written into mPublicLinkData and sent to the server
     * before the UI updates. For a new link, only the field and UI change and the mode is used at
     * creation. Picking the current mode again sends nothing.
     */
    private void setAccessMode(FileAccessMode accessMode)
    {
        if (accessMode != mAccessMode && mPublicLinkData != null)
        {
            //existing link, user selected new access mode. We should update the server.
            mPublicLinkData.accessMode = accessMode;
            mPublicLinkActionListener.modifyPublicLink(mPublicLinkData);
        }

        mAccessMode = accessMode;
        switch (accessMode)
        {
            case PREVIEWONLY:
                mPermissionIcon.setImageResource(R.drawable.preview_only);
                mAccessModeText.setText(getString(R.string.permissionPreviewOnly));
                break;
            case READONLY:
                mPermissionIcon.setImageResource(R.drawable.read_only);
                mAccessModeText.setText(getString(R.string.permissionReadOnly));
                break;

            case READWRITE:
                mPermissionIcon.setImageResource(R.drawable.editor);
                mAccessModeText.setText(getString(R.string.permissionReadWrite));
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Saves the created link and its name so they survive re-creation, for instance while a share
     * app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("CREATED_PUBLIC_LINK", mPublicLink);
        outState.putString("CREATED_RESOURCE_NAME", mResourceName);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Cancels any pending delayed show and dismisses a visible progress dialog, for instance
        // when returning from a share app.
        hideCreatePublicLinkProgress();

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_link_menu, menu);
        // In edit mode the send action is hidden, because the link already exists.
        if (getIntent().hasExtra(PUBLIC_LINK_DATA))
        {
            MenuItem item = menu.findItem(R.id.action_send);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_send:
                onCreatePublicLink();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreatePublicLink()
    {
        // Sends the current name, href, selected access mode and the expiration date held by the
        // expiration settings.
        mPublicLinkActionListener.doCreatePublicLink(mName, mHref, mAccessMode, mExpiationDateSettings.getExpirationDate());
    }


    /**
     * The dialog appears only after Constants.START_SHOW_PROGRESS_DELAY. If hide runs first, the
     * runnable is removed and never shows. The title depends on create: true gives the generating
     * text, false gives the saving text.
     */
    @Override
    public void showCreatePublicLinkProgress(final boolean create)
    {
        mProgressDelayHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle args = new Bundle();
                args.putString("PROGRESS_DIALOG_TITLE", create ? getString(R.string.generatingLink) : getString(R.string.saving_progress));
                mGenerateLinkProgress.setArguments(args);
                mGenerateLinkProgress.show(getFragmentManager(), NewLinkActivity.class.getName());
            }
        }, Constants.START_SHOW_PROGRESS_DELAY);

    }

    @Override
    public void hideCreatePublicLinkProgress()
    {
        // Pending shows are removed first so none can appear after hiding; dismiss runs only when
        // the dialog is actually showing.
        mProgressDelayHandler.removeCallbacksAndMessages(null);
        if (mGenerateLinkProgress != null && mGenerateLinkProgress.getDialog() != null && mGenerateLinkProgress.isVisible())
        {
            mGenerateLinkProgress.dismiss();
        }
    }

    @Override
    public void onCreatePublicLinkComplete(String resourceName, String publicLink)
    {
        // Hides the progress dialog before the share flow starts.
        hideCreatePublicLinkProgress();

        // Stored so onActivityResult and onSaveInstanceState can use the created link.
        mResourceName = resourceName;
        mPublicLink = publicLink;

        SendToClient sendToClient = new SendToClient(this, mMapper, publicLink, resourceName);
        sendToClient.sendLink();
    }


    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses the link created here if there is one, otherwise the link of the edited item.
        String link = mPublicLink;
        if (link == null) {
            link = mPublicLinkData.link;
        }

        SendToClientBase sendToClient = new SendToClient(this, mMapper, link, mResourceName);

        switch(requestCode)
        {
            // After the share app returns, the screen closes.
            case NewLinkActivity.SEND_LINK_REQUEST_CODE :

                finish();

                break;

            case NewLinkActivity.PICK_ACTIVITY_REQUEST_CODE :

                // A null result means no target app was chosen, so nothing is sent.
                if (data == null)
                {
                    return;
                }

                boolean isCustomEmail = false;

                // The chosen package decides the format: packages listed in R.array.email_clients
                // get the HTML intent and all others get plain text.
                String sendActivityPackageName = data.getComponent().getPackageName();

                String[] emailClientsArray = getResources().getStringArray(R.array.email_clients);

                if(Arrays.asList(emailClientsArray).contains(sendActivityPackageName))
                {
                    isCustomEmail = true;
                }

                Intent sendIntent;
                if(isCustomEmail)
                {
                    sendIntent = sendToClient.getSendIntent(SendToClientBase.HTML_INTENT);
                }
                else
                {
                    sendIntent = sendToClient.getSendIntent(SendToClientBase.PLAIN_TEXT_INTENT);
                }

                // Aims the intent at the chosen package and starts it with SEND_LINK_REQUEST_CODE,
                // so its return closes this activity.
                sendIntent.setPackage(sendActivityPackageName);
                startActivityForResult(sendIntent, NewLinkActivity.SEND_LINK_REQUEST_CODE);

                break;
        }
    }

    @Override
    public void onCreatePublicLinkError(PublicLinkContract.ErrorType errorType, String data)
    {
        // RESOURCE_NOT_FOUND hides progress and shows an alert; PERMISSION_DENIED shows the passed
        // message text as a toast.
        if (errorType == PublicLinkContract.ErrorType.RESOURCE_NOT_FOUND)
        {
            MelterioAlertDialog error = MelterioAlertDialog.newInstance(getString(R.string.publicLinkNotFoundErrorTitle), getString(R.string.publicLinkNotFoundErrorMessage), getString(R.string.alertDialogOK), null);
            hideCreatePublicLinkProgress();
            error.show(getFragmentManager(), NewLinkActivity.class.getName());
        }
        else if (errorType == PublicLinkContract.ErrorType.PERMISSION_DENIED)
        {
            showToastMessage(data);
        }
    }

    @Override
    public void onDeleteLinkCompleted()
    {
        // Shows the deletion toast, then closes the screen.
        CustomToast toast = new CustomToast(this, getString(R.string.linkDeletedMsg), Toast.LENGTH_LONG);
        showToastMessage(toast);
        finish();
    }

    /**
     * Used only for new links: the user's default lifetime is passed with a null date.
     */
    private void setDefaultExpirationDate()
    {
        UserParamsStorage params = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
        int defaultLifetime = params.getInviteLifetime();
        mExpiationDateSettings.setExpirationDate(defaultLifetime, null);
    }

    //returns null if there is no max lifetime. In that case, the date can be as far as to the user wants.
    private Date getMaxExpirationDate()
    {
        UserParamsStorage params = (UserParamsStorage)mMapper.getValueForKey(UserParamsStorage.class);
        int maximumLifetime = params.getInvitationMaxValidityDuration();
        Date maxExpirationDate = null;
        if (maximumLifetime > 0)
        {
            // The bound is today plus the maximum number of days; for example 30 gives a date 30
            // days from now, while 0 or a negative value leaves null.
            Calendar c = Calendar.getInstance();

            c.add(Calendar.DATE, maximumLifetime);
            maxExpirationDate =  c.getTime();
        }

        return maxExpirationDate;
    }


    /**
     * Sets the default title once; showCreatePublicLinkProgress replaces the arguments on each
     * show.
     */
    private void initGenerateLinkProgress()
    {
        mGenerateLinkProgress = new ProgressDialog();
        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE", getString(R.string.generatingLink));
        mGenerateLinkProgress.setArguments(args);
    }

    private ProgressDialog mGenerateLinkProgress;
    /**
     * Performs create, modify and delete; the delete dialog shares it as well.
     */
    private PublicLinkContract.PublicLinkActionListener mPublicLinkActionListener;


    private Calendar mCalendar;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels any delayed show, so the progress dialog is not shown after the activity is
        // destroyed.
        hideCreatePublicLinkProgress();
    }

    /**
     * Acts only for existing links. A null date means no expiration: if the stored value is
     * already null or empty nothing is sent, otherwise it is cleared to "". A non-null date is
     * formatted as yyyy-MM-dd. Every actual change is then sent through modifyPublicLink.
     */
    public ExpirationDateSettings.ExpirationDateChangeListenr getExpirationChangedListener()
    {
        return new ExpirationDateSettings.ExpirationDateChangeListenr()
        {
            @Override
            public void onExpirationDateChange(Date newDate)
            {
                if (mPublicLinkData == null) //not updating existing link, nothing to do
                {
                    return;
                }

                if (newDate == null)
                {
                    if (mPublicLinkData.expiration == null || mPublicLinkData.expiration.length() <= 0)
                    {
                        return; // nothing has changed
                    }

                    mPublicLinkData.expiration = ""; //unlimited dates, clear old date

                }
                else
                {
                    SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String strDt = simpleDate.format(newDate);
                    mPublicLinkData.expiration = strDt;
                }

                mPublicLinkActionListener.modifyPublicLink(mPublicLinkData);
            }
        };
    }
}
