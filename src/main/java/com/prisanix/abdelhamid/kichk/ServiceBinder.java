package com.prisanix.abdelhamid.kichk;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service returns from onBind; it hands the bound caller the service itself.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
