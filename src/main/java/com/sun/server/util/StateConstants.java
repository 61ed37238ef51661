/*
 * Numbers service lifecycle states 0 through 8 and maps each one to a display name by indexing
 * stateNames, so every constant must equal its position in that array.
 */
package com.sun.server.util;

/**
 * Constants used for communicating state.
 */

public class StateConstants {
    
    public static final int STATE_STARTING         = 0;
    public static final int STATE_RUNNING          = 1;
    public static final int STATE_STOPPING         = 2;
    public static final int STATE_STOPPED          = 3;
    public static final int STATE_RESTARTING       = 4;
    public static final int STATE_ERROR_LOADING    = 5;
    public static final int STATE_ERROR_STARTING   = 6;
    public static final int STATE_ERROR_STOPPED    = 7;
    public static final int STATE_UNKNOWN          = 8;

    /**
     * The order must match the constants: for example, STATE_STOPPED is 3 and shows as "Not
     * Running".
     */
    private static final String[] stateNames = { 
	"Starting",
	"Running",
	"Stopping",
	"Not Running",
	"Restarting",
	"Cannot Load",
	"Cannot Start",
	"Terminated",
	"Unknown" 
    };

    public static String getStateName(int state) {
	if (isValidState(state)) {
	    return stateNames[state];
	}
	// Out-of-range values, such as -1 or 9, show as "Unknown" instead of throwing.
	return stateNames[STATE_UNKNOWN];
    }

    /**
     * Reverse lookup by exact, case-sensitive name. "Not Running" gives 3, while null or an
     * unmatched name gives STATE_UNKNOWN.
     */
    public static int getState(String stateName) {
	if (stateName != null) {
	    for (int i = 0; i < stateNames.length; i++) {
		if (stateName.equals(stateNames[i])) {
		    return i;
		}
	    }
	    return STATE_UNKNOWN;
	}
	return STATE_UNKNOWN;
    }

    public static boolean isValidState(int state) {
	return (state >= 0 && state < stateNames.length) ? true : false;
    }

    /**
     * Only starting, stopping and restarting count as transition states; the stable and error
     * states return false.
     */
    public static boolean isTransitionState(int state) {
	switch (state) {
	case STATE_STARTING:
	case STATE_STOPPING:
	case STATE_RESTARTING:
	    return true;
	default:
	    return false;
	}
    } 
	
    public static boolean isErrorState(int state) {
	switch (state) {
	case STATE_ERROR_LOADING:
	case STATE_ERROR_STARTING:
	case STATE_ERROR_STOPPED:
	    return true;
	default:
	    return false;
	}
    }
}
