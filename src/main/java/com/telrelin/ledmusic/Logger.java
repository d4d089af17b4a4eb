/*
 * Formats each message with a timestamp and the calling file, line and method, then sends it to
 * Android's log. Every public wrapper calls log() directly, so the real caller sits two stack
 * frames up. When BuildConfig.DEBUG is true, every level goes to debug output and is also written
 * to a file; otherwise the level picks the log method.
 */
package com.telrelin.ledmusic;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	private static final String sLogTag = "ledmusic";
	private static final String sLogFile = "/sdcard/ledmusic.log";
	private enum Level {
		ERROR,
		WARNING,
		DEBUG,
		INFO
	}
	
	static public void log(Level l,  String msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		// The fixed index holds only when log() is reached through exactly one wrapper.
		StackTraceElement st[] = new Throwable().getStackTrace();
		// Skip log() and the public wrapper to report the original caller
		StackTraceElement c = st[2];
		final String s = String.format("[%s, %s:%d, %s]: %s", 
			sdf.format(new Date()), c.getFileName(), c.getLineNumber(), c.getMethodName(), msg);
		
		// In this branch the level is ignored.
		if (BuildConfig.DEBUG) {
			Log.d(sLogTag, s);
			Util.writeFile(sLogFile, s);
		} else {
			switch (l) {
			case ERROR:
				Log.e(sLogTag, s);
				break;
			case WARNING:
				Log.w(sLogTag, s);
				break;
			case DEBUG:
				Log.d(sLogTag, s);
				break;
			case INFO:
				Log.i(sLogTag, s);
				break;
			}
		}
	}
	static public void clear() {
		Util.removeFile(sLogFile);
	}
	
	static public void error(String msg) {
		log(Level.ERROR, msg);
	}
	
	static public void warning(String msg) {
		log(Level.WARNING, msg);
	}
	
	static public void debug(String msg) {
		log(Level.DEBUG, msg);
	}
	
	static public void info(String msg) {
		log(Level.INFO, msg);
	}
	
	/**
	 * The empty message records only the caller's location.
	 */
	static public void trace() {
		log(Level.INFO, "");
	}
	
	static public void except(Exception e){
		// A null exception message is printed as "null" by String.format.
		log(Level.ERROR, e.getMessage());
	}
}
