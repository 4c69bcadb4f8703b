/*
 * Settings screen for offline files: automatic updates on or off, update interval, cellular use, a
 * low-battery limit, the storage the files use, and deleting them all. onResume fetches the
 * settings and storage objects from the Mapper and then rebinds every view, so values changed
 * elsewhere show on return. Switch clicks write straight to OfflineSettings; interval and battery
 * values are chosen in radio dialogs whose positions index fixed option arrays. Deleting all files
 * runs on a worker thread, which hands the size refresh back to the main thread through a handler
 * and cancels the delayed progress dialog.
 */
package com.melterio.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.cloudboxshare.R;
import com.melterio.basic.Constants;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.offline.OfflineFilesUpdater;
import com.melterio.pluginsInterfaces.OfflineSettings;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.OfflineUpdater;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.DeleteOfflineFilesDialog;
import com.melterio.views.ProgressDialog;
import com.melterio.views.RadioButtonsDialog;

import java.util.ArrayList;

public class OfflineAccessSettingsActivity extends MelterioActivity {


    /**
     * Views found in initViews; onResume must run it before printStorageUsage touches
     * storageUsageSize.
     */
    private TextView updateInterval;
    private TextView batteryPercentage;
    private TextView storageUsageSize;

    /**
     * Both are reassigned on each onResume; the storage cast needs the Mapper to hold the concrete
     * SharedPreferencesOfflineAccessStorage type.
     */
    private OfflineSettings mOfflineSettings;
    private SharedPreferencesOfflineAccessStorage mOfflineStorage;

    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper; the worker thread sends it an empty message and printStorageUsage then runs
     * on the UI thread. The message contents are ignored.
     */
    private Handler mPrintFilesSizeHandler;
    /**
     * Holds the delayed show of the progress dialog; removing its callbacks cancels a show that
     * has not fired yet.
     */
    private Handler mShowActionProgressBarHandler;
    private ProgressDialog mProgressDialog;
    /**
     * Same object as this, reachable from the anonymous listeners for findViewById.
     */
    private MelterioActivity mContext;

