/*
 * Static helpers with no state: null-or-empty checks, recognition of the computer's id, a capture
 * count and locale-aware date text.
 */
package com.torrovel.cc100.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.torrovel.cc100.model.Cell;

import java.util.Date;
import java.util.List;

/**
 * Small shared checks and formatters used by the screens and the move search.
 */
public class DeviceUtils {

    /** The id under which the computer side ("Android") plays. */
    public static final String COMPUTER = "r";

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** No member's device holds that side: the id is missing, empty or the computer's. */
    public static boolean isUnset(String deviceId) {
        // Examples: null, an empty id and r all count as unset; any other id does not.
        return isEmpty(deviceId) || isComputer(deviceId);
    }

    public static boolean isComputer(String key) {
        return COMPUTER.equals(key);
    }

    /** Chat status 1 blocks sending. */
    public static boolean isChatBlocked(int chatStatus) {
        return chatStatus == 1;
    }

    /** Number of captured pieces on a route: cells whose type carries the capture mark 32. */
    public static int countCaptures(List<Cell> route) {
        int count = 0;
        // A null route counts as no captures. Types 5, 33 and 40 give 2, since only values of 32
        // and above count.
        if (route != null) {
            for (Cell cell : route) {
                if (cell.getType() >= 32) {
                    count++;
                }
            }
        }
        return count;
    }

    public static String formatDate(Context context, long timeInMillis) {
        // Uses the device's locale date format, so the text differs between devices and carries no
        // time of day.
        return DateFormat.getDateFormat(context).format(new Date(timeInMillis));
    }

    /** Date and time of a move; an unknown time gives an empty text. */
    public static String formatTime(Context context, Long timeInMillis) {
        // Zero and negative times count as unknown too, not only null.
        if (timeInMillis == null || timeInMillis <= 0) {
            return "";
        }
        Date date = new Date(timeInMillis);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
