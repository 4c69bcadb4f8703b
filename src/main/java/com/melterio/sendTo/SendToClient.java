/*
 * Starts sharing of a resource's public link: in an MDM-wrapped application the plain-text send
 * intent is launched directly, otherwise a subject-only send intent is placed in the system
 * activity picker, which is started for a result.
 */
package com.melterio.sendTo;

import android.app.Activity;
import android.content.Intent;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.core.application.BaseMelterioApplication;

public class SendToClient extends SendToClientBase {
    /**
     * The picker's result comes back under this code, so any handling of activity results must
     * match it.
     */
    private static final int PICK_ACTIVITY_REQUEST_CODE = 2;

    public SendToClient(Activity context, Mapper mapper, String publicLink, String resourceName) {
        super(context, mapper, publicLink, resourceName);
    }

    @Override
    public void sendLink() {
        if (BaseMelterioApplication.isMdmWrapped()) {
            Intent sendIntent = getSendIntent(PLAIN_TEXT_INTENT);
            mActivity.startActivity(sendIntent);
        }
        else {
            final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            final Intent sendIntent = getSendIntent(EMPTY_INTENT);
            pickIntent.putExtra(Intent.EXTRA_INTENT, sendIntent);
            pickIntent.putExtra(Intent.EXTRA_TITLE, mActivity.getString(R.string.publicLinkSendLink));
            mActivity.startActivityForResult(pickIntent, PICK_ACTIVITY_REQUEST_CODE);
        }
    }
}
