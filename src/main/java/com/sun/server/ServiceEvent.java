/*
 * Carries a Service and an optional shutdown message, restart flag and exception to
 * ServiceListener callbacks; package-private setters fill these in before delivery.
 */
package com.sun.server;

import java.util.EventObject;

public class ServiceEvent extends EventObject {

    private boolean restart = false;
    private String msg;
    private Service service;
    private Throwable exc;

    ServiceEvent(Service source) {
	super(source);
	service = source;
    }

    /**
     * EventObject rejects a null source, so a throwaway Object stands in until setService is
     * called.
     */
    ServiceEvent() {
	super(new Object());
    }

    void setService(Service service) {
	this.service = service;
    }

    void setMessage(String msg) {
	this.msg = msg;
    }

    void setRestart() {
	restart = true;
    }

    void setException(Throwable exc) {
	this.exc = exc;
    }

    /**
     * Reports the service, not the EventObject source, so it returns null for events built without
     * one.
     */
    public Object getSource() {
	if (service != null) return service;
	else return null;
    }

    public Service getService() {
	return service;
    }

    /**
     * Throws NullPointerException when no service was set.
     */
    public String getServiceName() {
	return service.toString();
    }

    public boolean isRestarting() {
	return restart;
    }

    public String getShutdownMessage() {
	return msg;
    }

    public Throwable getException() {
	return exc;
    }
}
