/*
 * Static helpers that turn epoch times into display strings with SimpleDateFormat, in the default
 * time zone and locale, plus a weekday label for today.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtil {
    public static String formatTime(long stime,String patt){
        // A new formatter is created per call, so callers share no formatter state across threads.
        SimpleDateFormat dt = new SimpleDateFormat(patt);
        Date myDate = new Date(stime);
        return dt.format(myDate);
    }
    public static String formatDefault(long stime){
        return formatTime(stime,"yyyy-MM-dd HH:mm:ss");
    }
    /**
     * Takes seconds, not milliseconds: 90 becomes 90000 ms before formatting. A value of 0 means
     * there is no timestamp, and the current time is shown instead.
     */
    public static String formatShortTime(long stime){
        if(stime==0){
            stime = System.currentTimeMillis();
        }else{
            stime = stime*1000;
        }
        return formatTime(stime,"MM-dd HH:mm");
    }
    public static String formatNow(){
        long now = System.currentTimeMillis();
        return formatDefault(now);
    }
    /**
     * Unlike formatShortTime, start and end here are already in milliseconds.
     */
    public static String formatTimeRange(long start,long end){
        return formatTime(start,"HH:mm")+"-"+formatTime(end,"HH:mm");
    }

    /**
     * Matches every DAY_OF_WEEK value, so the null starting value is always replaced by a short
     * weekday label for today.
     */
    public static String getWeekdayName() {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);

        String dayName = null;

        if (day == Calendar.MONDAY) {
            dayName = "周一";
        } else if (day == Calendar.TUESDAY) {
            dayName = "周二";
        } else if (day == Calendar.WEDNESDAY) {
            dayName = "周三";
        } else if (day == Calendar.THURSDAY) {
            dayName = "周四";
        } else if (day == Calendar.FRIDAY) {
            dayName = "周五";
        } else if (day == Calendar.SATURDAY) {
            dayName = "周六";
        } else if(day == Calendar.SUNDAY)  {
            dayName = "周日";
        }

        return dayName;
    }
}
