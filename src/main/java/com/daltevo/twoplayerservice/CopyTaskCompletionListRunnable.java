/*
 * Runs a batch of completed-task intents through the copy task's service, calling onTaskComplete
 * once per intent, in list order.
 */
package com.daltevo.twoplayerservice;

import android.content.Intent;

import java.util.ArrayList;

class CopyTaskCompletionListRunnable implements Runnable {
	
	CopyTaskCompletionListRunnable(CopyService.CopyTask copyTask, ArrayList intentArgs) {
		this.copyTask = copyTask;
		this.completedIntents = intentArgs;
	}
	
	final CopyService.CopyTask copyTask;
	private final ArrayList completedIntents;
	
	public void run() {
		// Each list element is cast to Intent, so a non-Intent element throws ClassCastException
		// and stops the rest.
		for (int i=0; i<completedIntents.size(); i++) {
			copyTask.privateCopyService.onTaskComplete((Intent)completedIntents.get(i));
		}
	}
};
