/*
 * Captures a final status, message, final message and log result when constructed. When run, it
 * passes them unchanged to showCompletionNotification on the copy task's service.
 */
package com.daltevo.twoplayerservice;

class CopyTaskFinalMessageNotificationRunnable implements Runnable {
	
	CopyTaskFinalMessageNotificationRunnable(CopyService.CopyTask copyTask, int finalStatus, String message, String finalMessage, String logResult) {
		this.copyTask = copyTask;
		this.status = finalStatus;
		this.message = message;
		this.finalMessage = finalMessage;
		this.logResult = logResult;
	}
	final CopyService.CopyTask copyTask;
	private final int status;
	private final String message;
	private final String finalMessage;
	private final String logResult;
	public void run() {
		// The arguments go in constructor order: status, message, final message, log result.
		copyTask.privateCopyService.showCompletionNotification(status, message, finalMessage, logResult);

	}
};
