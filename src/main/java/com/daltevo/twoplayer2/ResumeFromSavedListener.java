/*
 * Handles the resume button of the resume prompt by passing the fragment's media item and its
 * saved resumePosition to resumePromptHandler.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class ResumeFromSavedListener implements DialogInterface.OnClickListener
{
	ResumeFromSavedListener(TwoPlayer2Activity.ResumePromptDialogFragment f)
	{
		fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
 		TwoPlayer2Activity.resumePromptHandler(fragment.getActivity(), fragment.mediaItem, fragment.resumePosition);
    }
    
    final TwoPlayer2Activity.ResumePromptDialogFragment fragment;
}
