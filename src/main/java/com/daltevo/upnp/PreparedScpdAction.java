/*
 * Holds an action's name and its prepared arguments, with lookup by name and a count of outbound
 * arguments.
 */
package com.daltevo.upnp;

public class PreparedScpdAction
{
    public String getName()
    {
        return name;
    }

    String name;
    PreparedScpdArgument[] arguments;

    public void setArguments(PreparedScpdArgument[] value)
    {
        arguments = value;
    }

    public PreparedScpdArgument getArgument(String name)

    {
    	// Linear search by exact name that returns null when nothing matches; setArguments must
    	// have run first.
    	for (PreparedScpdArgument arg : arguments)
    	{
    		if (arg.name.equals(name))
    			return arg;
    	}
    	
    	return null;
    }
    

    public PreparedScpdArgument[] getArguments()
    {
        return arguments;
    }

    /**
     * Counts the arguments whose direction is Out.
     */
    public int getNumberOfOutParameters()
    {
        int cnt = 0;
        for (int ix = 0; ix < arguments.length; ++ix)
        {
            if (arguments[ix].direction == UpnpScpdActionArgumentDirection.Out)
            {
                ++cnt;
            }
        }

        return cnt;
    }
}
