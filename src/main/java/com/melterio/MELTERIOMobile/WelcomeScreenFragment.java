/*
 * Shows the signed-in user's name and avatar for a fixed time, then opens the file browser and
 * closes the login activity. onCreate asks the login flow for session parameters, and onCreateView
 * builds the screen from its arguments. The avatar is a cropped picture when raw image bytes are
 * supplied and initials otherwise. A Handler posts the file browser launch after the delay, and
 * onDestroyView cancels it if the view goes away first.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melterio.basic.StringUtils;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.views.BitmapUtils;

/**
 * Welcome screen that shows up after login is successful
 */
public class WelcomeScreenFragment extends Fragment {

    /**
     * Argument keys for the name parts and the avatar image bytes.
     */
    public static final String USER_FIRST_NAME = "userFirstName";
    public static final String USER_LAST_NAME = "userLastName";
    public static final String USER_AVATAR_RAW_DATA = "userAvatarRawData";
    /**
     * The value is in milliseconds: 4 * 1000 = 4000, a four-second delay.
     */
    public static final int SECONDS_TO_DISPLAY_WELLCOME_SCREEN = 4 * 1000;
    /**
     * Names of this length or longer are hidden. "Alexander" (9) is shown as "ALEXANDER", and
     * "Christopher" (11) is not shown.
     */
    public static final int MAX_NAME_LENGTH = 10;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoginActivity loginActivity = (LoginActivity)getActivity();
        LoginFlow uiFlows =  loginActivity.getLoginUIFlows();
        // Starts loading session parameters while the welcome screen is still visible.
        uiFlows.getSessionParams(loginActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment layout
        View fragmentView = inflater.inflate(R.layout.login_welcome_screen, container, false);
        TextView avatar = (TextView) fragmentView.findViewById(R.id.loginAvatar);

        byte[] avatarRawData = getArguments().getByteArray(USER_AVATAR_RAW_DATA);
        // Missing name arguments default to a single space, so the initials and the length check
        // below never see null.
        String firstName = getArguments().getString(USER_FIRST_NAME, " ");

        if (avatarRawData == null) {
            String lastName = getArguments().getString(USER_LAST_NAME, " ");
            String initiales = StringUtils.initial(firstName) + StringUtils.initial(lastName);
            avatar.setText(initiales);
        } else {
            // Raw bytes take precedence over initials. The decoded picture is cropped and set as
            // the avatar's background.
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarRawData, 0, avatarRawData.length);
            bitmap = BitmapUtils.getCroppedBitmap(bitmap);
            avatar.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
        }

        TextView userName = (TextView) fragmentView.findViewById(R.id.loginWelcomeName);
        if (firstName.length() < MAX_NAME_LENGTH) {
            userName.setText(firstName.toUpperCase());
        } else {
            userName.setVisibility(View.GONE);
        }

        // Open the file browser once the welcome screen has been displayed
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(getActivity(), FileBrowserActivity.class);

                // A data string on the login activity's intent is forwarded to the file browser.
                // Without one, the browser opens with no data.
                if (getActivity().getIntent().getDataString() != null) {
                    intent.setData(Uri.parse(getActivity().getIntent().getDataString()));
                }

                startActivity(intent);
                getActivity().finish();
            }
        }, SECONDS_TO_DISPLAY_WELLCOME_SCREEN);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All pending callbacks are removed, so the delayed launch cannot run after the view is
        // destroyed and call getActivity() on a detached fragment.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }
}
