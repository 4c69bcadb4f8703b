/*
 * Keeps an optional expiration date in a Calendar and mirrors it into a switch, a date label and
 * the row's layout. The switch decides whether a date exists: unchecked disables the row and
 * reports null, and checked enables it and reports the calendar's time. setExpirationDate seeds
 * the state and showDatePicker lets the user pick a day. Each change goes to the optional
 * listener. setChecked fires the switch handler, so one action can notify the listener more than
 * once.
 */
package com.melterio.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cloudboxshare.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExpirationDateSettings {

    private LinearLayout mExpirationDateLayout;
    private TextView mExpirationDateTitle;
    private TextView mExpirationDate;
    private Switch mExpireSwitch;


    /**
     * May be null; each notification checks it first.
     */
    ExpirationDateChangeListenr mExpirationDateChangeListener;

    /**
     * Shared by the picker, the switch handler and getExpirationDate. It keeps its last value even
     * while the switch is off.
     */
    Calendar mCalendar;

    public ExpirationDateSettings (LinearLayout expirationDateLayout,
                                            TextView expirationDateTitle,
                                            TextView expirationDate, Switch expireSwitch,
                                            final ExpirationDateChangeListenr expirationDateChangeListener) {

        mExpirationDateLayout = expirationDateLayout;
        mExpirationDateTitle = expirationDateTitle;
        mExpirationDate = expirationDate;
        mExpireSwitch = expireSwitch;
        mExpirationDateChangeListener = expirationDateChangeListener;

        mCalendar =  Calendar.getInstance();

        mExpireSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                // Turning the switch off notifies the listener with null three times: through
                // disableExpirationDate, through the direct doSetExpirationDate call, and once
                // more below.
                if(!isChecked)
                {
                    disableExpirationDate();
                    doSetExpirationDate(null);
                }  else {
                    enableExpirationDate();

                }

                if (mExpirationDateChangeListener != null) {
                    mExpirationDateChangeListener.onExpirationDateChange(isChecked ? mCalendar.getTime() : (Date)null);
                }
            }

        });
    }

    /**
     * Opens a picker that starts at the calendar's current day. It allows today onwards and, when
     * maximumLifetime is given, up to the end of that day. Picking a date stores the day in
     * mCalendar, keeping its time of day, and checks the switch. Cancel sets the switch back to
     * enableExpirationSwitch.
     */
    public void showDatePicker(Context context, Date maximumLifetime, final boolean enableExpirationSwitch) {


        int y = mCalendar.get(Calendar.YEAR);
        int m = mCalendar.get(Calendar.MONTH);
        int d = mCalendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePicker = new DatePickerDialog(context, R.style.datePickerDialog, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int y, int m, int d)
            {
                mCalendar.set(y, m, d);
                mExpireSwitch.setChecked(true);
                doSetExpirationDate(mCalendar);
            }

        }, y, m, d);

        // The minimum is the current moment, so today stays selectable.
        long minDate = new Date().getTime();
        datePicker.getDatePicker().setMinDate(minDate);
        datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    mExpireSwitch.setChecked(enableExpirationSwitch);
                    datePicker.dismiss();
                }

            }
        });

        // The caller's Date is changed in place to 23:59:59 local time, so the whole last day can
        // be picked.
        if (maximumLifetime != null) {
            maximumLifetime.setHours(23);
            maximumLifetime.setMinutes(59);
            maximumLifetime.setSeconds(59);
            datePicker.getDatePicker().setMaxDate(maximumLifetime.getTime());
        }

        datePicker.setTitle(null);
        datePicker.show();
    }

    public Date getExpirationDate() {

        if (!mExpireSwitch.isChecked())
            return null;
        else
            return mCalendar.getTime();

    }


    private void doSetExpirationDate(Calendar calendar) {

        Date expDate = null;

        // With null, the label keeps its previous text and only the listener is told.
        if (calendar != null) {

            expDate = calendar.getTime();

            // Uses an abbreviated month name, a two-digit day and a four-digit year in the default
            // locale.
            DateFormat df = new SimpleDateFormat("MMM dd, yyyy");

            mExpirationDate.setText(df.format(expDate));

        }

        if (mExpirationDateChangeListener != null) {
            mExpirationDateChangeListener.onExpirationDateChange(expDate);
        }
    }

    /**
     * An existing expiry date wins. Otherwise a positive lifetime adds that many days to
     * mCalendar's current value, not to today. For example, lifetime 7 on a fresh instance gives
     * now plus 7 days, and a second call with 7 gives now plus 14. A lifetime of zero or less
     * resets the calendar to now and turns the switch off.
     */
    public void setExpirationDate(int lifetime, Date currExpDate) {


        if (currExpDate != null) {
            mCalendar.setTime(currExpDate);
            mExpireSwitch.setChecked(true);
            doSetExpirationDate(mCalendar);
        } else if (lifetime > 0) {

            mCalendar.add(Calendar.DATE, lifetime);
            mExpireSwitch.setChecked(true);
            doSetExpirationDate(mCalendar);

        } else {
            mCalendar.setTime(new Date());
            mExpireSwitch.setChecked(false);
            disableExpirationDate();
        }


    }

    public void disableExpirationDate() {

        doSetExpirationDate(null);
        mExpirationDateLayout.setClickable(false);
        // Dimming happens at once here, while enableExpirationDate animates back to full opacity.
        mExpirationDateTitle.setAlpha((float) 0.2);
        mExpirationDate.setAlpha((float) 0.2);

    }

    public void enableExpirationDate() {

        mExpirationDateLayout.setClickable(true);
        mExpirationDateTitle.animate().alpha(1);
        mExpirationDate.animate().alpha(1);
    }

    public interface ExpirationDateChangeListenr {

        void onExpirationDateChange(Date expirationDate);
    }
}
