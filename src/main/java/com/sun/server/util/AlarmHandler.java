package com.sun.server.util;

/**
 *  An alarm handler handles {@link Alarm}s scheduled with an
 *  {@link AlarmManager}.
 *
 *  @see AlarmManager
 *  @see Alarm */

public interface AlarmHandler {
    /**
     *  Handle an alarm. This method is called by the {@link AlarmManager}.
     *  The current time is very likely close to the alarm's scheduled time,
     *  so the <code>handleAlarm</code> method should execute the desired
     *  action immediately.
     *
     *  <p><strong>Warning:</strong> If the <code>handleAlarm</code> method
     *  takes a long time to complete or throws an unchecked exception
     *  it is likely to affect scheduled alarms.
     *
     * @param alarm  the triggered alarm
     */
    public void handleAlarm (Alarm alarm);
}
