package com.vallelix.storage.repository.alert;

import com.vallelix.model.Alert;

import java.util.List;

/** Callback-style alerts of the user; results arrive on the main thread. */
public interface AlertRepository {
    /** The newest count alerts created before lastAlertCreated (ISO instant), or the newest at all when null. */
    void getAlerts(String networkEid, int count, String lastAlertCreated, AlertsListener listener, ErrorListener errorListener);

    interface AlertsListener {
        void onSuccess(List<Alert> alerts);
    }

    interface ErrorListener {
        void onFailure(Throwable error);
    }
}
