package com.vallelix.storage.repository.device;

import com.vallelix.model.Device;

/** Callback-style push registration of this device; results arrive on the main thread. */
public interface DeviceRepository {
    /** The device as registered, or null when the server does not know it. */
    void getDevice(String deviceId, DeviceListener listener, ErrorListener errorListener);

    /** Registers the device or updates its settings. */
    void updateDevice(Device device, SuccessListener listener, ErrorListener errorListener);

    interface DeviceListener {
        void onSuccess(Device device);
    }

    interface SuccessListener {
        void onSuccess();
    }

    interface ErrorListener {
        void onFailure(Throwable error);
    }
}
