/*
 * Supplies the preview pager with one fragment per position and picks the fragment class from that
 * position's format type. The types and hrefs are two parallel lists passed in together and kept
 * by reference. removeItem removes the same index from both. In change mode, getItemPosition
 * reports every page as gone.
 */
package com.melterio.preview;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

class PreviewViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Parallel to mListOfTypes; index i in both lists describes the same item.
     */
    private List<String> mListOfHref;
    private List<PreviewFlows.FORMAT_TYPE> mListOfTypes;
    private boolean mIsChangeModeEnabled = false;

    /**
     * @param fm the fragment manager
     */
    public PreviewViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null before the lists are set, though getCount reports 0 in that state.
        return (mListOfTypes == null) ? null : getFragmentForPosition(position);
    }

    private Fragment getFragmentForPosition(int position) {
        PreviewFlows.FORMAT_TYPE formatType = mListOfTypes.get(position);
        Fragment fragment = null;

        switch (formatType) {
            case IMAGE:
                fragment = getPreviewImageFragment(position);
                break;
            case PDF:
                fragment = getPreviewPdfFragment();
                break;
            case UNKNOWN:
                fragment = getPreviewCannotPreviewFragment(false);
                break;
            case TOO_LARGE:
                // The switch has no default case, so any other enum value yields a null fragment.
                fragment = getPreviewCannotPreviewFragment(true);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mListOfTypes == null ? 0 : mListOfTypes.size();
    }

    /**
     * In change mode every page is reported as gone so the pager recreates its fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return mIsChangeModeEnabled ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the href itself as the page title.
        return mListOfHref.get(position);
    }

    /**
     * Set the list type and the list href
     */
    public void setListsOfTypesAndHref(List<PreviewFlows.FORMAT_TYPE> listOfTypes, List<String> listOfHref) {
        // Keeps the caller's lists by reference, so later changes to them are seen here and
        // removeItem changes them.
        mListOfTypes = listOfTypes;
        mListOfHref = listOfHref;
    }

    public void removeItem(int position) {
        // Removes the same index from both lists to keep them aligned.
        mListOfHref.remove(position);
        mListOfTypes.remove(position);
    }

    public void setChangeMode(boolean changeMode) {
        mIsChangeModeEnabled = changeMode;
    }

    @NonNull
    private Fragment getPreviewCannotPreviewFragment(boolean isTooLarge) {
        return PreviewCannotPreviewFragment.newInstance(isTooLarge);
    }

    @NonNull
    private Fragment getPreviewImageFragment(int position) {
        return PreviewImageFragment.newInstance(mListOfHref.get(position));
    }

    @NonNull
    private Fragment getPreviewPdfFragment() {
        // Always uses the first href in the list
        return PreviewPdfFragment.newInstance(mListOfHref.get(0));
    }

}
