package com.sun.server.util;

/**
 *  The alarm manager schedules {@link Alarm}s to be handled by alarm
 *  handlers or cancels them. With its {@link java.lang.Runnable} interface,
 *  the alarm manager can be run as a separate thread, calling the handler's
 *  <code>handleAlarm</code> methods for the alarms it schedules.
 *
 *  @see Alarm
 *  @see AlarmHandler */

public class AlarmManager implements Runnable {
    // The current list of alarms
    private Alarm alarms;

    public void AlarmManager() {
    }

    /**
     *  Run the alarm manager by regularly handling triggered alarms.
     */
    public void run () {
	Alarm a;
	// getNextAlarm blocks until an alarm is due and never returns null, so this loop only ends if
	// a handler throws. The handler runs without the manager's lock, so it may schedule or cancel
	// alarms.
	while ((a = getNextAlarm()) != null)
	    a.handler.handleAlarm (a);
    }

    /**
     *  Schedule an {@link Alarm} for processing by an {@link AlarmHandler}.
     *  The scheduled <code>alarm</code> object should not be altered as
     *  long as it is registered with the manager.
     *
     * @param alarm  the alarm to schedule
     */
    public synchronized void schedule (Alarm alarm) {
	Alarm a = alarms;
	// New first entry
	if (a == null || alarm.time < a.time) {
	    alarm.next = a;
	    alarms = alarm;
	    // A new minimum timeout was created
	    notify();
	} else { 
	    // loop invariant: alarm.time >= a.time
	    Alarm next;
	    while (((next = a.next) != null) && alarm.time > next.time)
		a = next;
	    // Links alarm in before the first entry with a time not less than its own, which keeps the
	    // list in ascending order.
	    a.next = alarm; alarm.next = next;
	    // no need to notify
	}
    }
    
    /**
     *  Cancel an alarm.
     *
     * @param alarm  the alarm to cancel
     */
    public synchronized void cancel (Alarm alarm) {
	Alarm a = alarms;
	// First in the list?
	if (alarm == a) {
	    alarms = a.next;
	    // A new minimum timeout was created
	    notify();
	} else if (a != null) {
	    Alarm next;
	    while (((next = a.next) != null) && (alarm != next))
		a = next;
	    // An alarm that is not in the list is ignored.
	    if (next != null) 
		a.next = next.next;
	}
    }

    /**
     *  Cancel all alarms.
     */
    public synchronized void cancelAll () {
	alarms = null;
	// A new minimum timeout was created
	notify();
    }

    private synchronized Alarm getNextAlarm () {
	long t;
	while (true) {
	    if (alarms != null) {
		// wait(t) can return early on notify, interrupt or spuriously, so the loop rechecks the
		// head every time. Interrupts are swallowed.
		t = alarms.time - System.currentTimeMillis();
		if (t <= 0) {
		    Alarm alarm = alarms;
		    alarms = alarms.next;
		    return alarm;
		} else {
		    try { 
			wait (t);
		    } catch (InterruptedException e) {
		    }
		}
	    } else {
		try { 
		    // With no alarms this waits until schedule or cancel calls notify.
		    wait ();
		} catch (InterruptedException e) {
		}
	    }
	}
    }
}
