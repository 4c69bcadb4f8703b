/*
 * Supplies the current time and turns a timestamp into a relative description for file listings.
 * getTimeAndDateDiffDescription compares the calendar fields of now and of the item to pick one of
 * six forms, from a full date down to less than a minute. It switches to different date and time
 * patterns when the default locale language is zh.
 */
package com.melterio.core;

import android.content.Context;

import com.cloudboxshare.R;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AndroidTimeAndDateUtils implements TimeAndDateUtils {
    private final Context mContext;

    public static final long SECOND =  1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;

    public AndroidTimeAndDateUtils(Context context){
        this.mContext = context;
    }

    @Override
    public long getCurrentTime() {
        return new Date().getTime();
    }

    public String getTimeAndDateDiffDescription(long itemTime) {
        Calendar nowCal = Calendar.getInstance();
        long now = getCurrentTime();
        nowCal.setTimeInMillis(now);
        int nowYear = nowCal.get(Calendar.YEAR);
        int nowMonth = nowCal.get(Calendar.MONTH);
        int nowDayOfMonth = nowCal.get(Calendar.DAY_OF_MONTH);

        Calendar itemCal = Calendar.getInstance();
        itemCal.setTimeInMillis(itemTime);
        int itemYear = itemCal.get(Calendar.YEAR);
        int itemMonth = itemCal.get(Calendar.MONTH);
        int itemDayOfMonth = itemCal.get(Calendar.DAY_OF_MONTH);

        boolean isChinease = isChinease();

        long timeDiff = now - itemTime;
        Date date = new Date(itemTime);
        SimpleDateFormat timeFormatter;
        if ( !isChinease ) {
            timeFormatter = new SimpleDateFormat("hh:mm a");
        } else {
            timeFormatter = new SimpleDateFormat("ahh時mm分");
        }

        String resultTime;
        // Cases are tested from coarsest to finest: another year gives day, month and year;
        // another month or two or more days back gives day and month with the time; one day back
        // is yesterday.
        if (nowYear != itemYear) {
            SimpleDateFormat sdf;
            if( !isChinease) {
                sdf = new SimpleDateFormat("d MMM yyyy");

            } else {
                sdf= new SimpleDateFormat("MMM d日 yyyy年");
            }
            resultTime = sdf.format(date);
        }
        else if (nowMonth != itemMonth || nowDayOfMonth - itemDayOfMonth > 1) {
            SimpleDateFormat sdf;
            if( !isChinease) {
                sdf = new SimpleDateFormat("d MMM");

            } else {
                sdf= new SimpleDateFormat("MMM d日");
            }
            resultTime = sdf.format(date) + " " + mContext.getString(R.string.fileBrowserPresenterAt) + " " + timeFormatter.format(date);
        }
        else if (nowDayOfMonth - itemDayOfMonth == 1) {
            resultTime = mContext.getString(R.string.fileBrowserPresenterYesterday) + " " + mContext.getString(R.string.fileBrowserPresenterAt) + " " + timeFormatter.format(date);
        }
        else if (timeDiff >= HOUR) {
            resultTime = mContext.getString(R.string.fileBrowserPresenterToday) + " " + mContext.getString(R.string.fileBrowserPresenterAt) + " " + timeFormatter.format(date);
        }
        else if (timeDiff >= MINUTE){
            // Integer division truncates, so 150,000 ms gives 2 minutes and the plural template,
            // while exactly 1 picks the singular one.
            long minutes = timeDiff / MINUTE;
            String template = (1 == minutes ? mContext.getString(R.string.fileBrowserPresenterMinuteAgo) : mContext.getString(R.string.fileBrowserPresenterMinutesAgo));
            resultTime = String.format(template, minutes);
        }
        else {
            resultTime = mContext.getString(R.string.fileBrowserPresenterLessMinute);
        }

        return resultTime;
    }

    private boolean isChinease() {
        return Locale.getDefault().getLanguage().equals("zh");
    }

}
