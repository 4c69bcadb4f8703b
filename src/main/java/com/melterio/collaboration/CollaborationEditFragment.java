/*
 * Shows one share's invitee and lets the user change its email protection, access mode and
 * expiration date, writing each change straight into the Share taken from the fragment arguments.
 * setParams must fill the arguments before the fragment starts, and onCreateView must inflate the
 * layout before onStart, which reads those arguments, binds the views, wires every click to
 * onClick and fills in the current values. The hosting activity has to be a MelterioActivity whose
 * mapper holds a UserParamsStorage, and it must also implement ActionsHandler. Edits, removal and
 * resend requests are reported to that activity through ActionsHandler casts.
 */
package com.melterio.collaboration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.UseCases.collaboration.models.Collaborator;
import com.melterio.UseCases.collaboration.models.CollaboratorType;
import com.melterio.UseCases.collaboration.models.FileAccessMode;
import com.melterio.UseCases.collaboration.models.ProtectionLevel;
import com.melterio.UseCases.collaboration.models.Share;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.StringUtils;
import com.melterio.collaboration.ViewHolders.CollaboratorPresenter;
import com.melterio.core.MelterioActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.views.ExpirationDateSettings;
import com.melterio.views.IconizedMenu;

import java.util.Calendar;
import java.util.Date;

public class CollaborationEditFragment extends Fragment implements View.OnClickListener, ExpirationDateSettings.ExpirationDateChangeListenr {

    /**
     * Callbacks the hosting activity must implement, because the fragment casts getActivity() to
     * this type to report removal, resend and edit events.
     */
    public interface ActionsHandler {
        void onRemoveCollaborator(Collaborator collaborator);
        void onConfirmRemoveCollaborator(Collaborator collaborator);
        void onResendCollaborator(Share share);
        void setItemWasChanged();
    }

    private View mFragmentView;
    private Collaborator mCollaborator, mOwner;
    private ItemInfo.ActionsAllowed mAllowActions;
    private ImageView mBackImg, mAccessModeImg;
    private Button mRemoveCollaborator, mResendCollaborator;
    private TextView mAvatar, mInviteeName, mShareAddedBy, mInviteeEmail, mAccessModeText, mAccessModeSwitchAnchor;
    private ImageView mInviteeTypeImg;
    private LinearLayout mAccessModeSwitch, mCollaborationProtectionLayout;
    private Switch mEmailProtectionSwitch, mExpireSwitch;
    private TextView mExpirationDateTextView;
    private ExpirationDateSettings mExpirationDateSettings;
    private Share mShare;
    /**
     * Bundle keys that setParams writes and onStart reads back, so the two methods must use the
     * same constants.
     */
    private static String OWNER_PARAMS = "OWNER_PARAMS";
    private static String SHARE_PARAMS = "SHARE_PARAMS";
    private static String ACTIONS_ALLOWED_PARAMS = "ACTIONS_ALLOWED_PARAMS";
    private static String NEWLY_ADDED_PARAMS = "NEWLY_ADDED_PARAMS";
    /**
     * When true, the invitee was only just added, so the resend button stays hidden for user
     * types.
     */
    private boolean mNewlyAdded;
    /**
     * Server version read in onStart; popupAccessModeMenu compares it against "5.5.0" to decide
     * whether preview-only access is offered.
     */
    private String mServerVersion;

    public CollaborationEditFragment() {
    }

