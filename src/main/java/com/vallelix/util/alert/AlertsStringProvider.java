/*
 * Maps alert attributes to Android string or plurals resource ids for notification text. The
 * attributes are a post, entity or group type string, sometimes with a count of people, or an
 * Alert.AlertType value. The class holds no fields, so each method is an independent lookup and
 * calls can be made in any order. String-keyed methods return 0 for a null key, and most also
 * return 0 for an unrecognised key. The three group-membership methods instead fall back to a
 * generic group string. Count-taking methods choose among three ids: exactly one person, exactly
 * two, or every other count.
 */
package com.vallelix.util.alert;

import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;

import com.vallelix.model.Alert;

import nl.vallelix.socrates.R;

/**
 * Has no state and reads only the generated R constants, so one instance can be shared freely. A
 * result of 0 is never a real resource id, and callers should test for it before handing the value
 * to a resource lookup.
 */
public class AlertsStringProvider {

    /**
     * Resolves the text for the post owner commenting on their own post. It accepts five post
     * types: update, news, poll, event and file. Matching uses String.equals, so keys are
     * case-sensitive; "Update", or "app_update" which other methods here accept, yields 0.
     */
    public @StringRes int getAuthorCommentedId(@Nullable String postType) {
        // Switching on a null String throws NullPointerException, so this guard turns a missing
        // type into the 0 result instead; every string-keyed method repeats it for the same
        // reason.
        if (postType == null) {
            return 0;
        }

        switch (postType) {
            case "update":
                return R.string.NOTIFICATION_ALERT_OWNER_ALSO_COMMENTED_UPDATE;
            case "news":
                return R.string.NOTIFICATION_ALERT_OWNER_ALSO_COMMENTED_NEWS;
            case "poll":
                return R.string.NOTIFICATION_ALERT_OWNER_ALSO_COMMENTED_POLL;
            case "event":
                return R.string.NOTIFICATION_ALERT_OWNER_ALSO_COMMENTED_EVENT;
            case "file":
                return R.string.NOTIFICATION_ALERT_OWNER_ALSO_COMMENTED_FILE;
        }

        // Reached for any non-null key that no case above matched.
        return 0;
    }

