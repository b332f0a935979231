/*
 * Turns Android string and plural resources into user-facing text for feeds, events, polls, pins,
 * tasks, do-not-disturb and terms screens, and builds Spannable bubbles and pin headers with bold
 * runs. Most public methods are a single resource lookup with format arguments. Others choose a
 * resource through an enum or string switch, and some of those throw or return null for values
 * they do not handle. Bubble and pin builders format a template and then bold a run starting at
 * index 0, so the bold lands on the argument only when the localized template begins with it. The
 * only state is the application context and the Resources captured at construction.
 */
package com.vallelix.usecase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.vallelix.extensions.DateExtensionsKt;
import com.vallelix.model.User;
import com.vallelix.model.domain.BubbleModel;
import com.vallelix.model.domain.HasTaskModel;
import com.vallelix.model.domain.MessageModel;
import com.vallelix.model.domain.RecipientModel;
import com.vallelix.model.domain.UserModel;
import com.vallelix.usecase.model.notification.NotificationSettings;
import com.vallelix.util.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.vallelix.socrates.R;

import javax.inject.Inject;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

public class StringProvider {

	/**
	 * Application context, so this provider keeps no reference to an Activity; used for relative
	 * dates, pin dates and the context.getString lookups.
	 */
	private final Context context;
	private final Resources resources;

	@Inject
	public StringProvider(Context context) {
		this.context = context.getApplicationContext();
		// Resources are read from the context passed in, not from the application context, and
		// serve most of the lookups below.
		this.resources = context.getResources();
	}

	public String getLikersTitle() {
		return resources.getString(R.string.USERS_WHO_LIKED_POST);
	}

	public String getReadersTitle() {
		return resources.getString(R.string.READERS_TITLE);
	}

	public String getCompletedTaskCountTitle(int count) {
		return resources.getString(R.string.TASKS_RECIPIENTS_COMPLETED_COUNT, count);
	}

	public String getNotCompletedTaskCountTitle(int count) {
		return resources.getString(R.string.TASKS_RECIPIENTS_NOT_COMPLETED_COUNT, count);
	}

	public String getAcknowledgersTitle() {
		return resources.getString(R.string.NEWS_ITEM_USER_LIST_ACKNOWLEDGED_TITLE);
	}

	public String getTaskAssigneesTitle() {
		return resources.getString(R.string.TASKS_ASSIGNEES_TITLE);
	}

	public String getAcknowledgersCountTitle(String count) {
		// Appends the count in parentheses after the localized label; for count "5" the result is
		// "<label> (5)".
		return String.format("%s (%s)", resources.getString(R.string.NEWS_ITEM_USER_LIST_ACKNOWLEDGED), count);
	}

	public String getNotAcknowledgersTitle() {
		return resources.getString(R.string.NEWS_ITEM_USER_LIST_NOT_ACKNOWLEDGED);
	}

	public String getNotAcknowledgersCountTitle(String count) {
		// Same "(count)" pattern as the acknowledged variant, reusing the plain not-acknowledged
		// title.
		return String.format("%s (%s)", getNotAcknowledgersTitle(), count);
	}

	public String getUnreadTitle() {
		return resources.getString(R.string.READERS_UNREAD);
	}

	public String getReadersReadCountTitle(String count) {
		return resources.getString(R.string.READERS_READ_COUNT, count);
	}

	public String getReadersUnreadCountTitle(String count) {
		return resources.getString(R.string.READERS_UNREAD_COUNT, count);
	}

	public String getPeopleTitle() {
		return resources.getString(R.string.MENU_ITEM_PERSONS);
	}

	public String getAllLabel() {
		return resources.getString(R.string.USER_SEARCH_ALL_SEGMENT);
	}

	public String getEmptyMyGroupsText() {
		return resources.getString(R.string.MY_GROUPS_EMPTY_TEXT);
	}

	public String getEmptyAllGroupsText() {
		return resources.getString(R.string.ALL_GROUPS_EMPTY_TEXT);
	}

	public String getThisWeekHeader() {
		return resources.getString(R.string.EVENTS_THIS_WEEK_HEADER);
	}

	public String getNextWeekHeader() {
		return resources.getString(R.string.EVENTS_NEXT_WEEK_HEADER);
	}

