/*
 * Keeps a newest-first list of sync log entries and an index file that stores one entry per line.
 * Each entry points to a numbered ".log" file holding its full text. The constructor reads the
 * index. addLogFile drops the oldest entry and its file when the list is full, writes the text
 * into a free numbered file, puts the new entry at the front, then rewrites the index through
 * saveSyncLogFiles. getLogFiles hands out the live list itself.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.common.Directories;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class SyncLogFiles
	{
	private static final int MAX_LOG_FILES = 10;
	
	/**
	 * Index 0 is the most recent entry, and the last index is the oldest.
	 */
	ArrayList<LogFile> logFiles = new ArrayList<LogFile>();
	
	Context context;
	
	public SyncLogFiles(Context ctx)
		{
		context = ctx;
		// A missing or unreadable index is logged and leaves the list empty or partly filled, so
		// construction itself does not fail.
		try
			{loadSyncLogFiles();}
		catch (Exception x)
			{Log.error(x);}
		}
	
	private Context getContext()
		{return context;}

	private File getFile()
		{
		File dir = Directories.getInternalStorageDirectory(getContext(), "logFiles");
		return new File(dir, "logFiles");
		}
	
	private File getLogFileName()
		{
		File dir = Directories.getInternalStorageDirectory(getContext(), "logFiles");
		// Tries 1.log through 11.log and returns the first path that no entry names, comparing
		// full path strings. It returns null if all eleven are in use.
		for (int i = 1; i < MAX_LOG_FILES + 2; ++i)
			{
			File file = new File(dir, i + ".log");
			boolean inUse = false;
	
			String t = file.toString();
			for (LogFile logFile : logFiles)
				if (logFile.getFileName().equals(t))
					{inUse = true; break;}
			
			if (inUse)
				continue;
			return file;
			}
		return null;
		}
	
	public List<LogFile> getLogFiles()
		{
		return logFiles;
		}
	
	public void saveSyncLogFiles() throws IOException
		{
		File file = getFile();
		// Each save rewrites the whole index from the in-memory list.
		file.delete();
		
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Utility.getUtf8Charset()));
		try
			{
			for (LogFile logFile : logFiles)
				{w.write(logFile.toString()); w.write("\n");}
			}
		finally
			{Utility.safeClose(w);}
		}
	
	private void loadSyncLogFiles() throws IOException
		{
		File file = getFile();
		
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), Utility.getUtf8Charset()));
		try
			{
			// Reads to end of file; a line that fails to parse is logged and skipped, so one bad
			// line does not lose the rest.
			for ( ; ; )
				{
				String line = r.readLine();
				if (line == null)
					break;
				try
					{logFiles.add(new LogFile(line));}
				catch (Exception x)
					{Log.error(x);}
				}
			}
		finally
			{Utility.safeClose(r);}
		}

	public void addLogFile(String title, String summary, String data) throws IOException
		{
		// At the limit, the last entry (the oldest) and its file are removed first, which frees
		// its number for getLogFileName to reuse.
		if (logFiles.size() >= MAX_LOG_FILES)
			{
			int i = logFiles.size() - 1;
			LogFile t = logFiles.get(i);
			logFiles.remove(i);
			File file = new File(t.getFileName());
			file.delete();
			}
		
		File logFile = getLogFileName();
		// Clears any stale file left at the chosen path by an entry that is no longer listed.
		logFile.delete();
		
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), Utility.getUtf8Charset()), 8096);
		try
			{w.write(data);}
		finally
			{Utility.safeClose(w);}

		// The full path string is stored because getLogFileName matches entries against it.
		LogFile entry = new LogFile(System.currentTimeMillis(), title, summary, logFile.toString());
		logFiles.add(0, entry);
		
		saveSyncLogFiles();		
		}
	
	/**
	 * One index line, made of the date in milliseconds, the title, the summary and the file path,
	 * separated by '|'.
	 */
	public static class LogFile
		{
		private long date;
		private String title;
		private String summary;
		private String fileName;
		
		public LogFile(String strValue)
			{
			// Needs at least four '|'-separated fields; a shorter line or a non-numeric date
			// throws, and loadSyncLogFiles catches and logs that.
			String[] t = strValue.split("\\|");
			date = Long.parseLong(t[0]);
			title = t[1];
			summary = t[2];
			fileName = t[3];
			}
		
		public LogFile(long date,String title,String summary,String fileName)
			{
			this.date = date;
			this.title = title;
			this.summary = summary;
			this.fileName = fileName;
			}
		
		@Override
		public String toString()
			{
			// Title and summary are cleaned so they cannot add separators or line breaks; for
			// example, title "A|B" is saved as "A B". The path is written unchanged.
			return Long.toString(date) + "|" + clean(title) + "|" + clean(summary) + "|" + fileName;
			}
		
		private static String clean(String s)
			{
			if (s == null)
				return null;
			return s.replace('|', ' ').replace('\n', ' ').replace('\r', ' ');
			}

		public long getDate()
			{return date;}
		
		public String getFileName()
			{return fileName;}
		
		public String getTitle()
			{return title;}
		
		public String getSummary()
			{return summary;}
		}
	}