    /**
     * Stores the share, owner, allowed actions and newly-added flag as fragment arguments and also
     * returns the same Bundle; collaborationControl is not stored.
     */
    public Bundle setParams(Share share, Collaborator owner, ItemInfo.ActionsAllowed allowedActions, CollaborationContract.UserActionListener collaborationControl, boolean newlyAdded) {
        Bundle args = new Bundle();
        args.putSerializable(OWNER_PARAMS, owner);
        args.putSerializable(SHARE_PARAMS, share);
        args.putSerializable(ACTIONS_ALLOWED_PARAMS, allowedActions);
        args.putBoolean(NEWLY_ADDED_PARAMS, newlyAdded);
        setArguments(args);
        return args;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The hosting activity must be a MelterioActivity whose mapper holds a UserParamsStorage,
        // otherwise this cast or lookup fails.
        UserParamsStorage userParamsStorage = (UserParamsStorage) (((MelterioActivity)getActivity()).getMapper()).getValueForKey(UserParamsStorage.class);
        mServerVersion = userParamsStorage.getServerVersion();
        // Arguments are read again each time onStart runs, so the fields always reflect what
        // setParams stored.
        mNewlyAdded = getArguments().getBoolean(NEWLY_ADDED_PARAMS);
        mAllowActions = (ItemInfo.ActionsAllowed)getArguments().getSerializable(ACTIONS_ALLOWED_PARAMS);
        mShare = (Share) getArguments().getSerializable(SHARE_PARAMS);
        mOwner =  (Collaborator) this.getArguments().getSerializable(OWNER_PARAMS);
        // The collaborator being edited is always the share's invitee, not a separately passed
        // object.
        mCollaborator = mShare.getInvitee();
        mAvatar = (TextView)mFragmentView.findViewById(R.id.inviteeAvatar);
        mInviteeName = (TextView)mFragmentView.findViewById(R.id.inviteeName);
        mShareAddedBy = (TextView)mFragmentView.findViewById(R.id.editInviteeAddedBy);
        mInviteeTypeImg = (ImageView)mFragmentView.findViewById(R.id.inviteeTypeImg);
        mInviteeEmail = (TextView)mFragmentView.findViewById(R.id.inviteeEmail);
        mBackImg = (ImageView) mFragmentView.findViewById(R.id.editCollaborationBackButton);
        mAccessModeSwitch = (LinearLayout) mFragmentView.findViewById(R.id.access_mode_switch);
        mAccessModeSwitchAnchor = (TextView)mFragmentView.findViewById(R.id.access_mode_switch_anchor);
        mAccessModeImg = (ImageView) mFragmentView.findViewById(R.id.edit_access_mode_icon);
        mAccessModeText = (TextView)mFragmentView.findViewById(R.id.edit_access_mode_txt);
        mCollaborationProtectionLayout = (LinearLayout) mFragmentView.findViewById(R.id.collaboration_protection);
        mEmailProtectionSwitch = (Switch) mFragmentView.findViewById(R.id.verify_by_email_switch);

        LinearLayout expirationDateLayout = (LinearLayout) mFragmentView.findViewById(R.id.linkExpirationDateLayout);
        TextView expirationDateTitle = (TextView) expirationDateLayout.findViewById(R.id.linkExpirationDateTitle);
        mExpirationDateTextView = (TextView) expirationDateLayout.findViewById(R.id.linkExpirationDate);
        mExpireSwitch = (Switch)(mFragmentView.findViewById(R.id.linkExpireLinkSwitch));

        // ExpirationDateSettings drives the date row, title, date text and switch, and calls back
        // onExpirationDateChange with the chosen date.
        mExpirationDateSettings = new ExpirationDateSettings(expirationDateLayout,
                expirationDateTitle, mExpirationDateTextView, mExpireSwitch, this);

        mRemoveCollaborator = (Button) mFragmentView.findViewById(R.id.remove_collaborator);
        mResendCollaborator = (Button) mFragmentView.findViewById(R.id.resend_invitation);

        mExpireSwitch.setOnClickListener(this);
        mRemoveCollaborator.setOnClickListener(this);
        mResendCollaborator.setOnClickListener(this);
        expirationDateLayout.setOnClickListener(this);
        mEmailProtectionSwitch.setOnClickListener(this);
        mAccessModeSwitch.setOnClickListener(this);
        mBackImg.setOnClickListener(this);

        CollaboratorPresenter.setAvatar(mCollaborator, mInviteeTypeImg, mAvatar, mInviteeName);

        CollaboratorPresenter.setEmail(mCollaborator, mInviteeEmail);
        CollaboratorPresenter.setAddedBy(getActivity(), mShareAddedBy, mOwner, mShare);
        // These setters run after the views are bound because each writes to views that were
        // looked up above; setProtectionLevel and setAccessMode also write the current values back
        // into mShare.
        setProtectionLevel(mShare.getProtectionLevel());
        setAccessMode(mShare.getAccessMode());
        setDefaultExpirationDate();
        setResendVisibility();
        setRemoveCollaborator();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater  inflater, @Nullable ViewGroup  container, @Nullable Bundle savedInstanceState)  {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated root is kept in mFragmentView because onStart looks up every child view
        // from it.
        mFragmentView = inflater.inflate(R.layout.collaboration_edit_activity, container, false);
        return mFragmentView;
    }