	public String getLaterHeader() {
		return resources.getString(R.string.EVENTS_LATER_HEADER);
	}

	public String getEarlierHeader() {
		return resources.getString(R.string.EVENTS_EARLIER_HEADER);
	}

	public String getLastWeekHeader() {
		return resources.getString(R.string.EVENTS_LAST_WEEK_HEADER);
	}

	public String getUpcomingEventFilter() {
		return resources.getString(R.string.EVENT_FILTER_SORT_UPCOMING);
	}

	public String getPastEventsFilter() {
		return resources.getString(R.string.EVENT_FILTER_SORT_PAST);
	}

	public String getAllEventFilter() {
		return resources.getString(R.string.EVENT_FILTER_PRESENCE_ALL);
	}

	public String getAttendingEventFilter() {
		return resources.getString(R.string.EVENT_FILTER_PRESENCE_ATTENDING);
	}

	public String getDeclinedEventFilter() {
		return resources.getString(R.string.EVENT_FILTER_PRESENCE_DECLINED);
	}

	public String getMaybeEventFilter() {
		return resources.getString(R.string.EVENT_FILTER_PRESENCE_MAYBE);
	}

	public String getNoResponseEventFilter() {
		return resources.getString(R.string.EVENT_FILTER_PRESENCE_NO_RESPONSE);
	}

	public String getCreateByMeEventFilter() {
		return resources.getString(R.string.EVENT_FILTER_CREATED_BY_ME);
	}

	public String getEventAllDayString() {
		return resources.getString(R.string.EVENT_DATE_ALLDAY);
	}

	/**
	 * Returns string like '7 likes'
	 * @param likerCount amount of likes.
	 * @return string like '7 likes'
	 */
	public String getLikers(int likerCount) {
		// The count is both the plural quantity and the format argument, so 1 picks the singular
		// form and prints "1".
		return resources.getQuantityString(R.plurals.NUMBER_OF_LIKES, likerCount, likerCount);
	}

	public String getComments(int commentCount) {
		return resources.getQuantityString(R.plurals.NUMBER_OF_COMMENTS, commentCount, commentCount);
	}

	public String getReadBy(int quantity, int readByCount) {
		// Quantity picks the plural form separately from the number printed, so a caller can
		// choose the wording by one number and show another.
		return resources.getQuantityString(R.plurals.READERS_READ_BY, quantity, readByCount);
	}

	public String getAcknowledgedBy(int quantity, int acknowledgedByCount) {
		// Like getReadBy, the plural form comes from quantity while acknowledgedByCount is the
		// value substituted into the text.
		return resources.getQuantityString(R.plurals.NEWS_ITEM_ACKNOWLEDGED_BY, quantity, acknowledgedByCount);
	}

	public String getVotes(int votesCount) {
		return resources.getQuantityString(R.plurals.NUMBER_OF_VOTES, votesCount, votesCount);
	}

	public String getMessageTimestamp(long timestamp) {
		// Relative "time since" text from DateUtil; formatDate passes Date.getTime(), milliseconds
		// since the epoch, to the same call.
		return DateUtil.timeSince(context, timestamp);
	}

	/**
	 * Chooses the builder by bubble reason: the three event-change reasons bold filterText,
	 * POLL_ENDED is plain text, and any other reason falls to the commenter summary, which uses
	 * commenters and currentUserEid.
	 */
	public CharSequence getBubbleString(BubbleModel bubble, String filterText, List<UserModel> commenters, String currentUserEid) {
		Spannable s;
		switch (bubble.getReason()) {
			case DATE_TIME_CHANGE:
				s = getDateTimeBubbleString(filterText);
				break;
			case LOCATION_CHANGED:
				s = getLocationBubbleString(filterText);
				break;
			case DETAILS_CHANGED:
				s = getDetailsBubbleString(filterText);
				break;
			case POLL_ENDED:
				s = new SpannableStringBuilder(resources.getString(R.string.POLL_HAS_ENDED));
				break;
			default:
				s = getNewCommentBubbleString(commenters, currentUserEid);
		}
		return s;
	}

