package com.vallelix.storage;

import com.vallelix.model.Application;
import com.vallelix.model.Group;
import com.vallelix.model.GroupType;
import com.vallelix.model.Message;
import com.vallelix.model.Network;
import com.vallelix.model.User;
import com.vallelix.model.domain.HasStatusModel;
import com.vallelix.model.domain.PlatformAnnouncementModel;
import com.vallelix.model.entities.MenuEntity;

import java.util.List;

import org.threeten.bp.ZonedDateTime;

/**
 * The local store of networks, users, groups, apps, messages (timelines, comments, events, news,
 * tasks), the menu and the platform announcement. Writes notify DBUpdateTrigger.
 */
public interface IDBHandler {
    long addNetwork(Network network);

    Network getNetwork(String eid);

    /** Drops everything that belongs to the active network (messages, groups, apps, menu...). */
    void clearNetworkData();

    List<GroupType> getGroupTypes(String networkId);

    boolean replaceGroupTypes(List<GroupType> groupTypes, String networkId);

    void clearAllGroupTypes();

    void clearGroups();

    void addGroups(List<Group> groups);

    void addGroup(Group group);

    List<Group> getMyGroups(String filterType);

    Group getGroup(String groupId);

    List<Application> getNetworkApps(String networkId);

    Application getNetworkAppById(String networkId, String appId);

    boolean replaceApps(List<Application> apps, String networkId);

    void clearAllApps();

    /** Adds the messages, linked to the container (a timeline id) unless it is null. */
    boolean addMessages(List<Message> messages, String container);

    /** Makes the messages the container's whole content. */
    boolean saveMessages(List<Message> messages, String timeline);

    /** Makes the messages the parent's whole list of comments. */
    void saveComments(List<Message> messages, String parentEid);

    void saveTasks(String networkId, List<Message> messages);

    long addMessage(Message message, String... timelines);

    void addMessages(List<Message> messages);

    void addMessage(Message message);

    long removeMessage(String messageEid);

    Message getMessage(String messageEid);

    Message getPinnedMessage();

    Message getOldestMessage();

    PlatformAnnouncementModel getPlatformAnnouncement();

    void clearPlatformAnnouncement();

    void savePlatformAnnouncement(PlatformAnnouncementModel model);

    List<Message> getComments(String messageEid);

    List<Message> getAllMessagesByContainer(String timeline, boolean showPinMessage);

    List<Message> getAllMessagesByType(String type);

    List<Message> getFutureEvents(String authorEid, Message.RsvpStatus status);

    List<Message> getPastEvents(String authorEid, Message.RsvpStatus status);

    List<Message> getNewsByStatus(HasStatusModel.Status status);

    Message getEvent(String messageEid);

    ZonedDateTime getOldestEventDate();

    ZonedDateTime getNewestEventDate();

    List<Message> getTasks(String networkId);

    void updateTaskStatus(String networkId, String messageEid, boolean isCompleted, User completedBy);

    void updateRsvpStatus(String eventId, Message.RsvpStatus newStatus);

    void updateMessageRead(String messageEid, boolean isRead);

    void clearAllMessages();

    void clearAllEvents();

    void clearAllNews();

    User getActiveProfileUser();

    long replaceUser(User user, boolean activeProfile);

    void saveMenu(String networkId, List<MenuEntity> menu);

    List<MenuEntity> getMenu(String networkId);

    void clearAllUsers();

    void clearEntireDatabase();
}
