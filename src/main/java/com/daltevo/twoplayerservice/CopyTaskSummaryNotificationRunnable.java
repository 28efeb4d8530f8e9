/*
 * Captures status, message, summary text and log result. When run, it forwards them to
 * showCompletionNotification on the copy task's service, the same call the final-message runnable
 * makes.
 */
package com.daltevo.twoplayerservice;

class CopyTaskSummaryNotificationRunnable implements Runnable {
	
	CopyTaskSummaryNotificationRunnable(CopyService.CopyTask copyTask, int finalStatus, String message, String finalMessage, String logResult) {
		this.copyTask = copyTask;
		this.status = finalStatus;
		this.message = message;
		// The finalMessage argument is kept as finalSummary and passed as the third argument.
		this.finalSummary = finalMessage;
		this.logResult = logResult;
	}
	final CopyService.CopyTask copyTask;
	private final int status;
	private final String message;
	private final String finalSummary;
	private final String logResult;
	
	public void run() {
		copyTask.privateCopyService.showCompletionNotification(status, message, finalSummary, logResult);
	}
};
