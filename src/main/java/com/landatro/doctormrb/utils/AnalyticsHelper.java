/*
 * Wraps the MobclickAgent analytics calls so that each one catches and prints its own exceptions,
 * and keeps a short breadcrumb list for crash reports. addLog appends title and message pairs to
 * recentLogs, dropping the oldest beyond MAX_LOGS. reportErrorWithKey then combines the exception
 * traces with getLogTrace and getLogDump of that list and sends the text as one error. init must
 * run first, because it creates recentLogs.
 */
package com.landatro.doctormrb.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Map;

/**
 * 友盟统计助手
 */
public class AnalyticsHelper {
    /**
     * Null until init. Before that, addLog only prints the NullPointerException it catches, and
     * reportErrorWithKey sends nothing because building the trace throws inside its try.
     */
    private static LinkedList<KeyValue> recentLogs; // events order list

    private static final int
            MAX_LOGS = 15; // max events number

    /**
     * Concatenated through its toString, so it behaves as the plain text "->".
     */
    private static final StringBuffer
            LOG_SEPARATOR = new StringBuffer("->");


    /**
     * App初始化需要执行的操作
     *
     * @param ctx context
     */
    public static void init(Context ctx) {
        MobclickAgent.openActivityDurationTrack(false); // 禁止默认的统计方式
        MobclickAgent.setDebugMode(AppConstants.analyticsDebugMode);
        MobclickAgent.setCatchUncaughtExceptions(false); // 禁止友盟捕获，改为手动捕获
        MobclickAgent.updateOnlineConfig(ctx);
        recentLogs = new LinkedList<>();

    }

    /**
     * activity onResume()
     *
     * @param activity
     */
    public static void onActivityResume(Activity activity) {
        // Each wrapper catches any exception from the analytics call and only prints it, so
        // exceptions from tracking do not reach the caller.
        try {
            MobclickAgent.onResume(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * activity onPause()
     *
     * @param activity
     */
    public static void onActivityPause(Activity activity) {
        try {
            MobclickAgent.onPause(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录页面开始
     *
     * @param name
     */
    public static void pageStart(String name) {
        try {
            MobclickAgent.onPageStart(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录页面结束，与pageStart()方法配对使用
     * @param name
     */
    public static void pageEnd(String name){
        try {
            MobclickAgent.onPageEnd(name);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 记录事件
     * @param ctx
     * @param event
     */
    public static void logEvent(Context ctx,String event){
        try {
            MobclickAgent.onEvent(ctx,event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 记录事件和事件id，事件参数
     * @param ctx
     * @param event
     * @param params
     */
    public static void logEventWithParams(Context ctx,String event,Map<String,String> params){
        try {
            MobclickAgent.onEvent(ctx,event,params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 捕获自定义异常
     *
     * @param context
     * @param ex
     */
    public static void reportError(Context context, Throwable ex) {
        reportErrorWithKey(context, ex, null);
    }

    public static void reportErrorWithKey(Context context, Throwable ex, String key) {
        PrintWriter pw = null;
        try {
            StringBuffer sb = new StringBuffer();
            // An optional heading line; a null or empty key adds nothing.
            if (key != null && key.length() > 0) {
                sb.append(key + "\r\n");
            }
            Writer writer = new StringWriter();
            pw = new PrintWriter(writer);
            ex.printStackTrace(pw);
            // After the main trace, each cause's full trace is appended in turn, in addition to
            // the Caused-by section that printStackTrace already writes.
            Throwable cause = ex.getCause();
            // 循环着把所有的异常信息写入writer中
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();

            String result = writer.toString();
            sb.append(result);
            // Report layout: the optional key line, the traces, a LogStack marker, the one-line
            // title trail, then the per-entry dump.
            sb.append("\r\nLogStack \r\n");
            sb.append(getLogTrace());
            sb.append("\r\n");
            sb.append(getLogDump());

            MobclickAgent.reportError(context, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * 把事件添加到循环链表中
     * 如果循环链表满了，从链表取出第一个元素，并移除
     *
     * @param title
     * @param message
     */
    public static void addLog(String title, String message) {
        try {
            // With 15 entries held, adding a 16th first drops the oldest, so the list never
            // exceeds MAX_LOGS.
            if (recentLogs.size() >= MAX_LOGS) { // keep a max amount logs in list
                recentLogs.pollFirst();
            }
            recentLogs.add(new KeyValue(title, message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把链表的所有事件标题收集并带上分隔符
     *
     * @return
     * @throws Exception
     */
    public static String getLogTrace() throws Exception {
        StringBuffer sb = new StringBuffer();
        int size = recentLogs.size();
        // Every title except the last gets a separator, e.g. titles a, b and c give "a->b->c" plus
        // CRLF. An empty list gives an empty string.
        for (int i = 0; i < size - 1; ++i) {
            sb.append(recentLogs.get(i).getName() + LOG_SEPARATOR);
        }
        if (size > 0) {
            sb.append(recentLogs.getLast().getName() + "\r\n");
        }
        return sb.toString();
    }

    /**
     * 收集每个事件的标题和message
     *
     * @return
     * @throws Exception
     */
    public static String getLogDump() throws Exception {
        StringBuffer sb = new StringBuffer();
        int size = recentLogs.size();
        for (int i = 0; i < size; ++i) {
            KeyValue nameValue = recentLogs.get(i);
            // Each entry becomes "<title:", a line break, the message, then "/>" and another line
            // break.
            sb.append("<" + nameValue.getName() + ":" + "\r\n" + nameValue.getValue() + "/>" + "\r\n");
        }
        return sb.toString();
    }

    /**
     * 清除链表
     */
    public static void clearLogs() {
        // Does nothing before init, because the list does not exist yet.
        if (recentLogs != null) {
            recentLogs.clear();
        }
    }



}
