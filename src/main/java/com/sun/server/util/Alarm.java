package com.sun.server.util;

/**
 *  An alarm keeps track of the time at which a certain action should be
 *  performed and an object that should be invoked when that time comes.
 *  The time is specified in system milliseconds. The handler and callack
 *  are stored as opaque objects. Clients must not access them directly
 *  to ensure safety of operation. Users of this class should use the
 *  {@link AlarmManager} class to schedule and cancel alarms.
 *
 *  @see AlarmHandler
 *  @see AlarmManager */

public class Alarm {
    /**  The time at which the alarm occurs. This is in system milliseconds
     *   as returned by {@link System#currentTimeMillis} */
    protected long time;

    /** The handler that handles this alarm */
    protected AlarmHandler handler;

    /** Some data that the handler needs to handle this alarm */
    Object callback;
    
    // Sorted list, managed by {@link AlarmManager}.
    Alarm next;
    
    /**
     *  Create an alarm that occurs at <code>time</code> and is handled
     *  by <code>handler</code>. <code>time</code> is specified in system
     *  milliseconds. <code>callback</code> is arbitrary data that the
     *  handler needs to handle this alarm.
     *
     * @param callback the data passed along to the handler
     */
    public Alarm (long time, AlarmHandler handler, Object callback) {
	// time is an absolute value on the System.currentTimeMillis clock, and the manager keeps its
	// list sorted by this field.
	this.time = time;
	this.handler = handler;
	this.callback = callback;
    }

    /**
     *  Create an alarm that occurs at <code>time</code> and is handled
     *  by <code>handler</code>. <code>time</code> is specified in system
     *  milliseconds.
     *
     * @param time     the alarm time in system milliseconds
     * @param handler  the handler that handles this alarm
     */
    public Alarm (long time, AlarmHandler handler) {
	this (time, handler, null);
    }

    /**
     *  Create an alarm with the given <code>handler</code>.
     *
     * @param handler  the handler that handles this alarm
     */
    public Alarm (AlarmHandler handler) {
	// time stays 0 until setTime or setTimeFromNow is called, and an alarm at the head of the list
	// with time 0 is already due.
	this.handler = handler;
    }

    /**
     * Set the time of this alarm. This does not combine itself with an
     * {@link AlarmManager} and therefore does not alter its position in
     * an {@link AlarmManager}'s list!
     *
     * @param time     the alarm time in system milliseconds
     */
    public void setTime (long time) {
	// The manager only looks at the head and keeps the list sorted at insert, so changing the time
	// of a scheduled alarm can leave it out of order; cancel it, set the time, then schedule it
	// again.
	this.time = time;
    }

    /**
     * Set the time of this alarm. This does not combine itself with an
     * {@link AlarmManager} and therefore does not alter its position in
     * an {@link AlarmManager}'s list!
     *
     * @param time     the alarm delta in milliseconds
     */
    public void setTimeFromNow (long time) {
        // Example: a delta of 5000 at now 1000 gives time 6000. A negative delta gives a time that
        // is already due.
        this.time = System.currentTimeMillis() + time;
    }

    /**
     * Returns the time of this alarm.
     *
     * @return the alarm time in system milliseconds
     */
    public long getTime () {
	return time;
    }

    /** Get the callback object associated with this alarm
     *
     * @return a pointer to the callback object */

    public Object getCallback () {
	return callback;
    }
}
