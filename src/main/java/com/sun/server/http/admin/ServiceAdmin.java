/*
 * Admin commands that act on this server's services. Each takes the invoking AdminServlet, the
 * reply stream and the query properties, and writes a success or failure header through the
 * servlet before any body. When an AdminUtil lookup yields null, the command returns without
 * writing anything further. Start, stop and restart first record a transition state in
 * ServiceManager. They then hand the real work to a ChangeState runnable on a new thread and reply
 * at once. Host and port changes either go through such a thread or are saved straight into the
 * service configuration.
 */
package com.sun.server.http.admin;

import com.sun.server.PropertyConfig;
import com.sun.server.ServerProcess;
import com.sun.server.Service;
import com.sun.server.ServiceEndpoint;
import com.sun.server.ServiceManager;
import com.sun.server.ServiceParameters;
import com.sun.server.http.AdminServlet;
import com.sun.server.http.HttpService;
import com.sun.server.util.ExProperties;
import com.sun.server.util.StateConstants;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
* This class encapsulates administrative operations which can be
* applied to a service.
*/
public class ServiceAdmin {
    /**
     * Replies success, then one service name per line, in the order ServiceManager.getServiceNames
     * returns them.
     */
    public void list(AdminServlet admin, ServletOutputStream out,
                     ExProperties params) throws IOException {
        admin.succeed(out);

        String[] serviceNames = ServiceManager.getServiceNames();
        for (int i = 0; i < serviceNames.length; i++) {
            out.println(serviceNames[i]);
        }
    }

    public void listStates(AdminServlet admin, ServletOutputStream out,
                           ExProperties params) throws IOException {
        admin.succeed(out);

        String[] serviceNames = ServiceManager.getServiceNames();
        for (int i = 0; i < serviceNames.length; i++) {
            // state reported for unknown services
            int state = StateConstants.STATE_ERROR_LOADING;

            // getState throws IllegalArgumentException for a name it does not know. Swallowing it
            // keeps the preset error-loading state for that line rather than aborting the whole
            // listing.
            try {
                state = ServiceManager.getState(serviceNames[i]);
            } catch (IllegalArgumentException e) {
            }

            // Each line has the form name.state=StateName, with the name taken from
            // StateConstants.getStateName.
            out.println(serviceNames[i] + ".state=" +
                        StateConstants.getStateName(state));
        }
    }

    /**
     * A service that is already running or restarting gets a plain success with no new thread, so
     * repeated start requests do not launch extra workers.
     */
    public void start(AdminServlet admin, ServletOutputStream out,
                      ExProperties params) throws IOException {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        String serviceName = AdminUtil.getServiceName(admin, out, params);
        AdminServlet.debug("Start service " + serviceName);

        try {
            int state = ServiceManager.getState(serviceName);
            if (state == StateConstants.STATE_RUNNING ||
                state == StateConstants.STATE_RESTARTING) {
                admin.succeed(out);
                return;
            }

            // The transition state is set before the thread starts, so a listStates call made
            // right after the reply reports starting rather than the old state.
            ServiceManager.setTransitionState(serviceName,
                StateConstants.STATE_STARTING);

            // start in a separate thread so the reply is not blocked
            ChangeState startService = new
                ChangeState(ServerProcess.getParameters().getServerName(),
                            serviceName, ChangeState.START_SERVICE);
            (new Thread(startService)).start();

            admin.succeed(out);

        } catch (Exception e) {
            // Any exception from reading or setting the state becomes a failure reply carrying its
            // message.
            admin.fail(out, e.getMessage());
        }
    }

    /**
     * Unlike start, the current state is not checked: every resolved service is marked stopping
     * and gets a stop thread.
     */
    public void stop(AdminServlet admin, ServletOutputStream out,
                     ExProperties params) throws IOException {
        String serverName = ServerProcess.getParameters().getServerName();
        String serviceName = AdminUtil.getServiceName(admin, out, params);

        // Both names are checked before the service lookup; if either is null, this method writes
        // nothing further.
        if (serverName == null || serviceName == null) {
            return;
        }

        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        AdminServlet.debug("Stop service " + serviceName);

        ServiceManager.setTransitionState(serviceName,
            StateConstants.STATE_STOPPING);

        ChangeState stopService = new
            ChangeState(serverName, serviceName, ChangeState.STOP_SERVICE);
        (new Thread(stopService)).start();

        admin.succeed(out);
    }

