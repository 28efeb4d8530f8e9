/*
 * Exception that carries a numeric UPnP error code together with a readable message. The message
 * comes either from the caller or, for constructors given a Context, from Android string resources
 * via codeToMessage. Constructors that take a Throwable append its localized message after a
 * space; the Throwable itself is never passed to the superclass, so only its text survives.
 * getCode returns the stored number, so callers can branch on the code without parsing text.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.twoplayer2.R;

public class CodedUpnpException extends UpnpException
{
	private static final long serialVersionUID = -2016069091473831609L;
	
	/**
	 * Resolves the message from the code; for example, 501 becomes the action-failed resource
	 * string, and any unlisted code falls back to the unknown-error string.
	 */
	public CodedUpnpException(Context context, int code) 
	{
		this(code, codeToMessage(context, code));
	}

	/**
	 * Uses the caller's text as is, with no resource lookup, so this constructor works where no
	 * Context is available.
	 */
	public CodedUpnpException(int code, String message)
	{
		super(message);
		this.code = code;
	}
	
	/**
	 * The message is the resource text for the code, a space, then t's localized message; if that
	 * is null, string concatenation inserts the text null.
	 */
	public CodedUpnpException(Context context, int code, Throwable t)
	{
		super(codeToMessage(context, code) + " " + t.getLocalizedMessage());
		this.code = code;
	}
	
	/**
	 * The Context is not read here; the message is the caller's text joined to t's localized
	 * message by a space.
	 */
	public CodedUpnpException(Context context, int code, String message, Throwable t)
	{
		super(message + " " + t.getLocalizedMessage());
		this.code = code;
	}
	
	/**
	 * Control error codes in the UPnP numbering: 4xx, 5xx and 6xx are generic to any action, while
	 * the 7xx values below are defined per service.
	 */
	public static final int INVALID_ACTION					= 400;
	public static final int INVALID_ARGUMENTS 				= 402;
	public static final int ACTION_FAILED					= 501;
	public static final int ARGUMENT_VALUE_INVALID			= 600;
	public static final int ARGUMENT_VALUE_OUT_OF_RANGE		= 601;
	public static final int OPTIONAL_ACTION_NOT_IMPLEMENTED = 602;	
	public static final int OUT_OF_MEMORY 					= 603;
	public static final int HUMAN_INTERVENTION_REQUIRED		= 604;
	public static final int ARGUMENT_VALUE_TOO_LONG			= 605;
	public static final int ACTION_NOT_AUTHORIZED			= 606;
	public static final int SIGNATURE_FAILURE				= 607;
	public static final int SIGNATURE_MISSING 				= 608;
	public static final int NOT_ENCRYPTED 					= 609;
	public static final int INVALID_SEQUENCE 				= 610;
	public static final int INVALID_CONTROL_URL 			= 611;
	public static final int NO_SUCH_SESSION 				= 612;
	/**
	 * Gaps in the 7xx run, such as 703 to 707, 713 and 719, have no constant and map to the
	 * unknown-error message.
	 */
	public static final int TRANSITION_NOT_AVAILABLE 	    = 701;
	public static final int INVALID_TAG 					= 702;
	public static final int INVALID_SEARCH_CRITERIA 		= 708;
	public static final int INVALID_SORT_CRITERIA 			= 709;
	public static final int NO_SUCH_CONTAINER 				= 710;
	public static final int ILLEGAL_SEEK_TARGET 			= 711;
	public static final int BAD_METADATA 					= 712;
	public static final int ILLEGAL_MIME_TYPE 				= 714;
	public static final int RESOURCE_BUSY 					= 715;
	public static final int RESOURCE_NOT_FOUND 				= 716;
	public static final int PLAY_SPEED_NOT_SUPPORTED 		= 717;
	public static final int INVALID_INSTANCE_ID 			= 718;
	public static final int CANNOT_PROCESS_THE_REQUEST		= 720;
	
	/**
	 * Maps each constant to its localized string through the Context's resources; the Context must
	 * be non-null because every branch, including default, calls getString.
	 */
	private static String codeToMessage(Context context, int code)
	{
		String message;
		
		switch(code)
		{
		case INVALID_ACTION:
			message = context.getString(R.string.invalid_action_upnp_error);
			break;
		case INVALID_ARGUMENTS:
			message = context.getString(R.string.invalid_arguments_upnp_error);
			break;
		case ACTION_FAILED:
			message = context.getString(R.string.action_failed_upnp_error);
			break;
		case ARGUMENT_VALUE_INVALID:
			message = context.getString(R.string.argument_value_invalid_upnp_error);
			break;
		case ARGUMENT_VALUE_OUT_OF_RANGE:
			message = context.getString(R.string.argument_value_out_of_range_upnp_error);
			break;
		case OPTIONAL_ACTION_NOT_IMPLEMENTED:
			message = context.getString(R.string.optional_action_not_implemeneted_upnp_error);
			break;
		case OUT_OF_MEMORY:
			message = context.getString(R.string.out_of_memory_upnp_error);
			break;
		case HUMAN_INTERVENTION_REQUIRED:
			message = context.getString(R.string.human_intervention_required_upnp_error);
			break;
		case ARGUMENT_VALUE_TOO_LONG:
			message = context.getString(R.string.argument_value_too_long_upnp_error);
			break;
		case ACTION_NOT_AUTHORIZED:
			message = context.getString(R.string.action_not_authorized_upnp_error);
			break;
		case SIGNATURE_FAILURE:
			message = context.getString(R.string.signature_failure_upnp_error);
			break;
		case SIGNATURE_MISSING:
			message = context.getString(R.string.signature_missing_upnp_error);
			break;
		case NOT_ENCRYPTED:
			message = context.getString(R.string.not_encrypted_upnp_error);
			break;
		case INVALID_SEQUENCE:
			message = context.getString(R.string.invalid_sequence_upnp_error);
			break;
		case INVALID_CONTROL_URL:
			message = context.getString(R.string.invalid_control_url_upnp_error);
			break;
		case NO_SUCH_SESSION:
			message = context.getString(R.string.no_such_session_upnp_error);
			break;
		case TRANSITION_NOT_AVAILABLE:
			message = context.getString(R.string.transition_not_available_upnp_error);
			break;
		case INVALID_TAG:
			message = context.getString(R.string.invalid_tag_upnp_error);
			break;
		case INVALID_SEARCH_CRITERIA:
			message = context.getString(R.string.invalid_search_criteria_upnp_error);
			break; 
		case INVALID_SORT_CRITERIA:
			message = context.getString(R.string.invalid_sort_criteria_upnp_error);
			break;
		case NO_SUCH_CONTAINER:
			message = context.getString(R.string.no_such_container_upnp_error);
			break;
		case ILLEGAL_SEEK_TARGET:
			message = context.getString(R.string.illegal_seek_target_upnp_error);
			break;
		case BAD_METADATA:
			message = context.getString(R.string.bad_metadata_upnp_error);
			break; 
		case ILLEGAL_MIME_TYPE:
			message = context.getString(R.string.illegal_mime_type_upnp_error);
			break;
		case RESOURCE_BUSY:
			message = context.getString(R.string.resource_busy_upnp_error);
			break;
		case RESOURCE_NOT_FOUND:
			message = context.getString(R.string.resource_not_found_upnp_error);
			break;
		case PLAY_SPEED_NOT_SUPPORTED:
			message = context.getString(R.string.play_speed_not_supported_upnp_error);
			break;
		case INVALID_INSTANCE_ID:
			message = context.getString(R.string.invalid_instance_id_upnp_error);
			break;
		case CANNOT_PROCESS_THE_REQUEST:
			message = context.getString(R.string.cannot_process_the_request_upnp_error);
			break;
		default:
			message = context.getString(R.string.unknown_upnp_error);
			break;
		}
		
		return message;
	}
 
	/**
	 * Returns the code given at construction, even when it matched no constant and the message is
	 * the unknown-error text.
	 */
	public int getCode() { return code; }
	
	int code;
}
