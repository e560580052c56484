/*
 * Sends log messages to logcat and to an app-private file, lets.log. log formats a message with
 * its calling frame and writes it to logcat; enqueue formats it the same way but queues it for the
 * thread started by init, which hands each line to writeLine. writeLine stamps each line and
 * stores it through CryptoUtils in mode 1, keyed by loginStamp plus secret, and readLog reads it
 * back with mode 2 and the same key. logFile, set only in init, must be set before any line
 * reaches the file.
 */
package app.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import world.letsgo.booster.android.application.LetsApplication;

public class FileLogger {

    /**
     * Unbounded, so enqueue never blocks; lines wait here until the init thread takes them.
     */
    public static BlockingQueue<String> logQueue=new LinkedBlockingQueue<>();

    /**
     * Shared by all callers: each log or enqueue call resets it and may replace it with its first
     * argument.
     */
    public static String tag="LoggerUtils";

    public static File logFile;

    public static String secret="LOG_SECRET_PLACEHOLDER";

    public static String loginStamp;

    static {
        // Read once when the class loads, so the stored stamp is used only if the application
        // instance already exists then; otherwise secret is used.
        Context context= LetsApplication.instance;
        String defValue=FileLogger.secret;
        String value=null;
        if(context!=null){
            SharedPreferences preferences = context.getSharedPreferences("Lets_events", 0);
            value = preferences.getString("user_login_time_stamp", defValue);
        }else{
           value=defValue;
        }
        FileLogger.loginStamp=value;
    }

