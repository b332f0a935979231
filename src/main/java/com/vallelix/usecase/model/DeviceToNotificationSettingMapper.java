/*
 * Converts between a Device's per-type notification flags and privacy level and the coarser
 * NotificationSettings shown to the user, in both directions. fromDevice folds each
 * NotificationType into one NotificationOptions key, merging group, event and poll types into one
 * option each by OR-ing their flags. toDevice does the reverse and fans each grouped option out to
 * every type in its group, so a device-to-settings-to-device round trip makes all types in a group
 * equal. Privacy levels map LOW/SHOW_ALL, MEDIUM/SHOW_AUTHOR and HIGH/SHOW_NOTHING.
 */
package com.vallelix.usecase.model;

import androidx.core.util.Pair;

import com.vallelix.model.Device;
import com.vallelix.model.NotificationType;
import com.vallelix.usecase.model.notification.NotificationSettings;
import com.vallelix.usecase.model.notification.NotificationSettings.NotificationOptions;

import java.util.HashMap;
import java.util.Map;

public class DeviceToNotificationSettingMapper {

  /**
   * Package-private, so only code in com.vallelix.usecase.model can create one.
   */
  DeviceToNotificationSettingMapper() {
  }

  public NotificationSettings fromDevice(Device device) {
    return new NotificationSettings(
        mapToSettingsNotifications(device),
        mapToSettingsPrivacyLevel(device)
    );
  }

  /**
   * Type, device id and whitelabel flag are copied from previousDevice. The notification map is
   * rebuilt only from the settings, so device types with no matching option are not kept.
   * previousDevice must be non-null.
   */
  public Device toDevice(
      NotificationSettings setting,
      Device previousDevice
  ) {
    return new Device(
        previousDevice.getType(),
        previousDevice.getDeviceId(),
        mapToDeviceNotifications(setting),
        mapToDevicePrivacyLevel(setting.getPrivacyLevel()),
        previousDevice.getWhitelabelApp()
    );
  }

  /**
   * Entries whose type has no option come back as null and are skipped. Grouped types read the map
   * built so far, so the result does not depend on HashMap iteration order.
   */
  private HashMap<NotificationOptions, Boolean> mapToSettingsNotifications(Device device) {
    HashMap<NotificationOptions, Boolean> settingsNotifications = new HashMap<>();
    for (Map.Entry<NotificationType, Boolean> entry : device.getNotificationTypes().entrySet()) {
      Pair<NotificationOptions, Boolean> optionEntry =
          mapDeviceEntryToSettingsNotification(settingsNotifications, entry);
      if (optionEntry != null) {
        settingsNotifications.put(optionEntry.first, optionEntry.second);
      }
    }

    return settingsNotifications;
  }

  /**
   * Any level other than LOW or MEDIUM, including HIGH, becomes SHOW_NOTHING. A null level throws
   * NullPointerException from the switch.
   */
  private NotificationSettings.PrivacyLevel mapToSettingsPrivacyLevel(Device device) {
    return switch (device.getPrivacyLevel()) {
      case LOW -> NotificationSettings.PrivacyLevel.SHOW_ALL;
      case MEDIUM -> NotificationSettings.PrivacyLevel.SHOW_AUTHOR;
      default -> NotificationSettings.PrivacyLevel.SHOW_NOTHING;
    };
  }

  /**
   * Each option writes one or more device types. Options sharing no type cannot overwrite each
   * other, so entry order does not matter.
   */
  private HashMap<NotificationType, Boolean> mapToDeviceNotifications(NotificationSettings setting) {
    HashMap<NotificationType, Boolean> deviceNotifications = new HashMap<>();
    for (Map.Entry<NotificationOptions, Boolean> entry : setting.getNotifications().entrySet()) {
      mapSettingsEntryToDeviceNotification(deviceNotifications, entry);
    }
    return deviceNotifications;
  }

  /**
   * Null is rejected explicitly with IllegalArgumentException rather than left to the switch's
   * NullPointerException.
   */
  private Device.PrivacyLevel mapToDevicePrivacyLevel(NotificationSettings.PrivacyLevel privacyLevel) {
    if (privacyLevel == null) {
      throw new IllegalArgumentException("Device privacy level cannot be null");
    }
    return switch (privacyLevel) {
      case SHOW_NOTHING -> Device.PrivacyLevel.HIGH;
      case SHOW_AUTHOR -> Device.PrivacyLevel.MEDIUM;
      case SHOW_ALL -> Device.PrivacyLevel.LOW;
      default -> throw new IllegalArgumentException("Unsupported privacy level " + privacyLevel);
    };
  }

