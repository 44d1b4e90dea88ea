package com.sollatix.checkinbeauty.settings;

/**
 * One row of the service list: a service name taken from the checkin or servicepreferences table.
 */
public class Service {
    private String service;

    public Service(String service) {
        this.service = service;
    }

    // service
    public String getService() {
        return service;
    }
}
