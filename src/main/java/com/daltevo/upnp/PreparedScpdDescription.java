/*
 * Builds lookup structures once, in the constructor, from a parsed service description. It
 * produces a name-to-variable map, the subset of state variables that send events together with a
 * parallel array of their names, and a name-to-action map of prepared actions. Each prepared
 * argument takes its data type from its related state variable. An action whose argument names an
 * unknown state variable, or that has no name, is logged and dropped, and the other actions still
 * load. The getters then hand out these shared arrays and maps.
 */
package com.daltevo.upnp;

import com.daltevo.common.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class PreparedScpdDescription {
	UpnpScpdStateVariable [] stateVariables;
	/**
	 * Keyed by variable name; if two variables share a name, put keeps the later one.
	 */
	Hashtable<String, UpnpScpdStateVariable> scpdStateVariableMap;
	/**
	 * Holds only actions that prepared without an exception, so supportsAction is false for
	 * dropped ones; a repeated action name replaces the earlier entry.
	 */
	Hashtable<String, PreparedScpdAction> scpdActions;
	/**
	 * Keeps the original declaration order, filtered to variables with sendEvents set.
	 */
	UpnpScpdStateVariable [] eventedStateVariables;
	
	public PreparedScpdDescription(UpnpScpdDescription scpdDescription) {
		if( scpdActions == null ) {
			scpdStateVariableMap = new Hashtable<String, UpnpScpdStateVariable> ();
			scpdActions = new Hashtable<String, PreparedScpdAction> ();
			stateVariables = scpdDescription.stateVariables;
			// The map must be complete before actions are prepared, since each argument is
			// resolved through it below.
			for(UpnpScpdStateVariable stateVariable: scpdDescription.stateVariables) {
				scpdStateVariableMap.put(stateVariable.name, stateVariable);
			}
			ArrayList<UpnpScpdStateVariable> eventStateVariables = new ArrayList<UpnpScpdStateVariable>();
			for(UpnpScpdStateVariable stateVariable: scpdDescription.stateVariables) {
				if( stateVariable.sendEvents ) {
					eventStateVariables.add(stateVariable);
				}
			}
			eventedStateVariables = new UpnpScpdStateVariable[eventStateVariables.size()];
			// toArray fills the presized array and returns it, so both lines leave the same array.
			eventedStateVariables = eventStateVariables.toArray(eventedStateVariables);
			// Index i here names eventedStateVariables[i].
			eventedStateVariableNames = new String[eventedStateVariables.length];
			for(int i = 0; i < eventedStateVariableNames.length; ++i) {
				eventedStateVariableNames[i] = eventedStateVariables[i].name;
			}
			
			for(UpnpScpdAction scpdAction : scpdDescription.actions) {
				// The try is per action so one bad action is skipped without aborting the rest.
				try {
					PreparedScpdAction preparedAction = new PreparedScpdAction();
					preparedAction.name = scpdAction.name;
					PreparedScpdArgument [] preparedActionArguments = new PreparedScpdArgument[scpdAction.arguments.length];
					preparedAction.arguments = preparedActionArguments;
					for(int i = 0; i < preparedActionArguments.length; ++i) {
						UpnpScpdActionArgument scpdArgument = scpdAction.arguments[i];
						UpnpScpdStateVariable scpdVariable = scpdStateVariableMap.get(scpdArgument.relatedStateVariable);
						if( scpdVariable == null ) {
							throw new UpnpException(String.format("relatedStateVariable %s not found.", scpdArgument.relatedStateVariable));
						}
						// The argument's type comes from the related state variable, not from the
						// argument entry.
						PreparedScpdArgument preparedArgument = new PreparedScpdArgument(scpdVariable.dataType);
						if( scpdArgument.isDidl ) {
							preparedArgument.isDidl = true;
						}
						preparedActionArguments[i] = preparedArgument;
						preparedArgument.name = scpdArgument.name;
						preparedArgument.direction = scpdArgument.direction;
					}
					// Hashtable refuses null keys, so an unnamed action is rejected here and lands
					// in the log below.
					if( preparedAction.name == null ) {
						throw new Exception("Invalid action name.");
					}
					scpdActions.put(preparedAction.name, preparedAction);
				} catch(Exception e) {
					Log.error(String.format("Invalid action in Service Control action '%s'.", scpdAction.name), e);
				}
			}
		}
	}

	UpnpScpdStateVariable[] getStateVariables() {
		return stateVariables;
	}

	public UpnpScpdStateVariable getStateVariable(String name) {
		return scpdStateVariableMap.get(name);
	}
	
	public String [] getEventedStateVariableNames() {
		return eventedStateVariableNames;
	}
	
	private String [] eventedStateVariableNames;

	public UpnpScpdStateVariable[] getEventedStateVariables() {
		return eventedStateVariables;
	}

	public boolean supportsAction(String actionName) {
		return scpdActions.containsKey(actionName);
	}

	public PreparedScpdAction getAction(String myActionName) {
		return scpdActions.get(myActionName);
	}
}