  /**
   * Returns the option and value to store for one device entry, or null when the type has no
   * option. Simple types map one to one. Grouped types merge with any value already stored for
   * their option.
   */
  private Pair<NotificationOptions, Boolean> mapDeviceEntryToSettingsNotification(
      HashMap<NotificationOptions, Boolean> settingsNotifications,
      Map.Entry<NotificationType, Boolean> entry
  ) {
    NotificationOptions option = null;
    Boolean isOptionEnabled = entry.getValue();
    switch (entry.getKey()) {
      case NEWS -> option = NotificationOptions.TIMELINE_NEWS;
      case ALERT_MENTION -> option = NotificationOptions.TIMELINE_MENTIONS;
      case ALERT_NEW_COMMENT -> option = NotificationOptions.COMMENTS_OWN_UPDATES;
      case ALERT_ALSO_COMMENTED -> option = NotificationOptions.COMMENTS_OTHER_UPDATES;
      case PRIVATE_MESSAGE -> option = NotificationOptions.PRIVATE_MESSAGES;
      case NEW_TIMELINE_UPDATE -> option = NotificationOptions.TIMELINE_NETWORK_UPDATES;
      case ALERT_NEW_UPDATE_TO_USER -> option = NotificationOptions.TIMELINE_PROFILE_UPDATES;

      //special case
      case ALERT_GROUP_INVITATION,
      ALERT_GROUP_MEMBERSHIP_APPROVAL,
      ALERT_GROUP_MEMBERSHIP_DENIAL,
      ALERT_GROUP_MEMBERSHIP_REQUEST,
      ALERT_ADDED_TO_GROUPS,
      ALERT_REMOVED_FROM_GROUPS -> {
        // Example: ALERT_GROUP_INVITATION=false seen first stores false;
        // ALERT_ADDED_TO_GROUPS=true then gives false|true = true, which overwrites it in the
        // caller.
        option = NotificationOptions.GROUP_MEMBERSHIP_CHANGES;
        isOptionEnabled = getAccumulatedValueForNotificationType(
            settingsNotifications,
            isOptionEnabled,
            option
        );
      }
      case ALERT_EVENT_LOCATION_CHANGED,
      ALERT_EVENT_CANCELED,
      ALERT_EVENT_DATE_TIME_CHANGED,
      ALERT_EVENT_INVITATION,
      ALERT_EVENT_DETAILS_CHANGED -> {
        option = NotificationOptions.EVENTS_CHANGES;
        isOptionEnabled = getAccumulatedValueForNotificationType(
            settingsNotifications,
            isOptionEnabled,
            option
        );
      }
      case ALERT_POLL_CREATED,
      ALERT_POLL_ENDED -> {
        option = NotificationOptions.POLLS_CHANGES;
        isOptionEnabled = getAccumulatedValueForNotificationType(
            settingsNotifications,
            isOptionEnabled,
            option
        );
      }

      //default cases
      default -> {
      }
    }
    return option != null ?
        Pair.create(option, isOptionEnabled) :
        null;
  }

  /**
   * Grouped options set every member type to the same value; this is how a mixed device state
   * becomes uniform after a round trip.
   */
  private static void mapSettingsEntryToDeviceNotification(
      HashMap<NotificationType, Boolean> deviceNotifications,
      Map.Entry<NotificationOptions, Boolean> entry
  ) {
    Boolean isOptionEnabled = entry.getValue();
    switch (entry.getKey()) {
      case TIMELINE_NEWS -> deviceNotifications.put(
          NotificationType.NEWS,
          isOptionEnabled
      );
      case TIMELINE_MENTIONS -> deviceNotifications.put(
          NotificationType.ALERT_MENTION,
          isOptionEnabled
      );
      case COMMENTS_OWN_UPDATES -> deviceNotifications.put(
          NotificationType.ALERT_NEW_COMMENT,
          isOptionEnabled
      );
      case COMMENTS_OTHER_UPDATES -> deviceNotifications.put(
          NotificationType.ALERT_ALSO_COMMENTED,
          isOptionEnabled
      );
      case PRIVATE_MESSAGES -> deviceNotifications.put(
          NotificationType.PRIVATE_MESSAGE,
          isOptionEnabled
      );
      case TIMELINE_PROFILE_UPDATES -> deviceNotifications.put(
          NotificationType.ALERT_NEW_UPDATE_TO_USER,
          isOptionEnabled
      );
      case TIMELINE_NETWORK_UPDATES -> deviceNotifications.put(
          NotificationType.NEW_TIMELINE_UPDATE,
          isOptionEnabled
      );
      case GROUP_MEMBERSHIP_CHANGES -> {
        deviceNotifications.put(NotificationType.ALERT_GROUP_INVITATION, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_GROUP_MEMBERSHIP_APPROVAL, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_GROUP_MEMBERSHIP_DENIAL, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_GROUP_MEMBERSHIP_REQUEST, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_ADDED_TO_GROUPS, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_REMOVED_FROM_GROUPS, isOptionEnabled);
      }
      case EVENTS_CHANGES -> {
        deviceNotifications.put(NotificationType.ALERT_EVENT_LOCATION_CHANGED, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_EVENT_CANCELED, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_EVENT_DATE_TIME_CHANGED, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_EVENT_INVITATION, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_EVENT_DETAILS_CHANGED, isOptionEnabled);
      }
      case POLLS_CHANGES -> {
        deviceNotifications.put(NotificationType.ALERT_POLL_CREATED, isOptionEnabled);
        deviceNotifications.put(NotificationType.ALERT_POLL_ENDED, isOptionEnabled);
      }
      default -> {
      }
    }
  }

  /**
   * OR-merges the new flag with any value already stored for the option: one enabled type enables
   * the whole option. With no previous value, the new flag is returned as is. A null flag throws
   * NullPointerException on unboxing.
   */
  private Boolean getAccumulatedValueForNotificationType(
      HashMap<NotificationOptions, Boolean> settingsNotifications,
      Boolean isOptionEnabled,
      NotificationOptions option
  ) {
    Boolean previousValue = settingsNotifications.get(option);
    if (previousValue != null) {
      isOptionEnabled = previousValue | isOptionEnabled;
    }
    return isOptionEnabled.booleanValue();
  }
}
