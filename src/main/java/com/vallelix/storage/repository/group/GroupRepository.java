package com.vallelix.storage.repository.group;

import com.vallelix.model.Group;
import com.vallelix.model.GroupsCollection;
import com.vallelix.model.domain.GroupsCollectionType;

import java.util.List;

/** Callback-style group lists; results arrive on the main thread. */
public interface GroupRepository {
    /**
     * A page of the network's groups of the type's kinds, under parentEid when given; scope
     * "my_groups" keeps the user's own.
     */
    void getGroups(String networkEid, GroupsCollectionType type, String parentEid, String scope, int count, int offset,
            GroupsListener listener, ErrorListener errorListener);

    interface GroupsListener {
        void onSuccess(List<Group> items, GroupsCollection.Meta meta);
    }

    interface ErrorListener {
        void onFailure(Throwable error);
    }
}
