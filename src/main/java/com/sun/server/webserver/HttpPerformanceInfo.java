/*
 * Counts all requests and GET requests separately. update adds one request, reset sets both
 * counters to zero, and the getters are synchronized.
 */
package com.sun.server.webserver;

import javax.servlet.http.HttpServletRequest;

public class HttpPerformanceInfo
{
    HttpPerformanceInfo()
    {
    }

    volatile int totalRequests=0;
    volatile int getRequests=0;

    public synchronized int getTotalRequests()
    {
        return totalRequests;
    }
 
    public synchronized int getGetRequests()
    {
        return  getRequests;
    }

    void reset(HttpServletRequest req)
    {
        totalRequests=0;
        getRequests=0;
    }

    void update(HttpServletRequest req)
    {
        totalRequests++;
        // The method name is compared case-sensitively, so only "GET" raises getRequests. Every
        // other method counts only in the total.
        if (req.getMethod().equals("GET"))
        getRequests++;
    }

}
