/*
 * Formats timestamps as fixed patterns or as short relative phrases such as days, months or years
 * ago. The format helpers wrap SimpleDateFormat in the device's default time zone, and
 * describeRelative compares calendar fields of the two instants.
 */
package com.landatro.doctormrb.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 一天的毫秒数
     */
    public static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * 一月的毫秒数
     */
    public static final long ONE_MONTH_MILLIS = 2592000000L;
    /**
     * 一年的毫秒数
     */
    public static final long ONE_YEAR_MILLIS = 31536000000L;

    private static final String TODAY_TEXT = "今天";
    private static final String DAYS_AGO_TEXT = "天前";

    private static final String MONTHS_AGO_TEXT = "个月前";
    private static final String YEARS_AGO_TEXT = "年前";

    /**
     * The shared formatters are not thread-safe, so several threads must not use the same instance
     * at once.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy.MM.dd    HH : mm");

    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
            " HH : mm ");

    private DateUtils() {
        throw new AssertionError();
    }

    /**
     * 格式化指定毫秒数的日期
     *
     * @param millis 指定的毫秒数
     * @param format 日期格式
     * @return 日期字符串
     */
    public static String format(long millis, SimpleDateFormat format) {
        return format.format(new Date(millis));
    }

    public static String formatDefault(long millis) {
        return format(millis, DATE_FORMAT);
    }

    /**
     * 日期的相对描述
     * <p/>
     * <p>非今年显示相差的年数，同年不同月显示相差的月数，同月不同日显示相差的天数，当日则显示"今天"加时间</p>
     *
     * @param millis    用户当前时区指定的毫秒
     * @param nowMillis 当前时间毫秒
     * @return 格式化后的日期
     */
    @SuppressWarnings("deprecation")
    public static String describeRelative(long millis, long nowMillis) {
        Date date = new Date(millis);
        Date now = new Date(nowMillis);

        // Differences are between calendar fields, not elapsed time: Dec 31 against Jan 1 of the
        // next year gives 1 year ago, and Jan 31 against Feb 1 gives 1 month ago. A date later
        // than now yields negative counts, e.g. -2 days ago.
        if (now.getYear() == date.getYear()) {
            if (now.getMonth() == date.getMonth()) {
                if (now.getDate() == date.getDate()) {
                    // On the same calendar day, the result is the word for today followed by the
                    // time, such as " 09 : 05 ".
                    return TODAY_TEXT + format(millis, TIME_FORMAT);
                } else {
                    return (now.getDate() - date.getDate()) + DAYS_AGO_TEXT;
                }
            }
            return (now.getMonth() - date.getMonth()) + MONTHS_AGO_TEXT;
        }
        return (now.getYear() - date.getYear()) + YEARS_AGO_TEXT;
    }

    /**
     * 日期的相对描述
     *
     * @param millis 用户当前时区指定的毫秒
     * @return 格式化后的日期
     */
    public static String describeRelativeToNow(long millis) {
        return describeRelative(millis, currentMillis());
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static String formatNow() {
        return formatDefault(currentMillis());
    }

    public static String formatNowWith(SimpleDateFormat format) {
        return format(currentMillis(), format);
    }

    public static String formatDateSlash(long date) {
        Date da = new Date(date);
        // Builds a fresh formatter on each call, so unlike the shared ones it can be used from any
        // thread.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(da);
    }
}