    /**
     * The protection switch is shown only for external invitees whose settings allow more than
     * email protection; it is checked for EMAIL and the level is stored in the share. In all other
     * cases the whole protection section is hidden and the share's level is left unchanged.
     */
    void setProtectionLevel(ProtectionLevel protectionLevel)
    {
        if ((mCollaborator.getType() == CollaboratorType.EXTERNAL) && !mandatoryEmailProtection()) {
            mEmailProtectionSwitch.setChecked(protectionLevel == ProtectionLevel.EMAIL);
            mShare.setProtectionLevel(protectionLevel);
        }
        else {
            mCollaborationProtectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the allowed protection levels list has exactly one entry and that entry is
     * Email; an empty list or two entries both give false.
     */
    private boolean mandatoryEmailProtection() {
        return mAllowActions.invitePermissions.invitationSettings.protectionLevels.length == 1 &&
                mAllowActions.invitePermissions.invitationSettings.protectionLevels[0].equals(ItemInfo.DefaultProtectionLevels.Email);
    }

    /**
     * A positive maximum validity duration hides the expire switch, and the limit and the share's
     * current expiration are both handed to ExpirationDateSettings to show the date.
     */
    private void setDefaultExpirationDate() {
        int maxLifetime = mAllowActions.invitePermissions.invitationSettings.shareMaxValidityDuration;
        if (maxLifetime > 0)
            mExpireSwitch.setVisibility(View.GONE);

        Date expDate = mShare.getExpiration();
        mExpirationDateSettings.setExpirationDate(maxLifetime, expDate);
    }

    @Override
    public void onExpirationDateChange(Date newDate) {
        mShare.setExpiration(newDate);
    }

    /**
     * Group invitees never get a resend button; users get one unless they were just added. Any
     * other type leaves the layout's visibility unchanged.
     */
    private void setResendVisibility() {
        switch (mShare.getInvitee().getType()) {
            case ADGROUP:
            case LOCALGROUP:
                mResendCollaborator.setVisibility(View.GONE);
                break;
            case ADUSER:
            case EXTERNAL:
            case LOCALUSER:
                mResendCollaborator.setVisibility(mNewlyAdded ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Groups and internal users get their own remove-button text; external invitees keep the text
     * from the layout.
     */
    private void setRemoveCollaborator() {
        switch (mShare.getInvitee().getType()) {
            case ADGROUP:
            case LOCALGROUP:
                mRemoveCollaborator.setText(getString(R.string.remove_collaborator_group));
                break;
            case ADUSER:
            case LOCALUSER:
                mRemoveCollaborator.setText(getString(R.string.remove_collaborator));
                break;
            case EXTERNAL:
                break;
        }
    }

    /**
     * Sets the label, the icon and the share's access mode together, so the screen and the share
     * stay in step; both onStart and the popup menu go through here.
     */
    private void setAccessMode(FileAccessMode accessMode) {
        mAccessModeText.setText(CollaboratorPresenter.formatAccessMode(getActivity(), accessMode));
        switch (accessMode) {
            case READWRITE:
                mAccessModeImg.setImageResource(R.drawable.editor);
                mShare.setAccessMode(FileAccessMode.READWRITE);
                break;
            case READONLY:
                mAccessModeImg.setImageResource(R.drawable.read_only);
                mShare.setAccessMode(FileAccessMode.READONLY);
                break;
            case PREVIEWONLY:
                mAccessModeImg.setImageResource(R.drawable.preview_only);
                mShare.setAccessMode(FileAccessMode.PREVIEWONLY);
                break;
            case NONE:
                mAccessModeImg.setImageResource(R.drawable.no_access);
                mShare.setAccessMode(FileAccessMode.NONE);
                break;
        }
    }

    /**
     * Converts the maximum validity in days into a date counted from now: a limit of 30 gives
     * today plus 30 days, while 0 or a negative limit gives null.
     */
    private Date getMaxExpirationDate() {
        int maximumLifetime = mAllowActions.invitePermissions.invitationSettings.shareMaxValidityDuration;
        Date maxExpirationDate = null;

        if ( maximumLifetime > 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, maximumLifetime);
            maxExpirationDate = c.getTime();
        }
        return maxExpirationDate;
    }

    /**
     * The click has already toggled the switch, so the picker opens only when it was just turned
     * on; turning it off opens nothing.
     */
    private void expirationDateSwitchClicked() {
        if (mExpireSwitch.isChecked()) {
            mExpirationDateSettings.showDatePicker(getActivity(), getMaxExpirationDate(),false);
        }
    }

    private void expirationDateClicked() {
        mExpirationDateSettings.showDatePicker(getActivity(),  getMaxExpirationDate(), true);
    }

    /**
     * Asks the activity to remove this invitee by calling onRemoveCollaborator, not
     * onConfirmRemoveCollaborator.
     */
    private void removeCollaboratorClicked() {
        ((ActionsHandler)getActivity()).onRemoveCollaborator(mCollaborator);
    }

    private void resendCollaboratorClicked() {
        ((ActionsHandler)getActivity()).onResendCollaborator(mShare);
    }

    /**
     * Builds the access-mode popup anchored to mAccessModeSwitchAnchor; each menu choice goes
     * through setAccessMode, and unknown item ids report as not handled.
     */
    private void popupAccessModeMenu() {
        final IconizedMenu popupAccessModeMenu = new IconizedMenu(getActivity(), mAccessModeSwitchAnchor);
        MenuInflater inflater = popupAccessModeMenu.getMenuInflater();
        popupAccessModeMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.access_mode_read_write:
                        setAccessMode(FileAccessMode.READWRITE);
                        break;
                    case R.id.access_mode_read_only:
                        setAccessMode(FileAccessMode.READONLY);
                        break;
                    case R.id.access_mode_preview_only:
                        setAccessMode(FileAccessMode.PREVIEWONLY);
                        break;
                    case R.id.access_mode_no_access:
                        setAccessMode(FileAccessMode.NONE);
                        break;
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });
        // The menu must be inflated before its items can be looked up and hidden below.
        inflater.inflate(R.menu.collaborator_permission_menu, popupAccessModeMenu.getMenu());

        // When the user's own allowed access is ReadOnly, the editor option is hidden so they
        // cannot grant more than they hold.
        if (mAllowActions.invitePermissions.allowedAccess == ItemInfo.Permission.ReadOnly) {
            MenuItem editorMenuItem = popupAccessModeMenu.getMenu().findItem(R.id.access_mode_read_write);
            editorMenuItem.setVisible(false);
        }

        // Preview-only access needs server version 5.5.0 or later
        MenuItem previewMenuItem = popupAccessModeMenu.getMenu().findItem(R.id.access_mode_preview_only);
        // Version parts are compared as numbers, so "10.0.0" counts as later than
        // "5.5.0". Directories always allow preview. Files allow it only when the item's preview
        // is enabled.
        boolean previewAvailable = (StringUtils.compareVersions(mServerVersion, "5.5.0") >= 0) &&
                ((mAllowActions.previewStatus.preview && !mShare.isDirectory()) || mShare.isDirectory());

        if (previewAvailable)
            previewMenuItem.setVisible(true);
        else
            previewMenuItem.setVisible(false);

        popupAccessModeMenu.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resend_invitation:
                resendCollaboratorClicked();
                break;
            case R.id.remove_collaborator:
                removeCollaboratorClicked();
                break;
            case R.id.editCollaborationBackButton:
                getActivity().onBackPressed();
                break;
            case R.id.verify_by_email_switch:
                Switch emailSwitch = (Switch)v;
                // The switch state has already flipped, so checked means EMAIL and unchecked means
                // PUBLICLINK.
                setProtectionLevel(emailSwitch.isChecked() ? ProtectionLevel.EMAIL:ProtectionLevel.PUBLICLINK);
                setItemWasChanged(true);
                break;
            case R.id.access_mode_switch:
                popupAccessModeMenu();
                setItemWasChanged(true);
                break;
            case R.id.linkExpireLinkSwitch:
                expirationDateSwitchClicked();
                setItemWasChanged(true);
                break;
            case R.id.linkExpirationDateLayout:
                expirationDateClicked();
                setItemWasChanged(true);
                break;

        }
    }

    /**
     * Forwards to the activity's setItemWasChanged; the boolean passed in is not read.
     */
    private void setItemWasChanged(boolean wasChanged) {
        ((ActionsHandler)getActivity()).setItemWasChanged();
    }
}
