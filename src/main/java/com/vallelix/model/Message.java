/*
 * A message as Gson reads it, with nested types for everything a message can carry: file details,
 * embeds, mentions, answers, an event, a pin, a bubble and the user's own state. Each JSON key
 * maps to the field of the same name unless @SerializedName gives another. Keys missing from the
 * JSON keep the field initialisers, because Message and its nested types with no explicit
 * constructor have a no-argument one. A few getters derive values rather than returning the field.
 * getSortDate falls back through bubble and creation dates, getMentions and getAudience never
 * return null, and Event.getResponderCounts fills in every status.
 */
package com.vallelix.model;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.ZonedDateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A message as the API sends it and the database stores it (Gson JSON). One class serves every
 * message type; fields that a type lacks stay null or zero.
 */
public class Message {

    /**
     * The JSON key "EID" is read into this field; the nested types that carry an eid map it the
     * same way.
     */
    @SerializedName("EID") private String eid;
    /**
     * Defaults to "message", which is kept when the JSON has no type key.
     */
    private String type = "message";
    private String messageType;
    private String body;
    private String htmlBody;
    private String title;
    private String headerBackgroundUrl;
    /**
     * The JSON key "parent" is read here as a string, so only the parent's eid lands in this
     * field. The parent as a full Message is reached through getEmbedded().getParent().
     */
    @SerializedName("parent") private String parentEid;
    private Date created;
    private Date edited;
    /**
     * Often absent; getSortDate then derives a date instead of returning null.
     */
    private Date sortDate;
    private ZonedDateTime publishAt;
    /**
     * Read from the lowercase names declared on Status, so "scheduled" becomes SCHEDULED.
     */
    private Status status;
    private TaskType taskType;
    private boolean completed;
    private ZonedDateTime completedAt;
    private int numAssignees;
    private int numCompleted;
    private int numLikes;
    private int numComments;
    private int numReaders;
    private int numRecipients;
    private int numVotes;
    private int numVideoViews;
    private boolean locked;
    /**
     * True unless the JSON says otherwise: a missing key keeps this initialiser, while an explicit
     * false overrides it.
     */
    private boolean commentable = true;
    private boolean ended;
    private boolean messagePostingFailed;
    private boolean privateEvent;
    private boolean networkAddressed;
    private String deletedBy;
    private boolean acknowledgeable;
    private int numAcknowledged;
    private Pinned pinned;
    private Event event;
    private Bubble bubble;
    private File file;
    /**
     * A whole nested Message, so the video reuses every field and getter of this class.
     */
    private Message video;
    /**
     * An array, unlike the lists around it, and null when the JSON has no embeds.
     */
    private Embed[] embeds;
    /**
     * May stay null; getMentions hides that from callers.
     */
    private List<Mention> mentions;
    private List<Answer> answers;
    /**
     * Objects the API nests under "_embedded", such as the author, recipients, attachments and the
     * parent message.
     */
    @SerializedName("_embedded") private Embedded embedded;
    private EndUserMetadata endUserMetadata;