    /**
     * Minutes, in dialog order: position i in the interval dialog maps to element i. Labels read
     * 10 to 40 minutes, then 60 as 1 hour and 120 as 2 hours.
     */
    private static final Long[] INTERVAL_OPTIONS = new Long[]{10L, 20L, 30L, 40L, 60L, 120L}; //minutes
    /**
     * Percent values, likewise indexed by dialog position.
     */
    private static final Long[] MIN_BATTERY_OPTIONS = new Long[]{10L, 20L, 30L, 40L, 50L}; // percentage


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.offline_access_setting_activity);
        initToolBar();
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
        mPrintFilesSizeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                printStorageUsage();
            }
        };

        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched here rather than in onCreate, so each return to the screen picks up the current
        // instances before views are bound.
        mOfflineStorage = (SharedPreferencesOfflineAccessStorage) getMapper().getValueForKey(OfflineStorage.class);
        mOfflineSettings = (OfflineSettings) getMapper().getValueForKey(OfflineSettings.class);
        initViews();
        printStorageUsage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initViews() {
        storageUsageSize = (TextView)findViewById(R.id.offline_storage_text);

        updateInterval = (TextView) findViewById(R.id.fileUpdateIntervalText);
        updateInterval.setText(getIntervalText(mOfflineSettings.getUpdateInterval()));
        batteryPercentage = (TextView) findViewById(R.id.lowBatteryTextPercentage);
        // The stored limit is shown with a percent sign, for example 20 becomes 20%.
        batteryPercentage.setText(String.valueOf(mOfflineSettings.getBatteryLimit()) + "%");
        ((Switch) findViewById(R.id.cellular_network_switch)).setChecked(mOfflineSettings.isUseCellularNetwork());
        ((Switch) findViewById(R.id.low_battery_switch)).setChecked(mOfflineSettings.isSetBatteryLimit());
        ((Switch) findViewById(R.id.update_on_switch)).setChecked(mOfflineSettings.isUpdateOn());

        // Click listeners, not checked-change listeners, so the setChecked calls above do not
        // write the loaded values back. Each resume replaces the previous listeners on the same
        // views.
        findViewById(R.id.cellular_network_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch curSwitch = (Switch) v;
                mOfflineSettings.setUseCellularNetwork(curSwitch.isChecked());
            }
        });

        findViewById(R.id.low_battery_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch curSwitch = (Switch) v;
                mOfflineSettings.setSetBatteryLimit(curSwitch.isChecked());
            }
        });

        findViewById(R.id.remove_all_offline_files_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAlertDialog();
            }
        });

        // The row and its label both open the same dialog.
        findViewById(R.id.updateIntervalLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateIntervalDialog();
            }
        });

        findViewById(R.id.updateIntervalTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateIntervalDialog();
            }
        });

        findViewById(R.id.updateBatteryLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateBatteryDialog();
            }
        });

        findViewById(R.id.lowBatteryText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateBatteryDialog();
            }
        });

        // The flag is saved first, then the updater is scheduled or stopped, and the dependent
        // controls follow the new state.
        findViewById(R.id.update_on_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch curSwitch = (Switch) v;
                mOfflineSettings.setIsUpdateOn(curSwitch.isChecked());
                // The Mapper's OfflineUpdater entry is cast to OfflineFilesUpdater, so it must
                // hold that class.
                final OfflineFilesUpdater updater = (OfflineFilesUpdater) getMapper().getValueForKey(OfflineUpdater.class);
                if (curSwitch.isChecked()) {
                    updater.scheduleFilesUpdates(getMapper());
                } else {
                    updater.stopUpdater();
                }

                allowSettingsAvailability(curSwitch.isChecked());
            }

            // Greys or restores the interval and battery texts and toggles clickability of their
            // rows and labels plus the battery switch; the cellular switch is left as it is.
            private void allowSettingsAvailability(boolean isChecked) {
                TextView updateIntervalText = (TextView) mContext.findViewById(R.id.fileUpdateIntervalText);
                updateIntervalText.setTextColor(isChecked ? getResources().getColor(R.color.textPrimaryColor) : getResources().getColor(R.color.disabled));

                TextView batteryLimitText = (TextView) mContext.findViewById(R.id.lowBatteryTextPercentage);
                batteryLimitText.setTextColor(isChecked ? getResources().getColor(R.color.textPrimaryColor) : getResources().getColor(R.color.disabled));

                findViewById(R.id.lowBatteryText).setClickable(isChecked);
                findViewById(R.id.updateBatteryLayout).setClickable(isChecked);
                findViewById(R.id.updateIntervalTextView).setClickable(isChecked);
                findViewById(R.id.updateIntervalLayout).setClickable(isChecked);
                findViewById(R.id.low_battery_switch).setEnabled(isChecked);
            }
        });
    }

    private void showUpdateBatteryDialog() {
        // Labels are built in array order, so a dialog position maps straight back to
        // MIN_BATTERY_OPTIONS.
        ArrayList<String> intervalValues = new ArrayList<>();
        for (int i = 0; i < MIN_BATTERY_OPTIONS.length; ++i) {
            intervalValues.add(MIN_BATTERY_OPTIONS[i] + "%");
        }

        RadioButtonsDialog dialog = new RadioButtonsDialog();
        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.radio_buttons_dialog);
        args.putString(RadioButtonsDialog.DIALOG_TITLE, getString(R.string.updateFilesBatteryTitle));
        int initialValue = getIndexFromArray(MIN_BATTERY_OPTIONS, mOfflineSettings.getBatteryLimit());
        // A stored limit absent from the options, such as 25, gives -1 and the dialog preselects
        // position 0, which is 10%.
        initialValue = initialValue == -1 ? 0 : initialValue;
        args.putInt(RadioButtonsDialog.SELECTED_VALUE, initialValue);

        dialog.setArguments(args);
        dialog.setRadioButtonDialogListener(new RadioButtonsDialog.RadioButtonDialogListener() {
            @Override
            public void onDoneClicked(final int selectedValue) {
                // selectedValue is used as an array index, so it must lie within the labels list
                // passed below.
                mOfflineSettings.setBatteryLimit(MIN_BATTERY_OPTIONS[selectedValue]);
                batteryPercentage.setText(String.valueOf(MIN_BATTERY_OPTIONS[selectedValue]) + "%");
            }
        });
        dialog.setButtonsValues(intervalValues);
        dialog.show(getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    private void showUpdateIntervalDialog() {
        ArrayList<String> intervalValues = new ArrayList<>();
        for (int i = 0; i < INTERVAL_OPTIONS.length; ++i) {
            intervalValues.add(getIntervalTextFromIndex(i));
        }

        RadioButtonsDialog dialog = new RadioButtonsDialog();
        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.radio_buttons_dialog);
        args.putString(RadioButtonsDialog.DIALOG_TITLE, getString(R.string.updateFilesIntervalTitle));
        int initialValue = getIndexFromArray(INTERVAL_OPTIONS, mOfflineSettings.getUpdateInterval());
        // Same fallback: an unlisted stored interval such as 15 preselects 10 minutes.
        initialValue = initialValue == -1 ? 0 : initialValue;
        args.putInt(RadioButtonsDialog.SELECTED_VALUE, initialValue);

        dialog.setArguments(args);
        dialog.setRadioButtonDialogListener(new RadioButtonsDialog.RadioButtonDialogListener() {
            @Override
            public void onDoneClicked(final int selectedValue) {
                // Saves the new interval, relabels the row, then calls the updater with the Mapper
                // to apply it.
                mOfflineSettings.setUpdateInterval(INTERVAL_OPTIONS[selectedValue]);
                updateInterval.setText(getIntervalTextFromIndex(selectedValue));
                final OfflineFilesUpdater updater = (OfflineFilesUpdater) getMapper().getValueForKey(OfflineUpdater.class);
                updater.updateInterval(getMapper());
            }
        });
        dialog.setButtonsValues(intervalValues);
        dialog.show(getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    /**
     * Linear search returning the first index whose value matches after narrowing both Longs to
     * int, or -1 when none does; a null stored value throws NullPointerException.
     */
    private int getIndexFromArray(Long[] intervals, Long updateInterval) {
        for (int i = 0; i < intervals.length; ++i) {
            if (intervals[i].intValue() == updateInterval.intValue())
                return i;
        }
        return -1;
    }

    /**
     * interval is a position 0 to 5 in INTERVAL_OPTIONS, not a number of minutes.
     */
    private String getIntervalTextFromIndex(int interval) {
        Long unitValue = INTERVAL_OPTIONS[interval];
        return getIntervalText(unitValue);
    }

    /**
     * Under 60 shows minutes, exactly 60 shows 1 hour, and larger values are divided by 60 with
     * integer division: 120 becomes 2 hours. Comparisons against int literals unbox the Long, so
     * == here is numeric, not a reference check.
     */
    private String getIntervalText(Long unitValue) {
        String formatResult;
        if(unitValue < 60) {
            formatResult = unitValue + " " + getString(R.string.minutes);
        } else if(unitValue == 60){
            formatResult = "1 " + getString(R.string.hour);
        } else {
            unitValue /= 60;
            formatResult = unitValue + " " + getString(R.string.hours);
        }
        return formatResult;
    }

    /**
     * The listener is attached before show, so the dialog's delete choice reaches the listener
     * from getDeleteListener.
     */
    private void showDeleteAlertDialog() {
        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.alert_dialog_with_header);
        DeleteOfflineFilesDialog deleteDialog = new DeleteOfflineFilesDialog();
        deleteDialog.setDeleteActionListener(getDeleteListener());
        deleteDialog.setArguments(args);
        deleteDialog.show(getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    private DeleteContract.DeleteActionListener getDeleteListener() {
        return new DeleteContract.DeleteActionListener() {

            // Only onItemDeleteClick acts; the other callbacks of the contract are empty here.
            @Override
            public void getDeleteStatus(FileManagerBackgroundTask backgroundTask) {
                //NOTHING
            }

            @Override
            public void itemUndeleteClick(ItemInfo... items) {
                //NOTHING
            }

            // The progress dialog's delayed show is posted before deletion starts, so a delete that
            // ends first cancels it; it appears only if the delete takes longer than 500 ms.
            @Override
            public void onItemDeleteClick(String dialogTitle, String... msg) {
                showActionProgress();
                //delete all files
                asyncDeleteFiles();
            }

            @Override
            public void onConfirmDeleteClick(final String dialogTitle, final String... msg) {
                //NOTHING
            }

        };
    }

    /**
     * Runs off the UI thread in this order: remove all offline files, ask the main-thread handler
     * to reprint the size, then dismiss or cancel the progress dialog.
     */
    private void asyncDeleteFiles() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mOfflineStorage.removeAllOfflineFiles();
                mPrintFilesSizeHandler.sendEmptyMessage(0);
                dismissProgressDialog();
            }

            private void dismissProgressDialog() {
                // isVisible is false when the delayed show has not fired, so only a shown dialog
                // is dismissed; the pending show is then dropped below.
                if(mProgressDialog != null && mProgressDialog.isVisible()){
                    mProgressDialog.dismiss();
                }
                mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
            }
        });
        t.start();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
    }


    /**
     * Reads the total size from the offline storage and shows it formatted by bytesToTextUnits; it
     * runs on the main thread, from onResume and from the size handler.
     */
    private void printStorageUsage() {
        long filesSize = mOfflineStorage.getOfflineFilesSize();
        storageUsageSize.setText(FileBrowserPresenter.bytesToTextUnits(filesSize));
    }

    /**
     * Builds a fresh dialog on each call, replacing the field, and schedules its show after
     * Constants.START_SHOW_PROGRESS_DELAY on the main looper.
     */
    public void showActionProgress() {
        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE", getString(R.string.deleteProgress));
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(args);
        mShowActionProgressBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show(getFragmentManager(), ProgressDialog.class.getName());
            }
        }, Constants.START_SHOW_PROGRESS_DELAY);
    }

}
