/*
 * Debug logging helper that sends a message to Android's Log with the tag "hottel " plus the
 * category name, but only for categories held in enabledLevels. For category F it also appends a
 * timestamped line to hottel.log in external storage. The static initializer empties the set, so
 * every d, e, v and w call does nothing until the set changes, and only code inside this class can
 * change it because initLevels is private.
 */
package com.elterio.me.hottel;

import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;

/**
 * 実機/エミュレータで動作デバッグする際のログ。
 * 使い方は、Logger2.d(Logger2.LogLevel.F, "xxxxxxxxxxx") で
 * ログカテゴリ、メッセージを指定。
 * 有効なカテゴリのみ出力し、F は外部ストレージの hottel.log にも書き込む。
 */
public class Logger2 {

    /**
     * ログカテゴリ（名前はログのタグに使われる）
     */
    public enum LogLevel {
        F,
        U,
        C,
        P
    }

    /**
     * 有効化するカテゴリ
     */
    private static EnumSet<LogLevel> enabledLevels;

    static {

        //全カテゴリ無効化
        initLevels(false);

    }

    /**
     * Opens the file in append mode on each call and closes it in finally, so each message is
     * written as one line of the form "<Date.toString()> - message\r\n". Categories other than F
     * write nothing to the file, and I/O failures are printed as stack traces rather than thrown
     * to the caller.
     */
    private static void writeToFile(LogLevel level, String message) {
        if (level == LogLevel.F) {
            //write log to a file on the device
            String sFilePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            FileOutputStream foutputstream = null;


            try {
                // get the current date
                Date when = new Date();

                // create the string including the timestamp and the
                // message
                String strOnsave = when.toString() + " - " + message + "\r\n";

                //append string to the file
                foutputstream = new FileOutputStream(sFilePath + "/hottel.log", true);
                // getBytes() with no argument encodes the line in the platform's default charset.
                foutputstream.write(strOnsave.getBytes());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (foutputstream != null) {
                    try {
                        foutputstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 全カテゴリの有効・無効を設定。
     * @param enable true で全カテゴリ有効、false で全カテゴリ無効
     */
    private static void initLevels(boolean enable){
        // Replaces the whole set: true turns on all four categories and false turns them all off.
        if(enable) {
            enabledLevels = EnumSet.allOf(LogLevel.class);
        } else {
            enabledLevels = EnumSet.noneOf(LogLevel.class);
        }
    }

    /**
     * d, e, v and w differ only in the Log priority they use. Each one checks the set first, so a
     * disabled category reaches neither logcat nor the file.
     */
    public static void d(LogLevel level, String message) {
        if (enabledLevels.contains(level)) {
            Log.d("hottel " + level.name(), message);
            writeToFile(level, message);
        }
    }


    public static void e(LogLevel level, String message) {
        if (enabledLevels.contains(level)) {
            Log.e("hottel " + level.name(), message);
            writeToFile(level, message);
        }
    }

    public static void v(LogLevel level, String message) {
        if (enabledLevels.contains(level)) {
            Log.v("hottel " +level.name(), message);
            writeToFile(level, message);

        }
    }

    public static void w(LogLevel level, String message) {
        if (enabledLevels.contains(level)) {
            Log.w("hottel " +level.name(), message);
            writeToFile(level, message);
        }
    }


}
