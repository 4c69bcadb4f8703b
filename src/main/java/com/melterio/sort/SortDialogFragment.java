/*
 * Shows a title-less dialog with two radio groups, one for the sort field and one for the
 * direction, pre-selected from the arguments stored by newInstance. When Done is pressed, it maps
 * the checked buttons to a sort-method constant and an ascending flag, passes them to its
 * SortPresenter and closes. The presenter is created by setUserActionListener, so a caller must
 * call that before Done is pressed; otherwise the press is ignored and the dialog stays open. The
 * radio groups are looked up in onCreateDialog, and every check method writes to them.
 */
package com.melterio.sort;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.Mapper;

public class SortDialogFragment extends DialogFragment implements SortContract.View {
    private RadioGroup mSortMethodGroup;
    private RadioGroup mSortOrderGroup;
    private static final String SORT_METHOD = "sortMethod";
    private static final String SORT_ORDER = "sortOrder";
    /**
     * Null until the first setUserActionListener call; created then and reused afterwards.
     */
    private SortPresenter mSortUserActionsListener;

    /**
     * Fragment arguments survive re-creation of the fragment, unlike constructor parameters, so
     * the initial selection is kept in the bundle.
     */
    public static SortDialogFragment newInstance(int sortMethod, boolean isSortOrderIsAscending) {
        Bundle args = new Bundle();
        args.putInt(SORT_METHOD, sortMethod);
        args.putBoolean(SORT_ORDER, isSortOrderIsAscending);
        SortDialogFragment fragment = new SortDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog sortDialog = buildDialog();

        // The content view must be set before the findViewById calls below, which search inside
        // this dialog.
        sortDialog.setContentView(R.layout.sort_dialog);

        mSortMethodGroup = (RadioGroup) sortDialog.findViewById(R.id.sortMethodGroup);
        mSortOrderGroup = (RadioGroup) sortDialog.findViewById(R.id.sortOrderGroup);

        // This runs only after both groups are assigned, since the check methods write to them.
        initSortMethod();
        initSortOrder();

        initDoneButton(sortDialog);

        return sortDialog;
    }

    @Override
    public void checkSortByName() {
        checkRadioButtonInGroup(mSortMethodGroup, R.id.sortByName);
    }

    @Override
    public void checkSortBySize() {
        checkRadioButtonInGroup(mSortMethodGroup, R.id.sortBySize);
    }

    @Override
    public void checkSortByLastModified() {
        checkRadioButtonInGroup(mSortMethodGroup, R.id.sortByLastModified);

    }

    @Override
    public void checkSortOrderByAscending() {
        checkRadioButtonInGroup(mSortOrderGroup, R.id.sortAscending);
    }

    @Override
    public void checkSortOrderByDescending() {
        checkRadioButtonInGroup(mSortOrderGroup, R.id.sortDescending);
    }

    @Override
    public void setUserActionListener(SortContract.UserActionsListener sortUserActionsListener, Mapper mapper) {
        if (mSortUserActionsListener == null) {
            // A later call keeps the existing presenter and the Mapper passed the first time; only
            // the forwarded listener is replaced.
            mSortUserActionsListener = new SortPresenter(mapper);
        }

        mSortUserActionsListener.setUserActionListener(sortUserActionsListener);
    }


    private void checkRadioButtonInGroup (final RadioGroup group, final int id) {
        // Posting through runOnUiThread lets the view methods be called off the main thread, while
        // on the main thread the check runs at once. getActivity must be non-null, so the fragment
        // has to be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                group.check(id);
            }
        });
    }

    @NonNull
    private Dialog buildDialog() {
        Dialog progressDialog = new Dialog(getActivity());

        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog or pressing Back dismisses it without reporting anything;
        // only Done sends a selection.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    private void initDoneButton(Dialog sortDialog) {
        Button doneButton = (Button)sortDialog.findViewById(R.id.sortDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSortUserActionsListener != null) {
                    // getCheckedRadioButtonId returns -1 when no button in the group is checked.
                    int checkedOrderButtonId = mSortOrderGroup.getCheckedRadioButtonId();
                    int checkedMethodButtonId = mSortMethodGroup.getCheckedRadioButtonId();

                    // Anything other than the ascending button, including no selection, counts as
                    // descending.
                    boolean isSortOrderIsAscending = (R.id.sortAscending == checkedOrderButtonId);
                    // Example: size and descending checked give SORT_METHOD_SIZE and false.
                    int sort = getCheckedSortMethod(checkedMethodButtonId, isSortOrderIsAscending);

                    // The presenter runs the update and notifies the caller's listener before the
                    // dialog is dismissed.
                    mSortUserActionsListener.onSortParams(sort, isSortOrderIsAscending);
                    dismiss();
                }
            }
        });
    }

    // Sort methods: 0 = name, 1 = size, 2 = last modified
    private int getCheckedSortMethod(int checkedMethodButtonId, boolean isSortOrderIsAscending) {
        int sort;
        switch(checkedMethodButtonId){
            case R.id.sortBySize:
                sort = Constants.SORT_METHOD_SIZE;
                break;

            case R.id.sortByLastModified:
                sort = Constants.SORT_METHOD_LAST_MODIFIED;
                break;

            // The name button and an unchecked group (-1) both map to sorting by name.
            default:
                sort = Constants.SORT_METHOD_NAME;
        };
        return sort;
    }

    private void initSortMethod() {
        Bundle args = getArguments();
        if (args != null) {

            // A missing key or an unrecognised value both end up checking the name button.
            int sortMethod = args.getInt(SORT_METHOD, Constants.SORT_METHOD_NAME);
            switch(sortMethod) {
                case Constants.SORT_METHOD_SIZE:
                    checkSortBySize();
                    break;

                case Constants.SORT_METHOD_LAST_MODIFIED:
                    checkSortByLastModified();
                    break;

                default:
                    checkSortByName();
            }

        }
    }

    private void initSortOrder() {
        Bundle args = getArguments();
        // Without an arguments bundle, neither group is pre-checked.
        if (args != null) {

            // Defaults to ascending when the key is missing.
            boolean sortOrder = args.getBoolean(SORT_ORDER, true);
            if(sortOrder) {
                checkSortOrderByAscending();
            } else {
                checkSortOrderByDescending();
            }
        }
    }
}
