/*
 * Builds ACTION_SEND text/plain intents for sharing a resource's public link. Every intent carries
 * a subject made from the user's first and last name, read from the UserParamsStorage held in the
 * Mapper. The type passed to getSendIntent then adds nothing, an HTML body or a plain-text body.
 * Subclasses decide in sendLink how the intent is launched.
 */
package com.melterio.sendTo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.cloudboxshare.R;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public abstract class SendToClientBase {


    private static final String CONTENT_TYPE = "text/plain";
    protected Mapper mMapper;
    protected Activity mActivity;
    protected String mPublicLink;
    protected String mResourceName;
    /**
     * Intent types for getSendIntent; its switch has no default, so any other value behaves like
     * EMPTY_INTENT and yields a subject-only intent.
     */
    public static final int EMPTY_INTENT = 0;
    public static final int HTML_INTENT = 1;
    public static final int PLAIN_TEXT_INTENT = 2;


    public SendToClientBase(Activity context, Mapper mapper, String publicLink, String resourceName) {
        mActivity = context;
        mMapper = mapper;
        mPublicLink = publicLink;
        mResourceName = resourceName;
    }

    public Intent getSendIntent(int intentType) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType(CONTENT_TYPE);
        String subject = formatSubject();
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        switch (intentType) {
            case EMPTY_INTENT:
                break;
            case HTML_INTENT:
                String body = formatHtmlBody(mMapper, mActivity, mPublicLink, mResourceName);
                // EXTRA_TEXT gets the HTML rendered to styled text for apps that read only plain
                // text, while EXTRA_HTML_TEXT keeps the raw markup.
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, body);
                break;
            case PLAIN_TEXT_INTENT:
                // Reuses the body variable declared under HTML_INTENT; switch cases share one
                // scope, so moving that declaration into a block would break this case.
                body = formatTextBody();
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                break;
        }
        return sendIntent;
    }

    public String formatSubject() {
        final UserParamsStorage params = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
        String userFullName = params.getUserFirstName() + " " + params.getUserLastName();
        String subject = String.format(mActivity.getString(R.string.publicLinkEmailSubject), userFullName);
        return subject;
    }

    public String formatTextBody() {
        String body = String.format(mActivity.getString(R.string.publicLinkBody), mPublicLink);
        return body;
    }

    public String formatHtmlBody(final Mapper mapper, final Context context, final String publicLink, final String resourceName) {
        final UserParamsStorage params = (UserParamsStorage) mapper.getValueForKey(UserParamsStorage.class);
        String userName = params.getUserFirstName();
        // Format arguments go in the order link, resource name, first name, so the string
        // resource's placeholders must follow that order.
        String body = String.format(context.getString(R.string.publicLinkEmailBody), publicLink, resourceName, userName);
        return body;
    }


    abstract void sendLink();
}