    public String getEid() { return eid; }
    public void setEid(String eid) { this.eid = eid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getHtmlBody() { return htmlBody; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getHeaderBackgroundUrl() { return headerBackgroundUrl; }
    public String getParentEid() { return parentEid; }
    public void setParentEid(String parentEid) { this.parentEid = parentEid; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public Date getEdited() { return edited; }
    /** The timeline order: the bubble date when the message was bubbled up, else its creation. */
    public Date getSortDate() {
        // An explicit sortDate wins. Otherwise, with bubble.bubbled at 10:00 and created at 09:00,
        // the result is 10:00, so a bubbled message sorts by its bubble time rather than its
        // creation.
        if (sortDate != null) return sortDate;
        if (bubble != null && bubble.bubbled != null) return bubble.bubbled;
        // With neither date the epoch is returned, so the method never yields null and such a
        // message sorts as the oldest.
        return created != null ? created : new Date(0);
    }
    public ZonedDateTime getPublishAt() { return publishAt; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public TaskType getTaskType() { return taskType; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public ZonedDateTime getCompletedAt() { return completedAt; }
    public int getNumAssignees() { return numAssignees; }
    public int getNumCompleted() { return numCompleted; }
    public void setNumCompleted(int numCompleted) { this.numCompleted = numCompleted; }
    public int getNumLikes() { return numLikes; }
    public void setNumLikes(int numLikes) { this.numLikes = numLikes; }
    public int getNumComments() { return numComments; }
    public void setNumComments(int numComments) { this.numComments = numComments; }
    public int getNumReaders() { return numReaders; }
    public int getNumRecipients() { return numRecipients; }
    public int getNumVotes() { return numVotes; }
    public int getNumVideoViews() { return numVideoViews; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public boolean isCommentable() { return commentable; }
    public void setCommentable(boolean commentable) { this.commentable = commentable; }
    public boolean isEnded() { return ended; }
    public boolean isMessagePostingFailed() { return messagePostingFailed; }
    public void setMessagePostingFailed(boolean failed) { this.messagePostingFailed = failed; }
    public boolean isPrivateEvent() { return privateEvent; }
    public boolean isNetworkAddressed() { return networkAddressed; }
    public String getDeletedBy() { return deletedBy; }
    public void setDeletedBy(String deletedBy) { this.deletedBy = deletedBy; }
    public boolean isAcknowledgeable() { return acknowledgeable; }
    public int getNumAcknowledged() { return numAcknowledged; }
    public Pinned getPinned() { return pinned; }
    public void setPinned(Pinned pinned) { this.pinned = pinned; }
    public Event getEvent() { return event; }
    public void setEvent(Event event) { this.event = event; }
    public Bubble getBubble() { return bubble; }
    public File getFile() { return file; }
    public void setFile(File file) { this.file = file; }
    /** The message of the attached video, if any. */
    public Message getVideo() { return video; }
    public Embed[] getEmbeds() { return embeds; }
    public void setEmbeds(Embed[] embeds) { this.embeds = embeds; }
    /**
     * A fresh empty list is returned when none is stored, and that list is not kept. Items added
     * to it are lost unless passed to setMentions, unlike getAudience, which stores the list it
     * creates.
     */
    public List<Mention> getMentions() { return mentions != null ? mentions : new ArrayList<>(); }
    public void setMentions(List<Mention> mentions) { this.mentions = mentions; }
    /**
     * Unlike getMentions, this returns null when the JSON has no answers.
     */
    public List<Answer> getAnswers() { return answers; }
    public Embedded getEmbedded() { return embedded; }
    public void setEmbedded(Embedded embedded) { this.embedded = embedded; }
    public EndUserMetadata getEndUserMetadata() { return endUserMetadata; }
    public void setEndUserMetadata(EndUserMetadata endUserMetadata) { this.endUserMetadata = endUserMetadata; }

    /**
     * The user's own state for this message, as opposed to the totals on Message such as numLikes
     * and numReaders.
     */
    public static class EndUserMetadata {
        /**
         * Defaults to the empty string when the key is missing, though an explicit JSON null still
         * sets null.
         */
        private String permissions = "";
        private RsvpStatus rsvp;
        private List<Reminder> reminders;
        private boolean hasLiked;
        private boolean read;
        private boolean subscribed;
        private boolean hasVoted;
        private boolean member;
        private boolean acknowledged;

        public String getPermissions() { return permissions; }
        public void setPermissions(String permissions) { this.permissions = permissions; }
        public RsvpStatus getRsvp() { return rsvp; }
        public void setRsvp(RsvpStatus rsvp) { this.rsvp = rsvp; }
        public List<Reminder> getReminders() { return reminders; }
        public void setReminders(List<Reminder> reminders) { this.reminders = reminders; }
        /**
         * Named hasLiked rather than getHasLiked, so Kotlin sees a method rather than a property;
         * hasVoted below works the same way.
         */
        public boolean hasLiked() { return hasLiked; }
        public void setHasLiked(boolean hasLiked) { this.hasLiked = hasLiked; }
        // getRead gives Kotlin the property "read"; isRead is the bean form the Java callers use.
        public boolean getRead() { return read; }
        public boolean isRead() { return read; }
        public void setRead(boolean read) { this.read = read; }
        public boolean isSubscribed() { return subscribed; }
        public void setSubscribed(boolean subscribed) { this.subscribed = subscribed; }
        public boolean hasVoted() { return hasVoted; }
        public boolean isMember() { return member; }
        public boolean isAcknowledged() { return acknowledged; }
    }

    /**
     * Each object here may be null, except the audience, whose getter replaces null with a list.
     */
    public static class Embedded {
        private Application app;
        private User author;
        private User pinner;
        private User completedBy;
        private List<User> recentCommenters;
        private Recipient recipient;
        private List<Recipient> recipients;
        /**
         * Starts as an empty list. Gson replaces it with the JSON list, or with null when the JSON
         * holds an explicit null.
         */
        private List<User> audience = new ArrayList<>();
        private List<Message> attachments;
        private List<Message> files;
        private List<Message> images;
        private Message parent;

        public Application getApp() { return app; }
        public User getAuthor() { return author; }
        public void setAuthor(User author) { this.author = author; }
        public User getPinner() { return pinner; }
        public void setPinner(User pinner) { this.pinner = pinner; }
        public User getCompletedBy() { return completedBy; }
        public void setCompletedBy(User completedBy) { this.completedBy = completedBy; }
        public List<User> getRecentCommenters() { return recentCommenters; }
        public Recipient getRecipient() { return recipient; }
        public void setRecipient(Recipient recipient) { this.recipient = recipient; }
        public List<Recipient> getRecipients() { return recipients; }
        public void setRecipients(List<Recipient> recipients) { this.recipients = recipients; }
        public List<User> getAudience() {
            // The new list is stored before it is returned, so callers may add to the result and
            // the additions stay on the message.
            if (audience == null) audience = new ArrayList<>();
            return audience;
        }
        public void setAudience(List<User> audience) { this.audience = audience; }
        public List<Message> getAttachments() { return attachments; }
        public List<Message> getFiles() { return files; }
        public List<Message> getImages() { return images; }
        public Message getParent() { return parent; }
    }

    /**
     * Implements HasUserStateProps, so code that reads userState and the deleted flag can handle
     * recipients like other objects carrying them.
     */
    public static class Recipient implements HasUserStateProps {
        @SerializedName("EID") private String eid;
        private String type;
        private String name;
        private Parent parent;
        private String avatar;
        private String userState;
        /**
         * Boxed, so a missing "deleted" key reads as null rather than false, matching the Boolean?
         * of HasUserStateProps.isDeleted.
         */
        @SerializedName("deleted") private Boolean deleted;

        public String getEid() { return eid; }
        public String getType() { return type; }
        public String getName() { return name; }
        public Parent getParent() { return parent; }
        public String getAvatar() { return avatar; }
        @Override public String getUserState() { return userState; }
        /**
         * Kotlin names the getter of the interface's isDeleted property isDeleted(), which is why
         * this Java method overrides it.
         */
        @Override public Boolean isDeleted() { return deleted; }

        /** The group a recipient group belongs to. */
        public static class Parent {
            @SerializedName("EID") private String eid;
            private String name;
            public String getEid() { return eid; }
            public String getName() { return name; }
        }
    }

    /**
     * File details of a message; hasSubfolders, numChildren and path describe the file's place
     * among folders.
     */
    public static class File {
        private String extension;
        private String filename;
        private boolean hasSubfolders;
        /**
         * Empty rather than null when the key is missing.
         */
        private String mimeType = "";
        private int numChildren;
        /**
         * A long, so values above Integer.MAX_VALUE fit.
         */
        private long size;
        private boolean trashed;
        private String fileUrl;
        private List<PathItem> path;
        private DisplayUrls displayUrls;

        public String getExtension() { return extension; }
        public String getFilename() { return filename; }
        public boolean isHasSubfolders() { return hasSubfolders; }
        public String getMimeType() { return mimeType; }
        public int getNumChildren() { return numChildren; }
        public long getSize() { return size; }
        public boolean isTrashed() { return trashed; }
        public String getFileUrl() { return fileUrl; }
        public List<PathItem> getPath() { return path; }
        public DisplayUrls getDisplayUrls() { return displayUrls; }

        public static class PathItem {
            @SerializedName("EID") private String eid;
            private String name;
            public String getEid() { return eid; }
            public String getName() { return name; }
        }

        public static class DisplayUrls {
            private String timelinePreviewLarge;
            /**
             * Read from the JSON key "HLS"; the getter keeps the uppercase name, getHLS.
             */
            @SerializedName("HLS") private String hls;
            public String getTimelinePreviewLarge() { return timelinePreviewLarge; }
            public String getHLS() { return hls; }
        }
    }

    /**
     * An embed of the message. It and its Metadata can be changed through setters, unlike most
     * nested types here.
     */
    public static class Embed {
        private String embedUrl;
        private String desktopThumbnailUrl;
        private Metadata metadata;

        public String getEmbedUrl() { return embedUrl; }
        public void setEmbedUrl(String embedUrl) { this.embedUrl = embedUrl; }
        public String getDesktopThumbnailUrl() { return desktopThumbnailUrl; }
        public void setDesktopThumbnailUrl(String url) { this.desktopThumbnailUrl = url; }
        public Metadata getMetadata() { return metadata; }
        public void setMetadata(Metadata metadata) { this.metadata = metadata; }

        public static class Metadata {
            private String type;
            private String title;
            private String description;
            private String providerUrl;
            private String embedUrl;
            private String thumbnailUrl;
            /**
             * The thumbnail width and height stay 0 when the API leaves them out.
             */
            private int thumbnailWidth;
            private int thumbnailHeight;

            public String getType() { return type; }
            public void setType(String type) { this.type = type; }
            public String getTitle() { return title; }
            public void setTitle(String title) { this.title = title; }
            public String getDescription() { return description; }
            public void setDescription(String description) { this.description = description; }
            public String getProviderUrl() { return providerUrl; }
            public void setProviderUrl(String providerUrl) { this.providerUrl = providerUrl; }
            public String getEmbedUrl() { return embedUrl; }
            public void setEmbedUrl(String embedUrl) { this.embedUrl = embedUrl; }
            public String getThumbnailUrl() { return thumbnailUrl; }
            public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
            public int getThumbnailWidth() { return thumbnailWidth; }
            public void setThumbnailWidth(int thumbnailWidth) { this.thumbnailWidth = thumbnailWidth; }
            public int getThumbnailHeight() { return thumbnailHeight; }
            public void setThumbnailHeight(int thumbnailHeight) { this.thumbnailHeight = thumbnailHeight; }
        }
    }

    /**
     * A mention in the message; eid and type identify what is mentioned, and every field can be
     * set in code.
     */
    public static class Mention {
        @SerializedName("EID") private String eid;
        private String type;
        private int offset;
        private int length;

        public String getEid() { return eid; }
        public void setEid(String eid) { this.eid = eid; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public int getOffset() { return offset; }
        public void setOffset(int offset) { this.offset = offset; }
        public int getLength() { return length; }
        public void setLength(int length) { this.length = length; }
    }

    /**
     * Set when the message was bubbled up; getSortDate reads bubbled directly from this class.
     */
    public static class Bubble {
        private Date bubbled;
        /**
         * Boxed, so it is null rather than 0 when the key is absent.
         */
        private Integer numRecentCommenters;
        private BubbleReason reason;

        public Date getBubbled() { return bubbled; }
        public Integer getNumRecentCommenters() { return numRecentCommenters; }
        public BubbleReason getReason() { return reason; }
    }

    /**
     * Wire names are lowercase with underscores. Gson's enum handling reads a value not listed
     * here as null, so getReason may return null.
     */
    public enum BubbleReason {
        @SerializedName("new_comment") NEW_COMMENT,
        @SerializedName("date_time_change") DATE_TIME_CHANGE,
        @SerializedName("location_changed") LOCATION_CHANGED,
        @SerializedName("details_changed") DETAILS_CHANGED,
        @SerializedName("poll_ended") POLL_ENDED
    }

    /**
     * Has no no-argument constructor; when an event is built in code, all its fields, including
     * responderCounts, are passed together.
     */
    public static class Event {
        private EventDate start;
        private EventDate end;
        private boolean allDay;
        private boolean canceled;
        private Location location;
        /**
         * Raw counts by RSVP status; may be null or lack some statuses until getResponderCounts
         * fills it.
         */
        private Map<RsvpStatus, Integer> responderCounts;

        public Event(EventDate start, EventDate end, boolean allDay, boolean canceled, Location location,
                     Map<RsvpStatus, Integer> responderCounts) {
            this.start = start;
            this.end = end;
            this.allDay = allDay;
            this.canceled = canceled;
            this.location = location;
            this.responderCounts = responderCounts;
        }

        public EventDate getStart() { return start; }
        public EventDate getEnd() { return end; }
        public boolean isAllDay() { return allDay; }
        public boolean isCanceled() { return canceled; }
        public Location getLocation() { return location; }
        /** Every status has a count (0 when the API left it out). */
        public Map<RsvpStatus, Integer> getResponderCounts() {
            // An EnumMap keeps its keys in declaration order: YES, MAYBE, NO, UNSPECIFIED.
            Map<RsvpStatus, Integer> counts = new EnumMap<>(RsvpStatus.class);
            // Every status starts at 0, so API counts of {yes: 3} become {YES=3, MAYBE=0, NO=0,
            // UNSPECIFIED=0}.
            for (RsvpStatus status : RsvpStatus.values()) counts.put(status, 0);
            if (responderCounts != null) {
                for (Map.Entry<RsvpStatus, Integer> entry : responderCounts.entrySet()) {
                    // Null keys and values are skipped. A status name Gson could not map arrives
                    // as a null key, and EnumMap throws on a null key.
                    if (entry.getKey() != null && entry.getValue() != null) counts.put(entry.getKey(), entry.getValue());
                }
            }
            // The filled map replaces the field and is itself returned. Later calls and any
            // serialisation of the event see every status, and changes to the returned map change
            // the event.
            responderCounts = counts;
            return responderCounts;
        }

        /**
         * The time is wrapped in its own object, so Gson reads an event date as an object holding
         * dateTime, not as a bare value.
         */
        public static class EventDate {
            private ZonedDateTime dateTime;
            public EventDate(ZonedDateTime dateTime) { this.dateTime = dateTime; }
            public ZonedDateTime getDateTime() { return dateTime; }
        }

        public static class Location {
            private String description;
            public String getDescription() { return description; }
        }
    }

    public static class Pinned {
        private ZonedDateTime until;
        public Pinned(ZonedDateTime until) { this.until = until; }
        public ZonedDateTime getUntil() { return until; }
    }

    /**
     * One answer with its vote totals. percentageVotes is an int, so the share is a whole number;
     * hasUserVoted tells whether the user voted for this answer.
     */
    public static class Answer {
        @SerializedName("EID") private String eid;
        private String title;
        private int numVotes;
        private int percentageVotes;
        private boolean hasUserVoted;

        public String getEid() { return eid; }
        public String getTitle() { return title; }
        public int getNumVotes() { return numVotes; }
        public int getPercentageVotes() { return percentageVotes; }
        public boolean getHasUserVoted() { return hasUserVoted; }
    }

    /**
     * One reminder, given as minutes before the event and set through the constructor.
     */
    public static class Reminder {
        private int minutesBefore;
        public Reminder(int minutesBefore) { this.minutesBefore = minutesBefore; }
        public int getMinutesBefore() { return minutesBefore; }
    }

    /** A time span; the API writes it as one ISO-8601 interval string "start/end". */
    public static class TimeWindow {
        /**
         * Final and set only by the constructor, so a window cannot change after it is built.
         */
        private final ZonedDateTime start;
        private final ZonedDateTime end;
        public TimeWindow(ZonedDateTime start, ZonedDateTime end) {
            this.start = start;
            this.end = end;
        }
        public ZonedDateTime getStart() { return start; }
        public ZonedDateTime getEnd() { return end; }
    }

    public enum Status {
        @SerializedName("published") PUBLISHED("published"),
        @SerializedName("scheduled") SCHEDULED("scheduled"),
        @SerializedName("draft") DRAFT("draft");

        private final String value;
        Status(String value) { this.value = value; }
        /** The value used by the API (query parameter and JSON). */
        public String getValue() { return value; }
    }

    /**
     * Lowercase wire names; Gson reads an unlisted name as null.
     */
    public enum TaskType {
        @SerializedName("individual") INDIVIDUAL,
        @SerializedName("shared") SHARED,
        @SerializedName("split") SPLIT
    }

    /**
     * sortValue ranks YES first and UNSPECIFIED last, so sorting by it lists yes, maybe, no,
     * unspecified. getName lowercases with Locale.US so the result does not depend on the device
     * locale; under a Turkish locale "UNSPECIFIED" would otherwise get a dotless i.
     */
    public enum RsvpStatus {
        @SerializedName("yes") YES(0),
        @SerializedName("maybe") MAYBE(1),
        @SerializedName("no") NO(2),
        @SerializedName("unspecified") UNSPECIFIED(3);

        private final int sortValue;
        RsvpStatus(int sortValue) { this.sortValue = sortValue; }
        public int getSortValue() { return sortValue; }
        /** The stored and sent form, e.g. "yes". */
        public String getName() { return name().toLowerCase(java.util.Locale.US); }
    }
}