    /**
     * Only the service name is checked here; the service itself is not resolved, and the server
     * name is passed on as returned.
     */
    public void restart(AdminServlet admin, ServletOutputStream out,
                        ExProperties params) throws IOException {
        String serverName = ServerProcess.getParameters().getServerName();
        String serviceName = AdminUtil.getServiceName(admin, out, params);

        if (serviceName == null) {
            return;
        }

        AdminServlet.debug("Restart service " + serviceName);

        ServiceManager.setTransitionState(serviceName,
            StateConstants.STATE_RESTARTING);

        // restart in a separate thread so the reply is not blocked
        ChangeState restartService = new
            ChangeState(serverName, serviceName, ChangeState.RESTART_SERVICE);
        (new Thread(restartService)).start();

        admin.succeed(out);
    }

    public void getRoot(AdminServlet admin, ServletOutputStream out,
                        ExProperties params) throws IOException {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        admin.succeed(out);
        // The root is the single body line after the success header.
        out.println(service.getParameters().getServiceRoot());
    }

    public void flushCache(AdminServlet admin, ServletOutputStream out,
                           ExProperties params) throws IOException {
        HttpService service = AdminUtil.getHttpService(admin, out, params);
        if (service == null) {
            return;
        }

        // Only services that AdminUtil resolves as an HttpService reach the flush.
        service.flushRamCache();
        admin.succeed(out);
    }

    public void validateHostAndPort(AdminServlet admin, ServletOutputStream out,
                                    ExProperties params) throws IOException {
        // any host and port is accepted
        admin.succeed(out);
    }


    /**
     * Defaults come from the service's first endpoint, or "*" and 0 when getEndpoints returns
     * null. A query with only port=8081 therefore keeps the current interface.
     */
    public void changeHostAndPort(AdminServlet admin, ServletOutputStream out,
                                  ExProperties params) throws IOException {
        Service service = AdminUtil.getService(admin, out, params);
        if (service == null) {
            return;
        }

        ServiceEndpoint[] endpoints = null;
        String defaultHost = "*";
        int defaultPort = 0;

        endpoints = service.getEndpoints();
        if (endpoints != null) {
            defaultHost = endpoints[0].getInterface();
            defaultPort = endpoints[0].getPort();
        }

        ServiceParameters parameters = service.getParameters();

        String host = params.getProperty("host", defaultHost);
        int port = params.getProperty("port", defaultPort);
        boolean restart = params.getProperty("restart", false);

        PropertyConfig serviceConfig = service.getConfiguration();

        // On a non-admin server with restart=true, the ChangeState thread receives the
        // configuration and the new values. Every other case saves them under
        // endpoint.main.interface and endpoint.main.port.
        if (restart && (!admin.isAdminServer())) {
            ChangeState changeState =
                new ChangeState(ServerProcess.getParameters().getServerName(),
                                parameters.getName(),
                                serviceConfig, host, port, restart);
            (new Thread(changeState)).start();
        } else {
            ExProperties  cfgProperties = new ExProperties();
            cfgProperties.put("endpoint.main.interface", host);
            cfgProperties.setProperty("endpoint.main.port", port);
            // Save these properties in the service configuration.
            serviceConfig.setProperties(cfgProperties);
            
            // On the admin server the saved values take effect through restartAdminServer. On
            // other servers with restart=false they are only saved.
            if (admin.isAdminServer()) {
                ServerAdmin serverAdmin =
                    (ServerAdmin) admin.getCommandInstance("com.sun.server.http.admin.ServerAdmin");
                serverAdmin.restartAdminServer(admin);
            }
        }

        // Success is written once the thread has started or the configuration has been saved,
        // whichever branch ran.
        admin.succeed(out);
    }
}
