/*
 * Loads a page of alerts for a network from the repository, drops alert types that are not shown,
 * and logs a warning listing mention alerts that have no embedded message type. Paging uses a
 * cursor: the creation time of the oldest alert already held is formatted as an instant string and
 * sent along, and a page shorter than the requested count is marked as the last one. isSupported
 * collects the bad mention alerts into alertsWithErrors during filtering, and reportErrors logs
 * and empties that list at the end of each filtered page.
 */
package com.vallelix.usecase;

import com.vallelix.model.Alert;
import com.vallelix.storage.repository.alert.AlertRepository;
import com.vallelix.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatterBuilder;

import javax.inject.Inject;

public class GetAlertsUseCase {

    public static final String TAG = "GetAlertsUseCase";

    public interface Listener {

        void onSuccess(List<Alert> listItems, boolean isLastPage);

        void onFailure(Throwable exception);
    }

    private final AlertRepository repository;
    /**
     * Filled by isSupported during one filter pass and emptied by reportErrors at the end of that
     * same pass.
     */
    private List<Alert> alertsWithErrors = new ArrayList<>();

    @Inject
    public GetAlertsUseCase(AlertRepository repository) {
        this.repository = repository;
    }

    public void getAlerts(String networkEid, Alert oldestAlert, int count, GetAlertsUseCase.Listener listener) {
        // Stays null when no oldest alert is given, so the repository gets no cursor.
        String lastAlertCreated = null;

        if (oldestAlert != null) {
            // appendInstant(3) prints the instant in UTC with exactly three fractional-second
            // digits, so the cursor keeps millisecond precision; Locale.US keeps the output in
            // ASCII digits.
            lastAlertCreated = new DateTimeFormatterBuilder().appendInstant(3).toFormatter().withLocale(Locale.US).format(oldestAlert.getCreated());
        }

        repository.getAlerts(networkEid, count, lastAlertCreated,
            alerts -> {
                // Uses the unfiltered size, so filtering cannot end paging early: asking for 20,
                // receiving 20 and dropping 3 delivers 17 items with isLastPage false.
                boolean isLastPage = alerts.size() < count;
                listener.onSuccess(filterUnsupportedAlerts(alerts, networkEid), isLastPage);
            },
            listener::onFailure);
    }

    private List<Alert> filterUnsupportedAlerts(List<Alert> alerts, String networkEid) {

        // A null list is passed through as null, and no report is logged for it.
        if (alerts == null) {
            return null;
        }

        List<Alert> filteredAlerts = new ArrayList<>();

        for (Alert alert : alerts) {
            if (isSupported(alert)) {
                filteredAlerts.add(alert);
            }
        }

        // Runs after the loop so it sees every mention alert flagged during this pass.
        reportErrors(networkEid);

        return filteredAlerts;
    }

    private void reportErrors(String networkEid) {

        // Nothing is logged when the pass flagged no mention alerts.
        if (alertsWithErrors.size() == 0) {
            return;
        }

        StringBuilder errorSB = new StringBuilder();

        errorSB.append("networkEid:");
        errorSB.append(networkEid);
        errorSB.append(", ");

        String alertEid, messageEid, created;
        for (Alert alert : alertsWithErrors) {
            if (alert != null) {
                alertEid = alert.getEid();
                // The message eid falls back to an empty string when the embedded object or its
                // message is missing.
                messageEid = alert.getEmbedded() != null && alert.getEmbedded().getMessage() != null ? alert.getEmbedded().getMessage().getEid() : "";
                created = alert.getCreated().toString();
            } else {
                alertEid = "";
                messageEid = "";
                created = "";
            }
            errorSB.append("{alertEid:");
            errorSB.append(alertEid);
            errorSB.append(", messageEid:");
            errorSB.append(messageEid);
            errorSB.append(", created:");
            errorSB.append(created);
            errorSB.append("}, ");
        }

        int size = alertsWithErrors.size();
        String errorsString = errorSB.toString();
        Logger.reportWarning(TAG, "Invalid Alerts in call: " + size + " (alertType=Mention, embedded message=null) " + errorsString);
        // Cleared after logging so the next page reports only its own entries.
        alertsWithErrors.clear();
    }

    private boolean isSupported(Alert alert) {
        // Null alerts and alerts with no type are dropped without being logged.
        if (alert == null || alert.getAlertType() == null)
            return false;

        String messageType = null;
        if (alert.getEmbedded() != null && alert.getEmbedded().getMessage() != null && alert.getEmbedded().getMessage().getMessageType() != null) {
            messageType = alert.getEmbedded().getMessage().getMessageType();
        }

        // Orphaned-group and membership-request alerts are always hidden; mention alerts need a
        // message type and are hidden when it is app_update; every other type is shown.
        switch (alert.getAlertType()) {
            case ORPHANED_GROUP:
            case GROUP_MEMBERSHIP_REQUEST:
                return false;
            case MENTION:
                // A mention with no message type is both hidden and queued for the warning.
                if (messageType == null) {
                    alertsWithErrors.add(alert);
                    return false;
                }
                return !messageType.equals("app_update");
            default:
                return true;
        }
    }
}
