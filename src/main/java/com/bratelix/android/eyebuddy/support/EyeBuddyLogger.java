/*
 * Keeps an in-memory log of at most 100 timestamped entries, each with an info, warning or error
 * category, and sends each new entry to the registered Handlers as a message. Entries are stored
 * only while logging is enabled. Disabling logging drops all stored entries and all handlers, so
 * consoles must register again. Methods touching the shared lists are synchronized on the logger.
 */
package com.bratelix.android.eyebuddy.support;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EyeBuddyLogger {
	public static final int LOG_CAT_INFO = 0;
	public static final int LOG_CAT_WARN = 1;
	public static final int LOG_CAT_ERROR = 2;
	
	/**
	 * Both arrays are indexed by the category value 0 to 2, so getLine throws for a category
	 * outside that range.
	 */
	private static final CharSequence[] logCatStrings = { "I", "W", "E" };
	private static final int[] logCatColors = {Color.BLUE, Color.YELLOW, Color.RED};
	
	public static final int HANDLER_MSG_NEW_ENTRY = 1;
	
	private static final int maxLines = 100;
	
	private Context context;
	
	private boolean logEnabled;
	
	private List<Handler> consoleHandlers;
	
	private List<LogEntry> logEntries;
	
	public EyeBuddyLogger(Context context) {
		this.context = context;
		this.logEnabled = false;
		this.logEntries = new ArrayList<LogEntry>();
		this.consoleHandlers = new ArrayList<Handler>();
	}
	
	public static class LogEntry {
		protected final long logTime;
		protected final CharSequence logMsg;
		protected final int logCat;
		protected static final CharSequence dateTimeFormat = "dd.MM.y kk:mm:ss";
		
		public LogEntry(CharSequence msg) {
			logCat = EyeBuddyLogger.LOG_CAT_INFO;
			logTime = System.currentTimeMillis();
			logMsg = msg;
		}
		
		public LogEntry(int category, CharSequence msg) {
			logCat = category;
			logTime = System.currentTimeMillis();
			logMsg = msg;
		}
		
		public final CharSequence getLine(Context context) {
			String result = new String();
			CharSequence dateTime = DateFormat.format(dateTimeFormat, logTime);
			CharSequence logCatString = EyeBuddyLogger.logCatStrings[this.logCat];
			
			result += dateTime + " " + logCatString + " " + logMsg + "\n";  
			
			SpannableString spanResult = new SpannableString(result);
			spanResult.setSpan(new ForegroundColorSpan(EyeBuddyLogger.logCatColors[this.logCat]), 
							   18, 
						       logCatString.length() + 18, 
						  	   0);
			
			return spanResult;
		}
	}
	
	public synchronized void addConsoleHandler(Handler h) {
		if ((h != null) && !consoleHandlers.contains(h)) {
			consoleHandlers.add(h);
		}
	}
	
	public synchronized int removeConsoleHandler(Handler h) {
		int result = 0;
		if (h != null) {
			// Loops until no copy is left and returns how many were removed; addConsoleHandler
			// refuses duplicates, so the result is 0 or 1.
			while(consoleHandlers.remove(h)) {
				result++;
			}
		}
		return result;
	}
	
	public final synchronized boolean isLogEnabled() {
		return logEnabled;
	}
	
	public synchronized void setLogEnabled(boolean value) {
		if (logEnabled != value) {
			logEnabled = value;
			// Only switching off clears state; since entries are added only while enabled,
			// switching on starts from an empty list.
			if (!logEnabled) {
				logEntries.clear();
				consoleHandlers.clear();
			}
		}
	}
	
	public synchronized void addEntry(LogEntry entry) {
		if (logEnabled) {
			int plannedToRemove = 0;
			// Drops the oldest entries until there is room; with 100 stored, one is removed before
			// the add, plannedToRemove becomes 1 and the size stays 100.
			while (logEntries.size() >= maxLines) {
				logEntries.remove(0);
				plannedToRemove++;
			}
			logEntries.add(entry);
			for(Handler handler: consoleHandlers) {
				// arg1 carries how many oldest entries this add dropped, and obj the new entry.
				handler.obtainMessage(HANDLER_MSG_NEW_ENTRY, plannedToRemove, 0, entry).sendToTarget();
			}
		}
	}
	
	public synchronized void populateTextView(TextView consoleView) {
		if (consoleView != null) {
			// The view is emptied as editable text before appending, so each call rebuilds the
			// whole console from the stored entries.
			consoleView.setText("", TextView.BufferType.EDITABLE);
			for(LogEntry entry: logEntries) {
				consoleView.append(entry.getLine(this.context));
			}
		}
	}
	
	@Override
	protected void finalize() {
		this.logEntries.clear();
		this.consoleHandlers.clear();
		try {
			super.finalize();
		} catch (Throwable e) {
			// do-nothing
		}
	}
}
