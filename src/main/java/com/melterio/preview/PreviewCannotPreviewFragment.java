/*
 * Shows a placeholder image and message for a file that cannot be previewed, picking a too-large
 * variant or a generic one. newInstance stores the choice as a boolean in the fragment arguments,
 * onCreate reads it back, and onCreateView uses it to choose both the drawable and the string.
 */
package com.melterio.preview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudboxshare.R;

public class PreviewCannotPreviewFragment extends Fragment {

	/**
	 * Arguments key for the too-large flag written by newInstance and read in onCreate.
	 */
	private static final String CAN_NOT_PREVIEW_DUE_TO_SIZE = "canNotPreviewDueToSize";
	private boolean mCanNotPreviewDueToSize;

	/**
	 * Fragments must be created through this factory so the flag is in the arguments, which the
	 * framework keeps when it recreates the fragment.
	 */
	public static PreviewCannotPreviewFragment newInstance(boolean canNotPreviewDueToSize) {
		PreviewCannotPreviewFragment newFragment = new PreviewCannotPreviewFragment();
		Bundle args = new Bundle();
		args.putBoolean(CAN_NOT_PREVIEW_DUE_TO_SIZE, canNotPreviewDueToSize);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key reads as false, which selects the generic no-preview image and text.
		mCanNotPreviewDueToSize = getArguments().getBoolean(CAN_NOT_PREVIEW_DUE_TO_SIZE, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View previewCannot = inflater.inflate(R.layout.preview_can_not_preview, container, false);

		ImageView previewCannotPreviewImage = (ImageView)previewCannot.findViewById(R.id.previewCannotPreviewImage);
		//noinspection ConstantConditions
		previewCannotPreviewImage.setImageResource(mCanNotPreviewDueToSize ?  R.drawable.too_big_preview : R.drawable.no_preview);
		TextView previewCannotPreviewText = (TextView)previewCannot.findViewById(R.id.previewCannotPreviewText);

		//noinspection ConstantConditions
		previewCannotPreviewText.setText(mCanNotPreviewDueToSize ?  getString(R.string.previewCannotPreviewTooLarge) : getString(R.string.previewCannotPreview));

		return previewCannot;
	}

}
