/*
 * Parses a DLNA protocolInfo string of colon-separated fields, or only its fourth field, into
 * protocol, MIME type, profile name, CI value, an operations bit set and a 32-bit flags word. The
 * constructors fill the fields and parseDlnaProperties decodes the semicolon-separated NAME=value
 * pairs of the fourth field; callers test getOP and getFlags against the DLNA_ORG_OPERATION_ and
 * FLAGS_ constants.
 */
package com.daltevo.upnp;

public class DlnaProtocolInfo 
{
	/**
	 * For "http-get:*:audio/mpeg:DLNA.ORG_OP=01", the parts are protocol "http-get", MIME
	 * "audio/mpeg", and the fourth part is parsed. With fewer than four parts, ci stays -1 and op
	 * stays 0.
	 */
	public DlnaProtocolInfo(String protocolInfo)
	{
		if(protocolInfo == null)
			return;
		String parts[] = protocolInfo.split(":");
		if(parts != null)
		{
			if(parts.length >= 3)
			{
				protocol = parts[0];
				mimeType = parts[2];
			}
					
			if(parts.length >= 4)
				parseDlnaProperties(parts[3]);
		}
	}
	
	public DlnaProtocolInfo(String mimeType, String dlnaExtensions)
	{
		this.mimeType = mimeType;
		op = -1;
		parseDlnaProperties(dlnaExtensions);
	}
	
	public DlnaProtocolInfo()
	{
	}
	
	/**
	 * Resets ci to 0 and op to -1 first, so after a call op is -1 exactly when no DLNA.ORG_OP pair
	 * was decoded. Pairs without '=' and unknown names are skipped.
	 */
	public void parseDlnaProperties(String dlnaExtensions)
	{
		ci = 0;
		op = -1;
		
		if(dlnaExtensions != null)
		{
			String parts[] = dlnaExtensions.split(";");
			for(String part : parts)
			{
				int nPos = part.indexOf('=');
				if(nPos != -1)
				{
					String name = part.substring(0, nPos);
					String value = part.substring(nPos+1);
					if(name.equals("DLNA.ORG_PN"))
					{
						profileName = value;
					}
					else if(name.equals("DLNA.ORG_CI"))
					{
						try
						{
							ci = Integer.parseInt(value);
						}
						catch(Exception x) {}
					}
					else if(name.equals("DLNA.ORG_OP"))
					{
						// The first digit sets TIMESEEK and the second sets RANGE: "01" gives 1,
						// and "11" gives 3. A one-character value throws after the first test, and
						// the exception is swallowed, so "1" leaves op at 2.
						try
						{
							op = 0;
							
							if(value.charAt(0) == '1')
								op |= DLNA_ORG_OPERATION_TIMESEEK;
							if(value.charAt(1) == '1')
								op |= DLNA_ORG_OPERATION_RANGE;
						}
						catch(Throwable t) {}
					}
					else if(name.equals("DLNA.ORG_FLAGS"))
					{
						// Reads the first eight hex digits, most significant first: "01700000..."
						// gives 0x01700000. Flags is assigned only after all eight are read, so a
						// shorter value leaves it unchanged.
						int result = 0;
						try
						{
							for(int i = 0; i < 8; i++)
							{
								char c = value.charAt(i);
								int v = fromHex(c);
								result |= v << (7 - i) * 4;
							}
							flags = result;
						}
						catch(Throwable t) {}
					}
				}
			}
		}
	}
	
	/**
	 * Any non-hex character counts as digit 0 instead of failing.
	 */
	private static int fromHex(char c)
	{
		if(c >= '0' && c <= '9')
			return c - '0';
		else if(c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		else if(c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		else 
			return 0;
	}
	
	public String getProtocol() { return protocol; }
	public String getMimeType() { return mimeType; }
	public String getProfileName() { return profileName; }
	public boolean getIsTranscoded() { return ci == 1; }
	/**
	 * Flags is an int, so a word with the top bit set, such as FLAGS_senderPaced, is returned here
	 * as a negative long.
	 */
	public long getFlags() { return flags; }
	public int getOP() { return op; }
	
	String protocol;
	String mimeType;
	String profileName;
	/**
	 * -1 marks a string that never reached parseDlnaProperties; after parsing, an absent or
	 * unparsable CI leaves 0.
	 */
	int ci = -1;
	int op = DLNA_ORG_OPERATION_NONE;
	int flags;
	
	public final static int DLNA_ORG_OPERATION_NONE = 0;
	public final static int DLNA_ORG_OPERATION_RANGE = 1;
	public final static int DLNA_ORG_OPERATION_TIMESEEK = 2;
	
    public final static int FLAGS_senderPaced				= 0x80000000;
    public final static int FLAGS_lsopTimeBasedSeekSupported = 0x40000000;
    public final static int FLAGS_lsopByteBasedSeekSupported = 0x20000000;
    public final static int FLAGS_playcontainerSupported     = 0x10000000;
    public final static int FLAGS_s0IncreasingSupported      = 0x08000000;
    public final static int FLAGS_sNIncreasingSupported      = 0x04000000;
    public final static int FLAGS_rtspPauseSupported         = 0x02000000;
    public final static int FLAGS_streamingTransferModeSupported = 0x01000000;
    public final static int FLAGS_interactiveTransferModeSupported = 0x00800000;
    public final static int FLAGS_backgroundTransferModeSupported = 0x00400000;
    public final static int FLAGS_connectionStallingSupported      = 0x00200000;
    public final static int FLAGS_dlnaVersion15Supported           = 0x00100000;
}