    /**
     * Chooses first by post type, then by how many people commented, giving fifteen possible ids
     * over the same five types as getAuthorCommentedId. Example: ("poll", 5) skips cases 1 and 2
     * and returns MULTIPLE_EXTRA_NEW_COMMENTED_POLL.
     */
    public @StringRes int getNewCommentId(@Nullable String postType, int commenterCount) {
        if (postType == null) {
            return 0;
        }

        switch (postType) {
            case "update":
                // Only counts of exactly 1 and 2 have their own strings. A count of 0, a negative
                // count and any count of 3 or more all take the default EXTRA variant, so even 0
                // produces a multi-commenter text rather than 0.
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_NEW_COMMENTED_UPDATE;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_NEW_COMMENTED_UPDATE;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_NEW_COMMENTED_UPDATE;
                }
            case "news":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_NEW_COMMENTED_NEWS;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_NEW_COMMENTED_NEWS;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_NEW_COMMENTED_NEWS;
                }
            case "poll":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_NEW_COMMENTED_POLL;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_NEW_COMMENTED_POLL;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_NEW_COMMENTED_POLL;
                }
            case "event":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_NEW_COMMENTED_EVENT;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_NEW_COMMENTED_EVENT;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_NEW_COMMENTED_EVENT;
                }
            case "file":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_NEW_COMMENTED_FILE;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_NEW_COMMENTED_FILE;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_NEW_COMMENTED_FILE;
                }
        }

        // Only an unlisted post type ends here; the count alone can never cause a 0 result.
        return 0;
    }

    /**
     * Resolves the "also commented" text for people who commented on a post after others did. It
     * uses the same three-way count split as getNewCommentId. Unlike that method, it also accepts
     * "app_update".
     */
    public @StringRes int getAlsoCommentedId(@Nullable String postType, int commenterCount) {
        if (postType == null) {
            return 0;
        }

        switch (postType) {
            case "update":
            // This case has no body and falls through to "update", so both keys share one set of
            // three strings. Example: ("app_update", 2) returns MULTIPLE_ALSO_COMMENTED_UPDATE.
            case "app_update":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_ALSO_COMMENTED_UPDATE;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_ALSO_COMMENTED_UPDATE;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_ALSO_COMMENTED_UPDATE;
                }
            case "news":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_ALSO_COMMENTED_NEWS;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_ALSO_COMMENTED_NEWS;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_ALSO_COMMENTED_NEWS;
                }
            case "poll":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_ALSO_COMMENTED_POLL;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_ALSO_COMMENTED_POLL;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_ALSO_COMMENTED_POLL;
                }
            case "event":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_ALSO_COMMENTED_EVENT;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_ALSO_COMMENTED_EVENT;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_ALSO_COMMENTED_EVENT;
                }
            case "file":
                switch (commenterCount) {
                    case 1:
                        return R.string.NOTIFICATION_ALERT_SINGLE_ALSO_COMMENTED_FILE;
                    case 2:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_ALSO_COMMENTED_FILE;
                    default:
                        return R.string.NOTIFICATION_ALERT_MULTIPLE_EXTRA_ALSO_COMMENTED_FILE;
                }
        }

        // Reached for null-free keys outside the six accepted values, including "comment".
        return 0;
    }

    /**
     * Resolves like-notification text keyed by the liked entity. It adds "comment" to the five
     * post types, for six types in all, with the same 1 / 2 / other split on likerCount. Examples:
     * ("comment", 1) gives SINGLE_COMMENT; ("file", 0) gives MULTIPLE_EXTRA_FILE.
     */
    public @StringRes int getLikedId(@Nullable String entityType, int likerCount) {
        if (entityType == null) {
            return 0;
        }

        switch (entityType) {
            case "comment":
                switch (likerCount) {
                    case 1:
                        return R.string.NOTIFICATION_LIKE_ALERT_SINGLE_COMMENT;
                    case 2:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_COMMENT;
                    default:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_EXTRA_COMMENT;
                }
            case "update":
                switch (likerCount) {
                    case 1:
                        return R.string.NOTIFICATION_LIKE_ALERT_SINGLE_UPDATE;
                    case 2:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_UPDATE;
                    default:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_EXTRA_UPDATE;
                }
            case "news":
                switch (likerCount) {
                    case 1:
                        return R.string.NOTIFICATION_LIKE_ALERT_SINGLE_NEWS;
                    case 2:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_NEWS;
                    default:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_EXTRA_NEWS;
                }
            case "poll":
                switch (likerCount) {
                    case 1:
                        return R.string.NOTIFICATION_LIKE_ALERT_SINGLE_POLL;
                    case 2:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_POLL;
                    default:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_EXTRA_POLL;
                }
            case "event":
                switch (likerCount) {
                    case 1:
                        return R.string.NOTIFICATION_LIKE_ALERT_SINGLE_EVENT;
                    case 2:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_EVENT;
                    default:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_EXTRA_EVENT;
                }
            case "file":
                switch (likerCount) {
                    case 1:
                        return R.string.NOTIFICATION_LIKE_ALERT_SINGLE_FILE;
                    case 2:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_FILE;
                    default:
                        return R.string.NOTIFICATION_LIKE_ALERT_MULTIPLE_EXTRA_FILE;
                }
        }

        return 0;
    }

    /**
     * Only comments and updates have mention texts. News, poll, event, file and every other key
     * return 0, so callers must handle 0 here more often than in the like or comment lookups.
     */
    public @StringRes int getMentionId(@Nullable String entityType) {
        if (entityType == null) {
            return 0;
        }

        switch (entityType) {
            case "comment":
                return R.string.NOTIFICATION_ALERT_MENTION_COMMENT;
            case "update":
                return R.string.NOTIFICATION_ALERT_MENTION_UPDATE;
        }

        return 0;
    }

    /**
     * Resolves the text for being added to a group, with twelve named group types. Because the
     * switch has a default branch, any non-null string outside that list still gets the generic
     * group text. So 0 comes only from a null groupType.
     */
    public @StringRes int getAddedToGroupId(@Nullable String groupType) {
        if (groupType == null) {
            return 0;
        }

        switch (groupType) {
            case "local_department":
                return R.string.NOTIFICATION_GROUP_ADD_local_department;
            case "team":
                return R.string.NOTIFICATION_GROUP_ADD_team;
            case "department":
                return R.string.NOTIFICATION_GROUP_ADD_department;
            case "location":
                return R.string.NOTIFICATION_GROUP_ADD_location;
            case "business_unit":
                return R.string.NOTIFICATION_GROUP_ADD_business_unit;
            case "store":
                return R.string.NOTIFICATION_GROUP_ADD_store;
            case "division":
                return R.string.NOTIFICATION_GROUP_ADD_division;
            case "region":
                return R.string.NOTIFICATION_GROUP_ADD_region;
            case "private":
                return R.string.NOTIFICATION_GROUP_ADD_private;
            case "public":
                return R.string.NOTIFICATION_GROUP_ADD_public;
            case "restricted":
                return R.string.NOTIFICATION_GROUP_ADD_restricted;
            case "secret":
                return R.string.NOTIFICATION_GROUP_ADD_secret;
            // Catch-all for unlisted group types, such as a type string the app has no dedicated
            // wording for.
            default:
                return R.string.NOTIFICATION_GROUP_ADD_group;
        }
    }

    /**
     * Variant used when more than one addition is reported, keyed like getAddedToGroupId. It lists
     * only ten types: "restricted" and "secret" have no case here, so they receive the generic
     * MORE_group text. Null still gives 0.
     */
    public @StringRes int getAddedToGroupMoreId(@Nullable String groupType) {
        if (groupType == null) {
            return 0;
        }

        switch (groupType) {
            case "local_department":
                return R.string.NOTIFICATION_GROUP_MORE_local_department;
            case "team":
                return R.string.NOTIFICATION_GROUP_MORE_team;
            case "department":
                return R.string.NOTIFICATION_GROUP_MORE_department;
            case "location":
                return R.string.NOTIFICATION_GROUP_MORE_location;
            case "business_unit":
                return R.string.NOTIFICATION_GROUP_MORE_business_unit;
            case "store":
                return R.string.NOTIFICATION_GROUP_MORE_store;
            case "division":
                return R.string.NOTIFICATION_GROUP_MORE_division;
            case "region":
                return R.string.NOTIFICATION_GROUP_MORE_region;
            case "private":
                return R.string.NOTIFICATION_GROUP_MORE_private;
            case "public":
                return R.string.NOTIFICATION_GROUP_MORE_public;
            default:
                return R.string.NOTIFICATION_GROUP_MORE_group;
        }
    }

    /**
     * Removal counterpart, keyed by the same ten types as getAddedToGroupMoreId. "restricted",
     * "secret" and any other unlisted non-null value fall to REMOVE_group.
     */
    public @StringRes int getRemovedFromGroupId(@Nullable String groupType) {
        if (groupType == null) {
            return 0;
        }

        switch (groupType) {
            case "local_department":
                return R.string.NOTIFICATION_GROUP_REMOVE_local_department;
            case "team":
                return R.string.NOTIFICATION_GROUP_REMOVE_team;
            case "department":
                return R.string.NOTIFICATION_GROUP_REMOVE_department;
            case "location":
                return R.string.NOTIFICATION_GROUP_REMOVE_location;
            case "business_unit":
                return R.string.NOTIFICATION_GROUP_REMOVE_business_unit;
            case "store":
                return R.string.NOTIFICATION_GROUP_REMOVE_store;
            case "division":
                return R.string.NOTIFICATION_GROUP_REMOVE_division;
            case "region":
                return R.string.NOTIFICATION_GROUP_REMOVE_region;
            case "private":
                return R.string.NOTIFICATION_GROUP_REMOVE_private;
            case "public":
                return R.string.NOTIFICATION_GROUP_REMOVE_public;
            default:
                return R.string.NOTIFICATION_GROUP_REMOVE_group;
        }
    }

    /**
     * Maps the six group invitation and membership alert types to their texts; every other
     * AlertType constant returns 0. There is no null guard, and switching on a null enum throws
     * NullPointerException, so alertType must be non-null.
     */
    public @StringRes int getGroupId(Alert.AlertType alertType) {
        switch (alertType) {
            case GROUP_INVITATION:
                return R.string.NOTIFICATION_ALERT_GROUP_INVITATION;
            case GROUP_INVITATION_DECLINATION:
                return R.string.NOTIFICATION_ALERT_GROUP_INVITATION_DECLINATION;
            case GROUP_INVITATION_ACCEPTATION:
                return R.string.NOTIFICATION_ALERT_GROUP_INVITATION_ACCEPTION;
            case GROUP_MEMBERSHIP_REQUEST:
                return R.string.NOTIFICATION_ALERT_GROUP_MEMBERSHIP_REQUEST;
            case GROUP_MEMBERSHIP_APPROVAL:
                return R.string.NOTIFICATION_ALERT_GROUP_MEMBERSHIP_APPROVAL;
            case GROUP_MEMBERSHIP_DENIAL:
                return R.string.NOTIFICATION_ALERT_GROUP_MEMBERSHIP_DENIAL;
            // Covers all non-group alert types, which callers are expected to route to other
            // lookups.
            default:
                return 0;
        }
    }

    /**
     * Returns a plurals id, not a string id. It must be resolved with a quantity, for example
     * through Resources.getQuantityString, and passing it to getString would not select a plural
     * form. "app_update" shares the update entry. "file" and all other keys return 0.
     */
    public @PluralsRes int getActivityCommentId(@Nullable String postType) {
        if (postType == null) {
            return 0;
        }

        switch (postType) {
            case "update":
            case "app_update":
                return R.plurals.ALERT_ACTIVITY_COMMENT_UPDATE;
            case "news":
                return R.plurals.ALERT_ACTIVITY_COMMENT_NEWS;
            case "poll":
                return R.plurals.ALERT_ACTIVITY_COMMENT_POLL;
            case "event":
                return R.plurals.ALERT_ACTIVITY_COMMENT_EVENT;
        }

        return 0;
    }

    /**
     * Single-string counterpart of getActivityCommentId. It is keyed by exactly the same five
     * values, so the two methods return 0 for the same inputs. Callers can therefore pair them
     * without checking the key twice.
     */
    public @StringRes int getActivityCommentOthersId(@Nullable String postType) {
        if (postType == null) {
            return 0;
        }

        switch (postType) {
            case "update":
            case "app_update":
                return R.string.ALERT_ACTIVITY_MULTIPLE_COMMENT_UPDATE;
            case "news":
                return R.string.ALERT_ACTIVITY_MULTIPLE_COMMENT_NEWS;
            case "poll":
                return R.string.ALERT_ACTIVITY_MULTIPLE_COMMENT_POLL;
            case "event":
                return R.string.ALERT_ACTIVITY_MULTIPLE_COMMENT_EVENT;
        }

        return 0;
    }

    /**
     * Maps the five event alert types (invitation, three kinds of change, and cancellation) to
     * their texts; any other AlertType returns 0. Like getGroupId, it has no null guard, so a null
     * alertType throws NullPointerException.
     */
    public @StringRes int getEventId(Alert.AlertType alertType) {
        switch (alertType) {
            case EVENT_INVITATION:
                return R.string.NOTIFICATION_ALERT_EVENT_INVITE;
            case EVENT_DATE_TIME_CHANGED:
                return R.string.NOTIFICATION_ALERT_EVENT_CHANGED_DATETIME;
            case EVENT_LOCATION_CHANGED:
                return R.string.NOTIFICATION_ALERT_EVENT_CHANGED_LOCATION;
            case EVENT_DETAILS_CHANGED:
                return R.string.NOTIFICATION_ALERT_EVENT_CHANGED_DETAILS;
            case EVENT_CANCELED:
                return R.string.NOTIFICATION_ALERT_EVENT_CANCEL;
            default:
                return 0;
        }
    }

    /**
     * Fixed id that needs no input and never returns 0, unlike the keyed lookups above.
     */
    public @StringRes int getNewUpdateToUserId() {
        return R.string.NOTIFICATION_ALERT_NEW_UPDATE_TO_USER;
    }

    /**
     * Fixed id for the pin-changed message; it has no inputs and no 0 case.
     */
    public @StringRes int getPinChangedAlertId() {
        return R.string.NOTIFICATION_ALERT_MESSAGE_PIN_CHANGED;
    }

    /**
     * Fixed fallback text for alerts that no other method here covers. Callers can use it when a
     * keyed lookup has returned 0.
     */
    public @StringRes int getUnknownAlertId() {
        return R.string.NOTIFICATION_ALERT_UNKNOWN;
    }

    /**
     * Fixed id for the video-processed notice; it takes no parameters.
     */
    public @StringRes int getVideoProcessedId() {
        return R.string.NOTIFICATION_ALERT_VIDEO_PROCESSED;
    }

    /**
     * Fixed id for the unpinned-message notice. Like the other parameterless getters, it returns
     * the same constant on every call.
     */
    public @StringRes int getUnpinnedAlertId() {
        return R.string.NOTIFICATION_ALERT_MESSAGE_UNPINNED;
    }
}
