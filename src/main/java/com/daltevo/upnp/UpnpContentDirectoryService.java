/*
 * Wraps the UPnP ContentDirectory service, built from a bundled minimal SCPD, and exposes its
 * Browse, Search and capability actions in two forms: callback-based begin methods and blocking
 * calls. Each method packs positional arguments into an Object array in the order the action
 * defines. It then calls the base class's beginInvokeAction or invokeAction and casts the
 * positional return values. Browse and Search results are accepted either as a ready Didl or as
 * XML text passed through Didl.parse. Parse failures become onError calls or a UpnpException.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.xml.sax.SAXException;

public class UpnpContentDirectoryService extends UpnpService
{
	public UpnpContentDirectoryService(Context context, ClientDeviceInfo clientInfo) throws UpnpException
	{
		super(context, clientInfo, "urn:schemas-upnp-org:service:ContentDirectory:1", R.raw.minimal_content_directory_scpd);
		
		// Must run after super has loaded the SCPD, because it looks up the Browse action by name.
		fixBrowseAction();
	}

	/**
	 * Sets isDidl on the Result argument of both the SCPD action and its prepared form; a missing
	 * Result argument or prepared action is simply skipped.
	 */
	private void fixBrowseAction()
	{
		// Set the Result=isDidl property in the "Browse" action.
		UpnpScpdAction action = getAction("Browse");
		UpnpScpdActionArgument argument = action.getArgument("Result");
		if (argument != null)
			argument.isDidl = true;
		
		PreparedScpdAction pAction = this.getPreparedAction("Browse");
		if (pAction != null)
		{
			PreparedScpdArgument pArgument = pAction.getArgument("Result");
			if (pArgument != null)
				pArgument.isDidl = true;
		}
	}

	///********* Content Directory Service Actions *************************************************************
	
	private static Object[] noArgs = new Object[] {  };

	//	beginGetSearchCapabilities
	public interface EndGetSearchCapabilities 
	{
		void onError(Exception error);
		void onResult(String searchCaps);
	}

	/**
	 * Errors thrown synchronously by beginInvokeAction reach the same onError callback as errors
	 * reported later, so callers handle one error path.
	 */
	public void beginGetSearchCapabilities(final EndGetSearchCapabilities callback)
	{
		try
		{
			beginInvokeAction("GetSearchCapabilities", noArgs, new EndInvokeAction()
			{
				public void OnEndInvokeAction(Exception error, Object[] returnArgs)
				{
					if (error != null)
					{
						callback.onError(error);
					}
					else
					{
						// The only return value, at position 0, is the SearchCaps string.
						String searchCaps = (String)returnArgs[0];
						callback.onResult(searchCaps);
					}
				}
			});
		}
		catch (UpnpException e)
		{
			callback.onError(e);
		}
	}

	
	//	beginGetSortCapabilities
	public interface EndGetSortCapabilities 
	{
		void onError(Exception error);
		void onResult(String sortCaps);
	}

	public void beginGetSortCapabilities(final EndGetSortCapabilities callback)
	{
		try
		{
			beginInvokeAction("GetSortCapabilities", noArgs, new EndInvokeAction()
			{
				public void OnEndInvokeAction(Exception error, Object[] returnArgs)
				{
					if (error != null)
					{
						callback.onError(error);
					}
					else
					{
						String sortCaps = (String)returnArgs[0];
						callback.onResult(sortCaps);
					}
				}
			});
		}
		catch (UpnpException e)
		{
			callback.onError(e);
		}
	}


	//	beginGetSystemUpdateID
	public interface EndGetSystemUpdateID 
	{
		void onError(Exception error);
		void onResult(long systemUpdateID);
	}

	public void beginGetSystemUpdateID(final EndGetSystemUpdateID callback)
	{
		try
		{
			beginInvokeAction("GetSystemUpdateID", noArgs, new EndInvokeAction()
			{
				public void OnEndInvokeAction(Exception error, Object[] returnArgs)
				{
					if (error != null)
					{
						callback.onError(error);
					}
					else
					{
						// The ID is read as an Integer and widened to long for the callback.
						int systemUpdateID = (Integer)returnArgs[0];
						callback.onResult(systemUpdateID);
					}
				}
			});
		}
		catch (UpnpException e)
		{
			callback.onError(e);
		}
	}

	public interface EndBrowseMetadata 
	{
		void onError(Exception error);
		void onResult(Didl browseResults, int numberReturned, int totalMatches, long updateID);
	}

	/**
	 * Holds the parsed DIDL plus NumberReturned (count), TotalMatches and UpdateID, filled from
	 * return positions 0 to 3 in that order.
	 */
	public class BrowseResult 
	{
		public Didl didl;
		public int count;
		public int totalMatches;
		public int updateID;
	};

	public void beginBrowseMetadata(String objectID, String filter, int startingIndex, int requestedCount, String sortCriteria, final EndBrowseMetadata callback)
	{
		// Order follows the Browse action: ObjectID, BrowseFlag, Filter, StartingIndex,
		// RequestedCount, SortCriteria; the flag "BrowseMetadata" asks about the object itself,
		// not its children.
		Object[] args = new Object[] 
        { 
				objectID, "BrowseMetadata", filter, startingIndex, requestedCount, sortCriteria 
        };
		
		try
		{
			beginInvokeAction("Browse", args, new EndInvokeAction()
			{
				public void OnEndInvokeAction(Exception error, Object[] returnArgs)
				{
					if (error != null)
					{
						callback.onError(error);
					}
					else
					{
						try
						{
							Didl didl;
							// Result may arrive already as a Didl or as raw XML text; both forms
							// are accepted.
							if (returnArgs[0] instanceof Didl)
								didl = (Didl)returnArgs[0];
							else
								didl = Didl.parse((String)returnArgs[0]);
							// Positions 1 to 3 are NumberReturned, TotalMatches and UpdateID, each
							// cast from Integer; UpdateID is widened to long.
							callback.onResult(didl, (Integer)returnArgs[1], (Integer)returnArgs[2], (Integer)returnArgs[3]);
						}
						catch (SAXException e)
						{
							callback.onError(e);
						}
					}
				}
			});
		}
		catch (UpnpException e)
		{
			callback.onError(e);
		}
	}
	
	public interface EndBrowseChildren 
	{
		void onError(Exception error);
		void onResult(Didl browseResults, int numberReturned, int totalMatches, long updateID);
	}

	public void beginBrowseChildren(String objectID, String filter, int startingIndex, int requestedCount, String sortCriteria, final EndBrowseChildren callback)
	{
		// Same order as beginBrowseMetadata, but "BrowseDirectChildren" lists the children of
		// objectID; startingIndex 0 with requestedCount 50 asks for the first fifty.
		Object[] args = new Object[] 
	    { 
				objectID, "BrowseDirectChildren", filter, startingIndex, requestedCount, sortCriteria 
	    };

		try
		{
			beginInvokeAction("Browse", args, new EndInvokeAction()
			{
				public void OnEndInvokeAction(Exception error, Object[] returnArgs)
				{
					if (error != null)
					{
						callback.onError(error);
					}
					else
					{
						try
						{
							Didl didl;
							if (returnArgs[0] instanceof Didl)
								didl = (Didl)returnArgs[0];
							else
								didl = Didl.parse((String)returnArgs[0]);
							callback.onResult(didl, (Integer)returnArgs[1], (Integer)returnArgs[2], (Integer)returnArgs[3]);
						}
						catch (SAXException e)
						{
							callback.onError(e);
						}
					}
				}
			});
		}
		catch (UpnpException e)
		{
			callback.onError(e);
		}
	}

	/**
	 * Blocking form of beginBrowseChildren; malformed DIDL becomes a UpnpException carrying the
	 * localized invalid-response message, with the SAXException kept as cause.
	 */
	public BrowseResult browseChildren(String objectID, String filter, int startingIndex, int requestedCount, String sortCriteria) throws UpnpException
	{
		Object[] args = new Object[] 
	    { 
				objectID, "BrowseDirectChildren", filter, startingIndex, requestedCount, sortCriteria 
	    };
		Object[] returnArgs = this.invokeAction("Browse", args);
		
		BrowseResult result = new BrowseResult();
		try
		{
			if (returnArgs[0] instanceof Didl)
				result.didl = (Didl)returnArgs[0];
			else
				result.didl = Didl.parse((String)returnArgs[0]);

			result.count = (Integer)returnArgs[1];
			result.totalMatches = (Integer)returnArgs[2];
			result.updateID = (Integer)returnArgs[3];
		}
		catch (SAXException e)
		{
			throw new UpnpException(context.getString(R.string.invalid_device_response_error), e);
		}
		
		return result;
	}

	
	public DidlItem browseMetadata(String objectID, String filter) throws UpnpException
	{
		// Passing null extraHeaders means no additional HTTP headers are added to the request.
		return browseMetadata(null, objectID, filter);
	}

	public DidlItem browseMetadata(Header[] extraHeaders, String objectID, String filter) throws UpnpException
	{
		Object[] args = new Object[] 
	    { 
				objectID, "BrowseMetadata", filter, 0, 0, ""
	    };
		Object[] returnArgs = this.invokeAction(extraHeaders, "Browse", args);
		
		DidlItem result;
		try
		{
			Didl didl;
			if (returnArgs[0] instanceof Didl)
				didl = (Didl)returnArgs[0];
			else
				didl = Didl.parse((String)returnArgs[0]);
			
			ArrayList<DidlObject> objects = didl.getItems();
			// An empty DIDL yields null rather than an exception; otherwise only the first object
			// is used.
			if (objects.size() == 0)
			{
				result = null;
			}
			else
			{
				DidlObject obj = objects.get(0);
				// Browsing a container ID throws here; this UpnpException is not caught by the
				// SAXException handler below and reaches the caller.
				if (!(obj instanceof DidlItem))
					throw new UpnpException("Metadata is for a container, not an item.");
				result = (DidlItem)obj;
			}
		}
		catch (SAXException e)
		{
			throw new UpnpException(context.getString(R.string.invalid_device_response_error), e);
		}
		
		return result;
	}

	public String getSearchCapabilities() throws UpnpException
	{
		// Blocking counterpart of beginGetSearchCapabilities; the empty array sends no input
		// arguments.
		Object[] returnArgs = this.invokeAction("GetSearchCapabilities", new Object[] { });
		return (String)returnArgs[0];
	}

	public String getSortCapabilities() throws UpnpException
	{
		Object[] returnArgs = this.invokeAction("GetSortCapabilities", new Object[] { });
		return (String)returnArgs[0];
	}

	public BrowseResult search(String containerId, String searchCriteria, String filter, int startingIndex, int maxReturned, String sortCriteria) throws UpnpException
	{
		// Search arguments go in order ContainerID, SearchCriteria, Filter, StartingIndex,
		// RequestedCount, SortCriteria; the reply is unpacked exactly like browseChildren.
		Object[] returnArgs = this.invokeAction("Search", new Object[] { containerId, searchCriteria, filter, startingIndex, maxReturned, sortCriteria });
		
		BrowseResult result = new BrowseResult();
		try
		{
			if (returnArgs[0] instanceof Didl)
				result.didl = (Didl)returnArgs[0];
			else
				result.didl = Didl.parse((String)returnArgs[0]);

			result.count = (Integer)returnArgs[1];
			result.totalMatches = (Integer)returnArgs[2];
			result.updateID = (Integer)returnArgs[3];
		}
		catch (SAXException e)
		{
			throw new UpnpException(context.getString(R.string.invalid_device_response_error), e);
		}
		
		return result;
	}


}
