/*
 * Snapshots the copied, failed and total counts, the progress value and maximum, a message and a
 * by-item flag. When run, it forwards them unchanged to onProgressUpdate on the copy task's
 * service.
 */
package com.daltevo.twoplayerservice;

class CopyTaskProgressRunnable implements Runnable {
	
	CopyTaskProgressRunnable(CopyService.CopyTask copyTask, boolean byItem, int nCopied, int nFailed, int nTotal, int progress, int progressMax, String message) {
		this.copyTask = copyTask;
		// The constructor's byItem argument is stored as isSync and passed as the first argument
		// of onProgressUpdate.
		this.isSync = byItem;
		this.nCopied = nCopied;
		this.nFailed = nFailed;
		this.nTotal = nTotal;
		this.progress = progress;
		this.progressMax = progressMax;
		this.message = message;
	}
	
	final CopyService.CopyTask copyTask;
	private final boolean isSync;
	private final int nCopied;
	private final int nFailed;
	private final int nTotal;
	private final int progress;
	private final int progressMax;
	private final String message;
	
	public void run() {
		copyTask.privateCopyService.onProgressUpdate(isSync, nCopied, nFailed, nTotal, progress, progressMax, message);
	}
};
