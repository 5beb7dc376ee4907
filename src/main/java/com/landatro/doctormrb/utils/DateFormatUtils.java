/*
 * Formats and parses dates with SimpleDateFormat, building a new formatter in every method so that
 * no formatter is shared between calls. Each formatter uses the default locale and time zone.
 * Pattern constants at the top feed most methods. Several conversions chain a parse with a format:
 * toSlashDate passes its parsed Date to formatSlashDate, and toCompactDateTime passes it to
 * formatDate. Parse failures are caught and printed. Callers then get an empty string, the given
 * default Date, 0 or false, depending on the method.
 */
package com.landatro.doctormrb.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtils {

    //日期显示格式
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * Fourteen digits with no separators, so 2016-03-29 13:36:27 becomes 20160329133627.
     * getTimeDifference and isAfterToday parse with this pattern.
     */
    public static final String COMPACT_DATE_TIME = "yyyyMMddHHmmss";
    /**
     * Seventeen digits: COMPACT_DATE_TIME followed by three millisecond digits.
     */
    public static final String COMPACT_DATE_TIME_MILLIS = "yyyyMMddHHmmssSSS";
    public static final String DATE_MINUTE = "yyyy-MM-dd HH:mm";
    public static final String DATE = "yyyy-MM-dd";
    public static final String DATE_DOT = "yyyy.MM.dd";
    /**
     * Single letters print the shortest form, so 2016-02-07 becomes 2016.2.7.
     */
    public static final String SHORT_DATE_DOT = "y.M.d";
    public static final String COMPACT_DATE = "yyyyMMdd";
    public static final String TIME_SECONDS = "HH:mm:ss";
    public static final String TIME = "HH:mm";
    /**
     * One H drops the leading zero of the hour, giving 9:05 rather than 09:05.
     */
    public static final String SHORT_TIME = "H:mm";



    /**
     * 获得当前日期的字符串格式
     *
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateTime() {
        Date currentTime = new Date();
        // SimpleDateFormat keeps mutable state and is not thread-safe, which is why a fresh
        // instance is built per call.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME);
        return formatter.format(currentTime);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentMillisTimestamp() {
        Date currentTime = new Date();
        // Gives, for example, 20160329133627045. Two calls in the same millisecond return the same
        // string.
        SimpleDateFormat formatter = new SimpleDateFormat(COMPACT_DATE_TIME_MILLIS);
        return formatter.format(currentTime);
    }


    /**
     * 转化成斜杠日期
     *
     * @param date
     */
    public static String toSlashDate(String date) {
        String slashDate = "";
        try {
            // The one-letter fields accept both 2016-2-7 and 2016-02-07. Input that does not start
            // with dash-separated year, month and day, including null, throws inside the try, and
            // the result stays empty.
            SimpleDateFormat format = new SimpleDateFormat("y-M-d");
            Date dateTemp = format.parse(date);
            // For example, "2016-2-7" is reformatted as "2016/02/07".
            slashDate = formatSlashDate(dateTemp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slashDate;
    }

    /**
     * 转化成新的日期格式
     *
     * @param date
     */
    public static String formatSlashDate(Date date) {
        String sFormateDate = "";
        if (date == null) {
            return sFormateDate;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        sFormateDate = format.format(date);
        return sFormateDate;
    }


    /**
     * 转化成日期格式
     *
     * @param date "2016/02/27"
     * @return "20160227000000"  转成14位
     */
    public static String toCompactDateTime(String date) {
        String slashDate = "";
        try {
            // Null or empty input returns the empty string before any parsing happens.
            if (date == null || "".equals(date))
                return slashDate;
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            Date dateDemo = format.parse(date);
            // The input pattern has no time part, so the result always ends in six zeros. For
            // example, "2016/02/27" becomes "20160227000000".
            slashDate = formatDate(dateDemo, COMPACT_DATE_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slashDate;
    }

    /**
     * 转化成日期格式
     *
     * @param date
     * @param formate
     * @return
     */
    public static String formatDate(Date date, String formate) {
        String sFormateDate = "";
        if (date == null) {
            return sFormateDate;
        }
        // The pattern goes straight to SimpleDateFormat. An invalid pattern throws
        // IllegalArgumentException, which this method does not catch.
        SimpleDateFormat format = new SimpleDateFormat(formate);
        sFormateDate = format.format(date);
        return sFormateDate;
    }


    /**
     * 将"yyyy-MM-dd HH:mm:ss"格式的串转为日期
     *
     * @param dateString 日期字符串
     * @return
     */
    public static Date parseDateTime(String dateString) {
        // The default passed is null, so a null or non-matching string returns null.
        return parseDate(dateString, DATE_TIME, null);
    }

    /**
     * 日期 年 获取
     *
     * @param date
     * @return
     */
    public static String getYear(Date date) {
        // A null date yields the literal "unkown", whereas getMonthDay returns "" for null.
        if (date == null)
            return "unkown";
        return formatDateWithPattern(date, "yyyy");
    }

    /**
     * 日期 月 获取
     *
     * @param date
     * @return
     */
    public static String getMonth(Date date) {
        if (date == null)
            return "unkown";
        // MM keeps the leading zero, for example "02" for February.
        return formatDateWithPattern(date, "MM");
    }

    /**
     * 日期  月/日 字符串
     *
     * @param date
     * @return
     */
    public static String getMonthDay(Date date) {
        if (date == null)
            return "";
        // Returns, for example, "02/27".
        return formatDateWithPattern(date, "MM/dd");
    }


    /**
     * 把日期转化成指定的格式显示
     *
     * @param date
     * @param pattern
     * @return
     */
    public static String formatDateWithPattern(Date date, Object... pattern) {
        String formatDate;
        // Only the first pattern argument is used, through its toString(); with none, DATE
        // applies. The date must be non-null, because format throws on null.
        if ((pattern == null) || (pattern.length <= 0)) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE);
            formatDate = sdf.format(date);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern[0]
                    .toString());
            formatDate = sdf.format(date);
        }
        return formatDate;
    }


    /**
     * 用来将制定的字符串按照指定的格式转化成日期
     *
     * @param dateString    日期字符串
     * @param targetPattern 日期字符串的格式
     * @param defaultDate   转化异常返回的默认时间
     * @return 转化后的日期
     */
    public static Date parseDate(
            String dateString, String targetPattern, Date defaultDate
    ) {
        // Starting from defaultDate means that a null string, a null pattern or a ParseException
        // all return the default.
        Date returnDate = defaultDate;
        if ((dateString != null) && (targetPattern != null)) {
            SimpleDateFormat sdf = new SimpleDateFormat(targetPattern);
            try {
                // The formatter is lenient by default, so "2016-02-30" with DATE rolls over to
                // 2016-03-01 instead of failing.
                returnDate = sdf.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return returnDate;
    }

    /**
     * 获取两个传参时间的时间差
     *
     * @param oneTime   传入时间1  "20160329133627" 14位
     * @param twoTime   传入时间2  "20160328205017" 14位
     * @return 时间差（毫秒），解析失败返回0
     */
    public static long getTimeDifference(String oneTime, String twoTime) {
        // The result stays 0 if either string fails to parse, so 0 can also mean equal times. Only
        // ParseException is caught, so a null argument propagates.
        long diff = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat(DateFormatUtils.COMPACT_DATE_TIME);//设置日期格式
            Date oneDate = df.parse(oneTime);
            Date twoDate = df.parse(twoTime);
            // The result is positive when oneTime is later. With the documented example values,
            // the difference is 60370000 ms (16 h 46 min 10 s).
            diff = oneDate.getTime() - twoDate.getTime();// 毫秒
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }


    /**
     * 判断时间是否晚于今天零点
     *
     * @param time     "20160329133627" 14位
     * @return boolean true
     */
    public static boolean isAfterToday(String time) {
        boolean isInToday = false;
        try {
            SimpleDateFormat df = new SimpleDateFormat(DateFormatUtils.COMPACT_DATE_TIME);//设置日期格式
            Date oneDate = df.parse(time);
            Calendar calendar = Calendar.getInstance();
            Date nowDate = calendar.getTime();

            SimpleDateFormat dfCompactDate = new SimpleDateFormat(DateFormatUtils.COMPACT_DATE);//设置日期格式
            String nowStr = dfCompactDate.format(nowDate);
            // Today's compact date plus six zeros gives today's midnight, for example 20160329
            // becomes 20160329000000. It is parsed with the same formatter, so both times share
            // the default time zone.
            String todayStr_startTime = nowStr + "000000";

            Date todayDate = df.parse(todayStr_startTime);

            long diff = oneDate.getTime() - todayDate.getTime();// 毫秒
            // The comparison is strict, so a time exactly at midnight returns false. Any time
            // later than midnight returns true, including dates after today.
            if (diff > 0) {
                isInToday = true;
            }

        } catch (Exception e) {
            // An unparseable or null time lands here and returns false.
            e.printStackTrace();
        }
        return isInToday;
    }


}
