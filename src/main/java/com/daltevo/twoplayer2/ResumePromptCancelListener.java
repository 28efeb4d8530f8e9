/*
 * Handles cancelling the resume prompt; nothing is done, so resumePromptHandler is not called for
 * either choice.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class ResumePromptCancelListener implements DialogInterface.OnCancelListener
{
	ResumePromptCancelListener(TwoPlayer2Activity.ResumePromptDialogFragment f)
	{
		fragment = f;
	}
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // nothing to do
    }
    
    final TwoPlayer2Activity.ResumePromptDialogFragment fragment;
}
