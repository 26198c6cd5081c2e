package com.daldato.flashlight.util;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Drives the flash of legacy models, whose camera has no torch mode, through the hidden hardware
 * service. The constructor throws where that service is absent.
 */
public class TorchController {
    private final Object hardwareService;
    private final Method setFlashlightEnabled;

    public TorchController() throws Exception {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "hardware");
        Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
        hardwareService = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        setFlashlightEnabled = hardwareService.getClass().getMethod("setFlashlightEnabled", boolean.class);
    }

    public void setTorch(boolean on) {
        try {
            setFlashlightEnabled.invoke(hardwareService, on);
        } catch (Exception e) {
            Logger.e("TorchController", "Failed to set the flash", e);
        }
    }
}