    public static void init(final Context context){
        Log.d("LOG", "false");

        logFile=new File(context.getFilesDir(),"lets.log");

        // Each init call starts another consumer; take blocks until a line arrives, empty lines
        // are skipped, and an interrupt ends the loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true){
                        String m=logQueue.take();
                        if(!TextUtils.isEmpty(m)){
                            FileLogger.writeLine(context,m);
                        }
                    }
                } catch (InterruptedException e) {
                    // stop the writer thread when interrupted
                }
            }
        }).start();

        // A lone empty argument becomes a one-space message, which passes the empty check and
        // reaches Log.d.
        FileLogger.log("");
    }

    /**
     * With two or more arguments the first is the tag and the rest are each appended after a
     * space: log("Net", "code", 5) logs " code 5" under tag Net. An argument that is the same
     * reference as the first is also taken as the tag.
     */
    public static void log(Object... objs){
        FileLogger.tag="LoggerUtils";
        StringBuilder msg=new StringBuilder();
        for(Object obj:objs){
            if(objs.length>=2&&objs[0]==obj){
                FileLogger.tag=String.valueOf(objs[0]);
            }else{
                msg.append(" "+obj);
            }
        }
        // Empty only with no arguments, or when every argument is the first one's reference.
        if("".equals(msg.toString())){
            return;
        }
        Log.d(FileLogger.tag, formatMessage(msg.toString()));
    }

    /**
     * A missing file is created first; if creation throws or returns false, a timestamp plus the
     * failure text is returned instead of log content.
     */
    public static String readLog(final Context context){
        if(FileLogger.logFile!=null&&!FileLogger.logFile.exists()){
            boolean isNewFile=false;
            try{
                isNewFile=FileLogger.logFile.createNewFile();
            }catch (IOException ex){
                Date value=new Date();
                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                return format.format(value)+"Failed to create file reason"+ex.toString();
            }
            if(!isNewFile){
                Date value=new Date();
                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                return format.format(value)+"Failed to create file";
            }
        }
        StringBuilder result=new StringBuilder();
        try(FileInputStream stream=context.openFileInput("lets.log")){
            InputStreamReader reader=new InputStreamReader(stream);
            BufferedReader brs = new BufferedReader(reader);
            for (String temp = null; (temp = brs.readLine()) != null; temp = null) {
                // Same key as writeLine, crypt mode 2; a read error is not thrown but its message
                // is appended after the lines read so far.
                String value=CryptoUtils.INSTANCE.crypt(temp,FileLogger.loginStamp+FileLogger.secret,2);
                result.append(value + "\n");
            }
        }catch (Exception ex){
            result.append(ex.getMessage());
        }
        if("".equals(result.toString())){
            Date value=new Date();
            SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
            return format.format(value)+"no data";
        }
        return result.toString();
    }

    public static void writeLine(final Context context,final String message){
        if (FileLogger.logFile == null) {
            return;
        }
        if (!FileLogger.logFile.exists()) {
            try {
                if(!FileLogger.logFile.createNewFile()){
                    return;
                }
            } catch (final IOException e) {
                return;
            }
        }
        try {
            // user_save_log holds the time of the first write since the last cleanup; when it is
            // empty, the current time is stored and the line is then written.
            final String saveDate=context==null?"":context.getSharedPreferences("Lets_events", 0).getString("user_save_log", "");
            if(!TextUtils.isEmpty(saveDate)){
                final SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                final Date date = format.parse(saveDate);
                final Date now=new Date();
                // Whole days, truncated: 30 hours since the stamp gives 1, so the file is deleted
                // and the stamp cleared; 23 hours gives 0 and only trimLog runs.
                final int day=(int)((now.getTime()-date.getTime())/(1000*3600*24));
                if(day>=1){
                    context.deleteFile("lets.log");
                    context.getSharedPreferences("Lets_events", 0).edit().putString("user_save_log", "").apply();
                }else{
                    trimLog();
                }
            }else{
                final Date now=new Date();
                final String stamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now);
                if(context==null){
                    return;
                }
                context.getSharedPreferences("Lets_events", 0).edit().putString("user_save_log", stamp).apply();
            }
        } catch (final ParseException ex) {
            // An unparsable stamp is handled like one less than a day old.
            trimLog();
        }
        // MODE_APPEND adds to the file, creating it again if it was just deleted; each line is a
        // ddHHmmss stamp, a space and the message, passed through crypt mode 1. Write errors are
        // dropped.
        try (final FileOutputStream stream=context.openFileOutput("lets.log", Context.MODE_PRIVATE | Context.MODE_APPEND)) {
            final Date value=new Date();
            final String date=new SimpleDateFormat("ddHHmmss",Locale.CHINA).format(value)+" "+message;
            stream.write((CryptoUtils.INSTANCE.crypt(date, FileLogger.loginStamp+FileLogger.secret, 1) + "\n").getBytes());
            stream.flush();
        } catch (final Exception ex) {
            // write failures are ignored
        }
    }

    /**
     * Returns when no file exists; length/1024 divides as longs before BigDecimal, so 2560 bytes
     * gives 2, then 2.0 at scale 1.
     */
    public static void trimLog(){
        if(FileLogger.logFile==null||!FileLogger.logFile.exists()){
            return;
        }
        BigDecimal value=new BigDecimal(FileLogger.logFile.length()/1024);
        value=value.setScale(1, BigDecimal.ROUND_HALF_UP);
        value.doubleValue();
    }

    /**
     * Picks the first frame after this class's own frames: for getStackTrace, formatMessage, log,
     * Caller.run it picks Caller.run, giving "[ (Caller.java:42)#run ] [MESSAGE] hello" for
     * content " hello".
     */
    public static String formatMessage(final String content) {
        StackTraceElement element = null;
        boolean inLogger = false;
        // first stack frame outside this class after its own frames
        for (final StackTraceElement traceElement : Thread.currentThread().getStackTrace()) {
            final boolean isLogger = traceElement.getClassName().equals(FileLogger.class.getName());
            if (inLogger && !isLogger) {
                element = traceElement;
                break;
            }
            inLogger = isLogger;
        }
        return new StringBuilder("[ (")
                .append(element.getFileName()).append(":").append(element.getLineNumber())
                .append(")#").append(element.getMethodName()).append(" ]")
                .append(" [MESSAGE]")
                .append(content)
                .toString();
    }

    /**
     * Same tag and message rules as log, but the formatted line is queued for the file writer
     * instead of going to logcat.
     */
    public static void enqueue(Object... objs){
        FileLogger.tag="LoggerUtils";
        StringBuilder msg=new StringBuilder();
        for(Object obj:objs){
            if(objs.length>=2&&objs[0]==obj){
                FileLogger.tag=String.valueOf(objs[0]);
            }else{
                msg.append(" "+obj);
            }
        }
        if("".equals(msg.toString())){
            return;
        }
        logQueue.add(formatMessage(msg.toString()));
    }
}
