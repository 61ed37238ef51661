/*
 * Checks on each scheduled alarm whether the license date has been reached and shuts the HTTP
 * service down if so; otherwise it reschedules the same alarm with the same delay. Every instance
 * shares one static alarm manager, which runs on its own thread started when the class loads.
 */
package com.sun.server.webserver;

import com.sun.server.Service;
import com.sun.server.util.Alarm;
import com.sun.server.util.AlarmHandler;
import com.sun.server.util.AlarmManager;

import java.util.Date;

class License implements AlarmHandler {
    HttpService service;
	Date date;
	protected static AlarmManager am;

	static {
		am = new AlarmManager();
		(new Thread(am, "License Alarm Manager")).start();
	}

	License(Service service, Date date) {
		this.service = (HttpService)service;
		this.date = date;
		Alarm alarm = new Alarm(this);
		alarm.setTimeFromNow(86400000L);
		am.schedule(alarm);
	}

	public void handleAlarm(Alarm alarm) {
		// The alarm's own scheduled time is compared, not the current clock.
		if (alarm.getTime() >= date.getTime()) {
			System.out.println("The service license has expired on " +
							   date.toString());
			System.out.println("Please see the Java Web Server homepage at");
			System.out.println("http://www.vendor.example/products/web-server/");
			System.out.println("to obtain a new, unexpired copy of this " +
							   "software.");
			service.shutdown();
		}
		else {
			alarm.setTimeFromNow(86400000L);
			am.schedule(alarm);
		}
	}
}
