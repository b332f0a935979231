/*
 * Fetches a user in a network through a callback-based repository, saves a mapped copy through a
 * second repository, and reports whether that user is the signed-in one. getUser drives the work;
 * observeUser wraps it in an RxJava Single that emits only the user and drops the current-user
 * flag. Two different classes named UserRepository are in use: the imported one fetches users and
 * returns the current user, and the fully qualified one receives the saved model.
 */
package com.vallelix.usecase;

import com.vallelix.model.User;
import com.vallelix.model.domain.ModelMappersKt;
import com.vallelix.storage.repository.user.UserRepository;
import com.vallelix.util.DateTimeProvider;

import io.reactivex.rxjava3.core.Single;

import javax.inject.Inject;

public class GetUserUseCase {

    private final UserRepository userRepository;
    /**
     * Fully qualified because the imported name UserRepository already refers to a different
     * class.
     */
    private com.vallelix.storage.repository.UserRepository userRepositoryRx;
    private DateTimeProvider dateTimeProvider;

    public interface Listener {

        void onSuccess(User user, boolean isCurrentUser);

        void onFailure(Throwable exception);
    }

    @Inject
    public GetUserUseCase(UserRepository userRepository, com.vallelix.storage.repository.UserRepository userRepositoryRx, DateTimeProvider dateTimeProvider) {
        this.userRepository = userRepository;
        this.userRepositoryRx = userRepositoryRx;
        this.dateTimeProvider = dateTimeProvider;
    }

    public Single<User> observeUser(String networkEid, String userEid) {
        return Single.create(emitter -> getUser(networkEid, userEid, new Listener() {
            @Override
            public void onSuccess(User user, boolean isCurrentUser) {
                emitter.onSuccess(user);
            }

            @Override
            public void onFailure(Throwable exception) {
                // tryOnError does not route the error to the global handler when the Single has
                // already been disposed.
                emitter.tryOnError(exception);
            }
        }));
    }

    public void getUser(String networkEid, String userEid, GetUserUseCase.Listener listener) {
        // The id of the default time zone is sent along with every user request.
        String zoneId = dateTimeProvider.getDefaultZoneId().getId();

        userRepository.getUser(networkEid, userEid, zoneId,
            user -> {
                // The save is called before the listener is told, and the model is converted by
                // toModel first.
                userRepositoryRx.saveUser(ModelMappersKt.toModel(user));
                User currentUser = userRepository.getCurrentUser();
                // Current-user status is decided by comparing eids, not object identity.
                listener.onSuccess(user, user.getEid().equals(currentUser.getEid()));
            },
            listener::onFailure);
    }

    public User getActiveUser() {
        return userRepository.getCurrentUser();
    }
}
