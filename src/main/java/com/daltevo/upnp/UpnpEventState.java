package com.daltevo.upnp;

import java.util.ArrayList;

/**
 * GENA state of a hosted service. setValue publishes at once; setLastChangeValue only stages a
 * value, and notifyChanged publishes what was staged. Each observer gets a fresh array of values
 * aligned with getStateVariableNames().
 */
public class UpnpEventState
{
	public static class StateVariable
	{
		private String name;
		private String extraAttributes;

		StateVariable(String name, String extraAttributes)
		{
			this.name = name;
			this.extraAttributes = extraAttributes;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Attributes written next to the value in a LastChange event, e.g. channel="Master"; or null.
		 */
		public String getExtraAttributes()
		{
			return extraAttributes;
		}
	}

	public interface Observer
	{
		void onChange(StateVariable[] stateVariables, String[] values);
	}

	private PreparedScpdDescription description;
	private ArrayList<StateVariable> variables = new ArrayList<StateVariable>();
	private ArrayList<String> values = new ArrayList<String>();
	private ArrayList<Observer> observers = new ArrayList<Observer>();
	private String lastChangeEventNamespace;
	private boolean changed;

	/**
	 * Without a LastChange list, the evented variables of the description are used; LastChange
	 * itself only carries the others, so it is never one of them. A description that events
	 * LastChange (RenderingControl) lists its other variables, each on the Master channel where
	 * its Get action takes a Channel (Volume channel="Master"), so subscribers get them all.
	 */
	public UpnpEventState(PreparedScpdDescription description, String[] lastChangeStateVariables)
	{
		this.description = description;
		if (lastChangeStateVariables != null)
		{
			for (String name : lastChangeStateVariables)
				addVariable(name, null);
		}
		else
		{
			for (String name : description.getEventedStateVariableNames())
				if (!name.equals("LastChange"))
					addVariable(name, null);
			if (description.getStateVariable("LastChange") != null)
				for (UpnpScpdStateVariable v : description.getStateVariables())
					if (!v.sendEvents && !v.name.startsWith("A_ARG_TYPE_"))
					{
						PreparedScpdAction get = description.getAction("Get" + v.name);
						addVariable(v.name, get != null && get.getArgument("Channel") != null ? "channel=\"Master\"" : null);
					}
		}
	}

	public static String BooleanToString(boolean value)
	{
		return value ? "1" : "0";
	}

	private int addVariable(String name, String extraAttributes)
	{
		variables.add(new StateVariable(name, extraAttributes));
		values.add(null);
		return variables.size() - 1;
	}

	/**
	 * A variable that is not yet listed is added if the SCPD declares it.
	 */
	private int indexOf(String name, String extraAttributes)
	{
		for (int i = 0; i < variables.size(); i++)
		{
			StateVariable v = variables.get(i);
			if (v.name.equals(name) && (extraAttributes == null ? v.extraAttributes == null : extraAttributes.equals(v.extraAttributes)))
				return i;
		}
		if (description.getStateVariable(name) == null)
			throw new IllegalArgumentException("Unknown state variable " + name);
		return addVariable(name, extraAttributes);
	}

	public synchronized void addObserver(Observer observer)
	{
		observers.add(observer);
	}

	public synchronized void removeObserver(Observer observer)
	{
		observers.remove(observer);
	}

	public synchronized StateVariable[] getStateVariableNames()
	{
		return variables.toArray(new StateVariable[variables.size()]);
	}

	public synchronized String[] getState(String[] reuse)
	{
		if (reuse == null || reuse.length != values.size())
			reuse = new String[values.size()];
		return values.toArray(reuse);
	}

	public boolean isLastChangeSemantics()
	{
		return lastChangeEventNamespace != null;
	}

	public String getLastChangeEventNamespace()
	{
		return lastChangeEventNamespace;
	}

	public void setLastChangeEventNamespace(String value)
	{
		lastChangeEventNamespace = value;
	}

	public synchronized String getValue(String name)
	{
		for (int i = 0; i < variables.size(); i++)
		{
			if (variables.get(i).name.equals(name))
				return values.get(i);
		}
		throw new IllegalArgumentException("Unknown state variable " + name);
	}

	public void setValue(String name, String value)
	{
		setValue(name, null, value);
	}

	public void setValue(String name, int value)
	{
		setValue(name, null, Integer.toString(value));
	}

	public void setValue(String name, String extraAttributes, int value)
	{
		setValue(name, extraAttributes, Integer.toString(value));
	}

	public synchronized void setValue(String name, String extraAttributes, String value)
	{
		stage(name, extraAttributes, value);
		notifyChanged();
	}

	public synchronized void setLastChangeValue(String name, String value)
	{
		stage(name, null, value);
	}

	public void setLastChangeValue(String name, int value)
	{
		setLastChangeValue(name, Integer.toString(value));
	}

	private void stage(String name, String extraAttributes, String value)
	{
		int index = indexOf(name, extraAttributes);
		if (value == null ? values.get(index) != null : !value.equals(values.get(index)))
		{
			values.set(index, value);
			changed = true;
		}
	}

	public synchronized void notifyChanged()
	{
		if (!changed)
			return;
		changed = false;
		StateVariable[] names = getStateVariableNames();
		for (Observer observer : observers)
			observer.onChange(names, getState(null));
	}
}
