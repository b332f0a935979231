package com.vallelix.storage.repository.user;

import com.vallelix.api.models.DndRequestBody;
import com.vallelix.model.Dnd;
import com.vallelix.model.Presence;
import com.vallelix.model.User;
import com.vallelix.model.api.request.UserProfileRequest;

import java.util.List;

/**
 * Callback-style user operations; results arrive on the main thread. The current user is the
 * active profile in the local store.
 */
public interface UserRepository {
    User getCurrentUser();

    String getCurrentUserId();

    /** zoneId: the time zone the user's times are shown in. The current user is stored. */
    void getUser(String networkEid, String userEid, String zoneId, UserListener listener, ErrorListener errorListener);

    void updateUserInfo(String networkEid, UserProfileRequest request, String zoneId, UserListener listener, ErrorListener errorListener);

    void forgotPassword(String email, PasswordRequestListener listener, ErrorListener errorListener);

    void getPresenceStatus(String networkEid, String userEid, SuccessListener<Presence> listener, ErrorListener errorListener);

    void getDndStatus(String networkEid, String userEid, SuccessListener<Dnd> listener, ErrorListener errorListener);

    void setDndStatus(String networkEid, String userEid, DndRequestBody body, SuccessListener<Dnd> listener, ErrorListener errorListener);

    void setDndSchedule(String networkEid, String userEid, Dnd dnd, SuccessListener<Dnd> listener, ErrorListener errorListener);

    /** Stores dnd with the active profile, if userEid is that profile's. */
    void setDndOfActiveUserInStorage(Dnd dnd, String userEid);

    void getNetworkUsers(String networkEid, String query, int offset, int limit, UserCollectionListener listener, ErrorListener errorListener);

    void getGroupMembers(String networkEid, String groupEid, String query, int offset, int limit, UserCollectionListener listener, ErrorListener errorListener);

    /** The network's users, only those of the group when groupEid is given. */
    void getUsers(String networkEid, String groupEid, String query, int offset, int limit, UserCollectionListener listener, ErrorListener errorListener);

    void getLikers(String networkEid, String parentEid, int offset, int limit, UserCollectionListener listener, ErrorListener errorListener);

    void getAddressees(String networkEid, String parentEid, AddresseesType type, int offset, int limit, UserCollectionListener listener, ErrorListener errorListener);

    void getAssignees(String networkEid, String parentEid, boolean completed, int offset, int limit, UserCollectionListener listener, ErrorListener errorListener);

    /** rsvpStatus: "yes", "no", "maybe", "unspecified", or null for everyone invited. */
    void getMessageAudience(String networkEid, String parentEid, String rsvpStatus, int offset, int limit, UserCollectionListener listener, ErrorListener errorListener);

    interface ErrorListener {
        void onFailure(Throwable error);
    }

    interface UserListener {
        void onSuccess(User user);
    }

    interface PasswordRequestListener {
        void onSuccess();
    }

    interface SuccessListener<T> {
        void onSuccess(T result);
    }

    interface UserCollectionListener {
        void onSuccess(List<User> entries, int totalCount);
    }

    enum AddresseesType {
        HAVE_READ, HAVE_NOT_READ, HAVE_ACKNOWLEDGED, HAVE_NOT_ACKNOWLEDGED, HAVE_COMPLETED, HAVE_NOT_COMPLETED
    }
}