	/**
	 * Picks one of five wordings from whether the current user is among the commenters and how
	 * many there are; each branch bolds the name or count it inserts.
	 */
	private Spannable getNewCommentBubbleString(List<UserModel> commenters, String currentUserEid) {
		Spannable s = null;
		int youIndex = -1;
		// Finds the first commenter whose eid equals currentUserEid, so every commenter must have
		// a non-null eid.
		for (int i = 0; i < commenters.size(); i++) {
			if (commenters.get(i).getEid().equals(currentUserEid)) {
				youIndex = i;
				break;
			}
		}
		// Only another person commented, e.g. one commenter named "Ann Lee": the name is
		// substituted and its first 7 characters bolded.
		if (youIndex < 0 && commenters.size() == 1) {
			String name = commenters.get(0).getName().getFullName();

			String template = resources.getString(R.string.ANDROID_MESSAGE_COMMENT_BUBBLE_ONLY_OTHER, name);
			s = new SpannableStringBuilder(template);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (youIndex < 0) {
			String count = String.valueOf(commenters.size());
			String template = resources.getString(R.string.ANDROID_MESSAGE_COMMENT_BUBBLE_OTHERS, count);
			s = new SpannableStringBuilder(template);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, count.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (commenters.size() == 1) {
			String you = resources.getString(R.string.YOU);
			String template = resources.getString(R.string.ANDROID_MESSAGE_COMMENT_BUBBLE_ONLY_YOU, you);
			s = new SpannableStringBuilder(template);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, you.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (commenters.size() == 2) {
			String you = resources.getString(R.string.YOU);
			int otherIndex = youIndex == 0 ? 1 : 0;
			String name = commenters.get(otherIndex).getName().getFullName();

			String template = resources.getString(R.string.ANDROID_MESSAGE_COMMENT_BUBBLE_YOU_AND_OTHER, you, name);
			// The other person's name is bolded at its first occurrence in the formatted text,
			// since its position depends on the translation.
			int indexOfOtherName = template.indexOf(name);

			s = new SpannableStringBuilder(template);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, you.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			s.setSpan(new StyleSpan(Typeface.BOLD), indexOfOtherName, indexOfOtherName + name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (commenters.size() > 2) {
			String you = resources.getString(R.string.YOU);
			String others = String.valueOf(commenters.size() - 1);

			String template = resources.getString(R.string.ANDROID_MESSAGE_COMMENT_BUBBLE_YOU_AND_OTHERS, you, others);
			// Bolds the first occurrence of the count digits in the formatted text, so the same
			// digits appearing earlier in the template would receive the bold instead.
			int indexOfOthers = template.indexOf(others);

			s = new SpannableStringBuilder(template);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, you.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			s.setSpan(new StyleSpan(Typeface.BOLD), indexOfOthers, indexOfOthers + others.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	/**
	 * The three event-change wrappers differ only in the template resource passed to the shared
	 * builder.
	 */
	private Spannable getDateTimeBubbleString(String filterText) {
		return getDateTimeBubbleString(filterText, R.string.BUBBLE_EVENT_MESSAGE_DATE_TIME);
	}

	private Spannable getLocationBubbleString(String filterText) {
		return getDateTimeBubbleString(filterText, R.string.BUBBLE_EVENT_MESSAGE_LOCATION);
	}

	private Spannable getDetailsBubbleString(String filterText) {
		return getDateTimeBubbleString(filterText, R.string.BUBBLE_EVENT_MESSAGE_DETAILS);
	}

	/**
	 * Formats the template with filterText and bolds its first filterText.length() characters;
	 * filterText must be non-null.
	 */
	private Spannable getDateTimeBubbleString(String filterText, int titleRes) {
		String titleString = resources.getString(titleRes, filterText);
		Spannable s = new SpannableStringBuilder(titleString);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, filterText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return s;
	}

	public String formatDate(Date date) {
		return DateUtil.timeSince(context, date.getTime());
	}

	public String getShowLessString() {
		return resources.getString(R.string.SHOW_LESS);
	}

	public String getShowMoreString() {
		return resources.getString(R.string.SHOW_MORE);
	}

	public String getHyphenatedTitle(String name, String description) {
		return resources.getString(R.string.HYPHENATED_TERM, name, description);
	}

	public String getTimeRangeString(String startString, String endString) {
		return resources.getString(R.string.TIME_RANGE_LABEL, startString, endString);
	}

	public String getAttendeesString(int count, boolean isFutureEvent) {
		// Future and past events use different plural resources; count is both the plural quantity
		// and the printed number.
		return resources.getQuantityString(isFutureEvent ? R.plurals.EVENT_ATTENDEE_COUNT_FUTURE : R.plurals.EVENT_ATTENDEE_COUNT_PAST, count, count);
	}

	public String getInviteesString(int count) {
		return resources.getQuantityString(R.plurals.EVENT_INVITEE_COUNT, count, count);
	}

	/**
	 * Returns formatted name of user's organization according to specified organizational type.
	 * @param organizationType type of user's organization.
	 * @return formatted organization name according to specified type. For example 'My Department'
	 */
	public String getMyOrganizationLabel(String organizationType) {
		// Each of the seven supported type strings wraps its localized type name in the "my"
		// prefix template; a null type throws NullPointerException from the String switch.
		return switch (organizationType) {
			case "department" -> resources.getString(R.string.ORGANIZATION_MY_PREFIX, resources.getString(R.string.RECIPIENTPICKER_TYPE_department));
			case "division" -> resources.getString(R.string.ORGANIZATION_MY_PREFIX, resources.getString(R.string.RECIPIENTPICKER_TYPE_division));
			case "team" -> resources.getString(R.string.ORGANIZATION_MY_PREFIX, resources.getString(R.string.RECIPIENTPICKER_TYPE_team));
			case "store" -> resources.getString(R.string.ORGANIZATION_MY_PREFIX, resources.getString(R.string.RECIPIENTPICKER_TYPE_store));
			case "region" -> resources.getString(R.string.ORGANIZATION_MY_PREFIX, resources.getString(R.string.RECIPIENTPICKER_TYPE_region));
			case "business_unit" -> resources.getString(R.string.ORGANIZATION_MY_PREFIX, resources.getString(R.string.RECIPIENTPICKER_TYPE_business_unit));
			case "location" -> resources.getString(R.string.ORGANIZATION_MY_PREFIX, resources.getString(R.string.RECIPIENTPICKER_TYPE_location));
			// Any other type string is rejected with IllegalArgumentException, so callers must
			// only pass the supported keys.
			default -> throw new IllegalArgumentException("Unsupported Business Unit Name: " + organizationType);
		};
	}

	public String getPrivacyLevelLabel(NotificationSettings.PrivacyLevel privacyLevel) {
		// SHOW_NOTHING maps to the high privacy title, SHOW_AUTHOR to medium and SHOW_ALL to low;
		// a null level throws NullPointerException.
		switch (privacyLevel) {
			case SHOW_NOTHING:
				return resources.getString(R.string.PRIVACY_HIGH_TITLE);
			case SHOW_AUTHOR:
				return resources.getString(R.string.PRIVACY_MEDIUM_TITLE);
			case SHOW_ALL:
				return resources.getString(R.string.PRIVACY_LOW_TITLE);
			default:
				throw new IllegalArgumentException("Unexpected privacy level " + privacyLevel);
		}
	}

	public String getNetworkRecipientName() {
		// Read through the application context, unlike most lookups here, which go through
		// resources.
		return context.getString(R.string.RECIPIENTPICKER_TYPE_everyone);
	}

	public String getEditedLabel() {
		return resources.getString(R.string.MESSAGE_EDITED);
	}

	public String getEllipsis(String word) {
		return resources.getString(R.string.ELLIPSIS, word);
	}

	public String getTermsAndConditionsLabel() {
		return resources.getString(R.string.SETTINGS_TERMS_CONDITIONS_TITLE);
	}

	public String getFailedToLoadTermsMessage(String errorMessage) {
		return resources.getString(R.string.ERROR_TOS_FAILED_TO_LOAD_TERMS, errorMessage);
	}

	public String getFailedToAcceptTermsMessage(String errorMessage) {
		return resources.getString(R.string.ERROR_TOS_FAILED_TO_ACCEPT_TERMS, errorMessage);
	}

	public String getTermsChangedMessage(String errorMessage) {
		return resources.getString(R.string.ERROR_CODE_34, errorMessage);
	}

	public String getPrivacyStatementLabel() {
		return resources.getString(R.string.SETTINGS_PRIVACY_STATEMENT_TITLE);
	}

	public String getLegalNoticeLabel() {
		return resources.getString(R.string.SETTINGS_LEGAL_TITLE);
	}

	/**
	 * The boolean only selects between the on and off wording; the scheduled variants below also
	 * substitute the given time text.
	 */
	public String getDndMessage(boolean isDndEnabled) {
		if(isDndEnabled) {
			return resources.getString(R.string.DO_NOT_DISTURB_MESSAGE_ON);
		} else {
			return resources.getString(R.string.DO_NOT_DISTURB_MESSAGE_OFF);
		}
	}

	public String getDndScheduledMessage(boolean isDndEnabled, String time) {
		if(isDndEnabled) {
			return resources.getString(R.string.DO_NOT_DISTURB_MESSAGE_SCHEDULED_ON, time);
		} else {
			return resources.getString(R.string.DO_NOT_DISTURB_MESSAGE_SCHEDULED_OFF, time);
		}
	}

	public String getDndScheduledTomorrowMessage(boolean isDndEnabled, String time) {
		if(isDndEnabled) {
			return resources.getString(R.string.DO_NOT_DISTURB_MESSAGE_SCHEDULED_TOMORROW_ON, time);
		} else {
			return resources.getString(R.string.DO_NOT_DISTURB_MESSAGE_SCHEDULED_TOMORROW_OFF, time);
		}
	}

	/**
	 * Only RecipientModel.Type.USER gets the single-person icon text; every other type, including
	 * null, gets the group icon.
	 */
	public String getRecipientIconText(RecipientModel.Type type) {
		if (type == RecipientModel.Type.USER) {
			return resources.getString(R.string.fa_user);
		} else {
			return resources.getString(R.string.fa_users);
		}
	}

	public String getGroupChatTitle(String titleIndividual, int countNotIncludingSelf) {
		// Overload taking one name plus a count that excludes the current user; the two-name
		// overload below is for exactly two participants.
		return resources.getString(R.string.CONVERSATION_GROUP_TITLE, titleIndividual, countNotIncludingSelf);
	}

	public String getGroupChatTitle(String participantA, String participantB) {
		return resources.getString(R.string.CONVERSATION_GROUP_TITLE_TWO_USERS, participantA, participantB);
	}

	public String getYouString() {
		return resources.getString(R.string.YOU);
	}

	public CharSequence getPinString(String senderEid, String userEid, String senderName, MessageModel.Type messageType) {
		// The caller's own pin gets a fixed header with no name; a null senderEid or any other
		// sender falls through to the named, bolded header.
		if (senderEid != null && senderEid.equals(userEid)) {
			// NEWS has its own wording; every other message type uses the generic message header.
			switch (messageType) {
				case NEWS:
					return resources.getString(R.string.NEWS_PIN_HEADER_YOU);
				default:
					return resources.getString(R.string.MESSAGE_PIN_HEADER_YOU);
			}
		} else {
			return getPinStringWithName(senderName, messageType);
		}
	}

	private Spannable getPinStringWithName(String name, MessageModel.Type messageType) {
		String template;
		switch (messageType) {
			case NEWS:
				template = resources.getString(R.string.NEWS_PIN_HEADER_OTHER, name);
				break;
			default:
				template = resources.getString(R.string.MESSAGE_PIN_HEADER_OTHER, name);
		}
		Spannable s = new SpannableStringBuilder(template);
		// A null name yields a zero-length bold span instead of an exception; otherwise the first
		// name.length() characters are bolded.
		int length = (name == null) ? 0 : name.length();
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return s;
	}

	public String getPinSuccess(LocalDateTime pinUntilDate, MessageModel.Type messageType) {
		// A null date means the pin has no end, so the plain "pinned" text is used; otherwise the
		// "pinned until" text gets a formatted date.
		if (pinUntilDate == null) {
			return resources.getString(getMessagePinnedStringId(messageType, R.string.NEWS_PIN_PINNED, R.string.MESSAGE_PIN_PINNED));
		} else {
			// LocalDateTime carries no zone, so it is read in the device's default zone before
			// being converted to an Instant for beautify.
			Instant pinUntilInstant = pinUntilDate.atZone(ZoneId.systemDefault()).toInstant();
			String pinUntilText = DateExtensionsKt.beautify(pinUntilInstant, context);
			return resources.getString(getMessagePinnedStringId(messageType, R.string.NEWS_PIN_UPDATE_PINNED_UNTIL, R.string.MESSAGE_PIN_UPDATE_PINNED_UNTIL), pinUntilText);
		}
	}

	public String getPinFail() {
		return resources.getString(R.string.MESSAGE_PIN_FAIL);
	}

	public String getUnpinSuccess() {
		return resources.getString(R.string.MESSAGE_PIN_UNPINNED);
	}

	public String getUnpinFail() {
		return resources.getString(R.string.MESSAGE_UNPIN_FAIL);
	}

	public String getPollAddAnswersHint() {
		return resources.getString(R.string.POLL_ADD_OPTION_PLACEHOLDER);
	}

	public String getPollAnswersHint(int answerNumber) {
		return resources.getString(R.string.POLL_OPTION_PLACEHOLDER, answerNumber);
	}

	public String getPercentOf(int percent) {
		// Not localized: 42 becomes "42%".
		return percent + "%";
	}

	public String getLockMessage(String feedTypeId) {
		// Checked in order poll, news, event, with every other feed type falling back to the
		// generic update text; a null feedTypeId throws NullPointerException.
		if (feedTypeId.equals(MessageModel.Type.POLL.getType())) {
			return resources.getString(R.string.POLL_LOCKED);
		} else if (feedTypeId.equals(MessageModel.Type.NEWS.getType())) {
			return resources.getString(R.string.NEWS_LOCKED);
		} else if (feedTypeId.equals(MessageModel.Type.EVENT.getType())) {
			return resources.getString(R.string.EVENT_LOCKED);
		} else {
			return resources.getString(R.string.UPDATE_LOCKED);
		}
	}

	public CharSequence getPollButtonText(boolean canVote, boolean isEnded, boolean hasVoted) {
		// Voting takes priority: if canVote is true the vote text wins even when the poll has
		// ended or the user has voted.
		if (canVote) {
			return resources.getString(R.string.VOTE_NOW);
		} else if (isEnded || hasVoted) {
			return resources.getString(R.string.SHOW_RESULTS);
		} else {
			return resources.getString(R.string.SHOW_POLL);
		}
	}

	/**
	 * News, poll and event types keep the given compose title; any other type shows the author's
	 * name, or a generic title when no author is known.
	 */
	public String getComposeCommentTitle(String messageType, String composeTitle, User msgAuthor) {
		switch (messageType) {
			case "news":
			case "poll":
			case "event":
				return composeTitle;
			default:
				if (msgAuthor != null) {
					return context.getString(R.string.UPDATE_OWNER, msgAuthor.getFullName());
				} else {
					return context.getString(R.string.MESSAGE_COMMENT_EDIT_TITLE);
				}
		}
	}

	public String getCommentDeletedBody(boolean isAdmin, boolean isAuthor, String adminTitle, String commenterName) {
		// Priority is admin, then author, then commenter: an admin deletion always reads as the
		// administrator, an author deletion shows adminTitle, and otherwise the commenter's own
		// name is shown.
		String deletedBy = isAdmin ? context.getString(R.string.ADMINISTRATOR) : isAuthor ? adminTitle : commenterName;
		// The resource is filled with String.format in the default locale rather than through
		// getString's format arguments.
		return String.format(context.getString(R.string.COMMENT_DELETED_BY), deletedBy);
	}

	public String getFileDownloadStartedMessage() {
		return context.getString(R.string.DOWNLOAD_STARTED);
	}

	/**
	 * NEWS selects the first id and every other type the second, matching the pin-header split
	 * above.
	 */
	private int getMessagePinnedStringId(MessageModel.Type messageType, int newsStringId, int messageStringId) {
		switch (messageType) {
			case NEWS:
				return newsStringId;
			default:
				return messageStringId;
		}
	}

	public String getTaskAssigneeLabel(HasTaskModel.Type taskType,
									   boolean isCurrentUserRecipient,
									   String recipientsNames) {
		// INDIVIDUAL and UNKNOWN share the individual wording; any other type returns null, and
		// the helpers can also return null when there is no name.
		switch (taskType) {
			case INDIVIDUAL:
			case UNKNOWN:
				return getIndividualTaskAssigneeLabel(isCurrentUserRecipient, recipientsNames);
			case SHARED:
				return getSharedTaskAssigneeLabel(recipientsNames);
			case SPLIT:
				return getSplitTaskAssigneeLabel(recipientsNames);
			default:
				return null;
		}
	}

	public String getTaskCompletedByLabel(HasTaskModel.Type taskType,
										  boolean isCurrentUserRecipient,
										  int numberOfRecipients,
										  int numberOfCompletedRecipients,
										  String completedByRecipientName) {
		// SPLIT tasks show a completed ratio instead of a name, while the other types depend on
		// completedByRecipientName, or on isCurrentUserRecipient for SHARED.
		switch (taskType) {
			case INDIVIDUAL:
			case UNKNOWN:
				return getIndividualCompletedByLabel(completedByRecipientName);
			case SHARED:
				return getSharedCompletedByLabel(isCurrentUserRecipient, completedByRecipientName);
			case SPLIT:
				return getSplitTaskCompletedByLabel(numberOfRecipients, numberOfCompletedRecipients);
			default:
				return null;
		}
	}

	public String getStringById(int resId) {
		return resources.getString(resId);
	}

	/**
	 * Null or empty name gives null, so the caller must handle a missing label.
	 */
	private String getIndividualCompletedByLabel(String completedByName) {
		if (completedByName != null && !completedByName.isEmpty()) {
			return context.getString(R.string.TASKS_COMPLETED_BY, completedByName);
		} else {
			return null;
		}
	}

	private String getSharedCompletedByLabel(boolean isCurrentUserRecipient, String completedByName) {
		if (isCurrentUserRecipient) {
			// When the current user is a recipient, "you" is lowercased with the default locale to
			// fit mid-sentence, and completedByName is ignored.
			return context.getString(R.string.TASKS_COMPLETED_BY, context.getString(R.string.YOU).toLowerCase(Locale.getDefault()));
		} else if (completedByName != null && !completedByName.isEmpty()) {
			return context.getString(R.string.TASKS_COMPLETED_BY, completedByName);
		} else {
			return null;
		}
	}

	private String getSplitTaskCompletedByLabel(int numberOfRecipients, int numberOfCompletedRecipients) {
		// Always produces a label, e.g. 2 of 5 recipients completed gives "2/5" in the
		// completed-by text, including "0/0" for zero recipients.
		return context.getString(R.string.TASKS_COMPLETED_BY, numberOfCompletedRecipients + "/" + numberOfRecipients);
	}

	/**
	 * Null or empty names give null; otherwise the names fill the recipient-group template.
	 */
	private String getSplitTaskAssigneeLabel(String groupRecipientsNames) {
		if (groupRecipientsNames != null && !groupRecipientsNames.isEmpty()) {
			return context.getString(R.string.TASKS_RECIPIENT_GROUP, groupRecipientsNames);
		} else {
			return null;
		}
	}

	/**
	 * Shared tasks use the plain recipient template and ignore whether the current user is a
	 * recipient.
	 */
	private String getSharedTaskAssigneeLabel(String recipientsNames) {
		if (recipientsNames != null && !recipientsNames.isEmpty()) {
			return context.getString(R.string.TASKS_RECIPIENT, recipientsNames);
		} else {
			return null;
		}
	}

	private String getIndividualTaskAssigneeLabel(boolean isCurrentUserRecipient, String recipientName) {
		// Current-user recipients see a lowercased "you" regardless of recipientName; otherwise
		// the name is used, or null when it is null or empty.
		if (isCurrentUserRecipient) {
			return context.getString(R.string.TASKS_RECIPIENT, context.getString(R.string.YOU).toLowerCase(Locale.getDefault()));
		} else if (recipientName != null && !recipientName.isEmpty()) {
			return context.getString(R.string.TASKS_RECIPIENT, recipientName);
		} else {
			return null;
		}
	}
}
