/*
 * Handles the start-over button of the resume prompt by calling resumePromptHandler with the same
 * media item but position 0.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class ResumeFromStartListener implements DialogInterface.OnClickListener
{
	ResumeFromStartListener(TwoPlayer2Activity.ResumePromptDialogFragment f)
	{
		fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
		TwoPlayer2Activity.resumePromptHandler(fragment.getActivity(), fragment.mediaItem, 0);
    }
    
    final TwoPlayer2Activity.ResumePromptDialogFragment fragment;
}
