/*
 * Serves message data from two sources: VallelixService calls sent through Retrofit, and the
 * IDBHandler cache held in dbHandler. Reads such as getNewsList and getMessageDetails can hand a
 * cached result to the listener first and the network result later. Writes send the request, then
 * patch the cached copy of the message (commentable, locked, likes, subscription, read, RSVP,
 * deletion) before notifying the caller. dbHandler is the shared state: getMessageDetails reads it
 * before fetching, fetchMessageDetails copies an already cached event audience into the fresh
 * copy, and createMessage reads a comment's parent to build an updated copy. Transport failures
 * are passed to the ErrorListener unchanged.
 */
package com.vallelix.storage.repository.message;

import androidx.annotation.NonNull;

import com.vallelix.api.VallelixService;
import com.vallelix.api.error.LocalError;
import com.vallelix.model.ApiResponse;
import com.vallelix.model.Message;
import com.vallelix.model.MessagesCollectionResponse;
import com.vallelix.model.api.request.EditedMessageRequest;
import com.vallelix.model.api.request.NewMessageRequest;
import com.vallelix.model.domain.HasStatusModel;
import com.vallelix.model.domain.ModelMappersKt;
import com.vallelix.model.domain.ModelToApiMappersKt;
import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.CacheOptions;
import com.vallelix.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Repository for messages that pairs VallelixService calls with the local dbHandler cache. Every
 * network call is enqueued, so results and errors reach the listeners later, from the callbacks.
 * Cache writes happen only in a success callback.
 */
public class MessageRepositoryImpl implements MessageRepository {

    private static final String TAG = MessageRepositoryImpl.class.getSimpleName();

    private final VallelixService service;
    private final IDBHandler dbHandler;
    /**
     * Fills the embed query parameters for detail fetches, and its return value decides whether a
     * fetched message is written to dbHandler.
     */
    private final MessageDetailEmbedProvider messageDetailEmbedProvider;
    /**
     * Used here only to report a new comment whose parent message is not in the cache.
     */
    private final Logger logger;

    public MessageRepositoryImpl(VallelixService service,
        IDBHandler dbHandler,
        MessageDetailEmbedProvider messageDetailEmbedProvider,
        Logger logger) {
        this.service = service;
        this.dbHandler = dbHandler;
        this.messageDetailEmbedProvider = messageDetailEmbedProvider;
        this.logger = logger;
    }

    /**
     * When loadFromDb is set, cached news for the status is delivered first through
     * onSuccessFromCache. A page of news messages is then requested from the service. On response
     * the page is stored in dbHandler and passed to onSuccess, so one call can reach the listener
     * twice.
     */
    @Override
    public void getNewsList(
        String networkId,
        String dateBefore,
        int limit,
        int offset,
        boolean isRefresh,
        boolean loadFromDb,
        HasStatusModel.Status status,
        @NonNull final NewsMessageCollectionListener listener,
        @NonNull final ErrorListener errorListener) {

        // Runs synchronously before the request is enqueued, so any cache result reaches the
        // listener before the network result.
        if (loadFromDb) {
            loadNews(listener, status);
        }

        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("type", "news");
        // A status with no API mapping gives null, and the "status" key is then put with a null
        // value rather than left out.
        Message.Status messageStatus = ModelToApiMappersKt.toMessageStatus(status);
        queryMap.put("status", messageStatus != null ? messageStatus.getValue() : null);
        // Without dateBefore, the page is bounded only by offset and limit.
        if (dateBefore != null) {
            queryMap.put("date_before", dateBefore);
        }

        service.getMessages(networkId, offset, limit, queryMap)
            .enqueue(new Callback<MessagesCollectionResponse>() {
                @Override
                public void onResponse(Call<MessagesCollectionResponse> call, Response<MessagesCollectionResponse> response) {
                    List<Message> messages = response.body().getMessages();
                    // The page is written to dbHandler before the listener is notified, so the
                    // cache already holds what the listener receives.
                    dbHandler.addMessages(messages);
                    listener.onSuccess(ModelMappersKt.toNewsModelList(messages));
                }

                @Override
                public void onFailure(Call<MessagesCollectionResponse> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Reads news with the given status from dbHandler. An empty result sends no callback at all,
     * so the listener only hears from the network response.
     */
    private void loadNews(@NonNull final NewsMessageCollectionListener listener, HasStatusModel.Status status) {
        List<Message> messages = dbHandler.getNewsByStatus(status);
        if (!messages.isEmpty()) {
            listener.onSuccessFromCache(ModelMappersKt.toNewsModelList(messages));
        }
    }

    /**
     * Overload that passes an empty set of peer message IDs, so a fetched message is cached on its
     * own.
     */
    @Override
    public void getMessageDetails(String networkId,
        String messageId,
        int audienceLimit,
        MessageEmbedFlag embedQueryFlag,
        CacheOptions cacheOptions,
        @NonNull final MessageCacheListener listener,
        @NonNull final ErrorListener errorListener) {
        getMessageDetails(networkId, messageId, Collections.emptySet(),
            audienceLimit, embedQueryFlag, cacheOptions, listener, errorListener);
    }

    /**
     * Dispatches on cacheOptions. CACHE_ONLY answers from dbHandler alone, UPDATE_ONLY fetches
     * from the service alone, and CACHE_AND_UPDATE does both and marks the cached result as
     * preliminary. Example: with CACHE_AND_UPDATE and a cached message,
     * onSuccess(FROM_CACHE_PRELIMINARY) arrives at once and onSuccess(FROM_SERVICE) arrives later.
     * With nothing cached, only the later call arrives.
     */
    @Override
    public void getMessageDetails(String networkId,
        String messageId,
        @NonNull Set<String> cachePeerMessageIds,
        int audienceLimit,
        MessageEmbedFlag embedQueryFlag,
        CacheOptions cacheOptions,
        @NonNull final MessageCacheListener listener,
        @NonNull final ErrorListener errorListener) {

        if (cacheOptions == CacheOptions.CACHE_ONLY || cacheOptions == CacheOptions.CACHE_AND_UPDATE) {
            Message message = loadMessageDetails(messageId, embedQueryFlag);
            if (message != null) {
                listener.onSuccess(message, cacheOptions == CacheOptions.CACHE_AND_UPDATE ?
                    ResultOrigin.FROM_CACHE_PRELIMINARY : ResultOrigin.FROM_CACHE_FINAL);
            }
            else if (cacheOptions == CacheOptions.CACHE_ONLY){
                errorListener.onFailure(new LocalError(LocalError.Code.NOT_FOUND));
            }
        }

        if (cacheOptions == CacheOptions.UPDATE_ONLY || cacheOptions == CacheOptions.CACHE_AND_UPDATE) {
            fetchMessageDetails(networkId, messageId, cachePeerMessageIds,
                audienceLimit, embedQueryFlag, listener, errorListener);
        }
    }

    /**
     * Posts the new message. For a comment, the success callback reads the parent from dbHandler
     * and hands the listener a copy with one more comment and the user subscribed. That copy is
     * not written to dbHandler here.
     */
    @Override
    public void createMessage(String networkId,
        NewMessageRequest newMessage,
        MessageCreationListener listener,
        @NonNull final ErrorListener errorListener) {
        service.createMessage(networkId, newMessage)
            .enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                    // Null for a message that is not a comment, and for a comment whose parent is
                    // not cached.
                    Message peerMessageToCache = isComment(newMessage) ?
                        getUpdatedParentForNewComment(newMessage) : null;

                    listener.onSuccess(response.body(), peerMessageToCache);
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Sends the edit and reports success without changing dbHandler.
     */
    @Override
    public void updateMessage(String networkId, String messageId, EditedMessageRequest request, MessageUpdateListener listener, @NonNull final ErrorListener errorListener) {
        service.updateMessage(networkId, messageId, request)
            .enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    listener.onSuccess();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * After a response, the cached copy is updated and written back if it exists. An uncached
     * message is skipped, and the listener is still told of success.
     */
    @Override
    public void updateMessageCommentable(String networkId, String messageId, boolean isCommentable, MessageUpdateListener listener, @NonNull final ErrorListener errorListener) {
        service.setMessageCommentable(networkId, messageId, isCommentable)
            .enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Message message = dbHandler.getMessage(messageId);
                    if (message != null) {
                        message.setCommentable(isCommentable);
                        dbHandler.addMessage(message);
                    }
                    listener.onSuccess();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Same flow as updateMessageCommentable, applied to the locked flag.
     */
    @Override
    public void updateMessageLocked(String networkId, String messageId, boolean isLocked, MessageUpdateListener listener, @NonNull final ErrorListener errorListener) {
        service.lockMessage(networkId, messageId, isLocked)
            .enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Message message = dbHandler.getMessage(messageId);
                    if (message != null) {
                        message.setLocked(isLocked);
                        dbHandler.addMessage(message);
                    }
                    listener.onSuccess();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });

    }

    /**
     * Passes a page of file messages straight to the listener; nothing is cached.
     */
    @Override
    public void getFiles(String networkId, String uploadDateFilter, int limit, int offset,
        MessageCollectionListener listener, @NonNull final ErrorListener errorListener) {
        service.getFiles(networkId,
            uploadDateFilter,
            limit,
            offset)
            .enqueue(new Callback<MessagesCollectionResponse>() {
                @Override
                public void onResponse(Call<MessagesCollectionResponse> call, Response<MessagesCollectionResponse> response) {
                    listener.onSuccess(response.body().getMessages());
                }

                @Override
                public void onFailure(Call<MessagesCollectionResponse> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Like getFiles, but requests the most recent files up to limit, with no offset or date
     * filter.
     */
    @Override
    public void getRecentFiles(String networkId, int limit,
        MessageCollectionListener listener, @NonNull final ErrorListener errorListener) {
        service.getRecentFiles(networkId,
            limit)
            .enqueue(new Callback<MessagesCollectionResponse>() {
                @Override
                public void onResponse(Call<MessagesCollectionResponse> call, Response<MessagesCollectionResponse> response) {
                    listener.onSuccess(response.body().getMessages());
                }

                @Override
                public void onFailure(Call<MessagesCollectionResponse> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Cache lookup used by getMessageDetails. The EVENT flag selects getEvent and any other flag
     * selects getMessage. It returns whatever dbHandler gives, and getMessageDetails treats null
     * as a cache miss.
     */
    @Override
    public Message loadMessageDetails(String messageId, MessageEmbedFlag embedQueryFlag) {
        if (embedQueryFlag == MessageEmbedFlag.EVENT) {
            return dbHandler.getEvent(messageId);
        }
        else {
            return dbHandler.getMessage(messageId);
        }
    }

    /**
     * Picks the like or unlike endpoint from hasLiked, and both share one callback. The cached
     * like count changes only when the cached flag differs from hasLiked, so repeating a call does
     * not shift it. Example: a message cached with 5 likes and hasLiked false goes to 6 on a like,
     * and a second like leaves it at 6. There is no success listener, so callers only ever hear
     * about failures.
     */
    @Override
    public void updateMessageLikeStatus(String networkId, final String messageId, final boolean hasLiked, final ErrorListener errorListener) {
        Callback<Void> likeOrUnlikeCallback = new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Message message = dbHandler.getMessage(messageId);

                // Without end-user metadata there is no cached like flag to compare, so the cached
                // message is left as it is.
                if (message != null && message.getEndUserMetadata() != null) {
                    boolean alreadyHasLiked = message.getEndUserMetadata().hasLiked();
                    if (hasLiked != alreadyHasLiked) {
                        int likes = message.getNumLikes();
                        message.setNumLikes(hasLiked ? ++likes : --likes);
                    }
                    message.getEndUserMetadata().setHasLiked(hasLiked);
                    dbHandler.addMessage(message);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                errorListener.onFailure(t);
            }
        };

        if (hasLiked) {
            service.likeMessage(networkId, messageId).enqueue(likeOrUnlikeCallback);
        }
        else {
            service.unlikeMessage(networkId, messageId).enqueue(likeOrUnlikeCallback);
        }
    }

    /**
     * Uses the same shared-callback shape as updateMessageLikeStatus. Here successListener is told
     * of success even when the message is not cached or has no metadata.
     */
    @Override
    public void updateMessageSubscription(String networkId, String messageId, boolean isSubscribed, final MessageUpdateListener successListener, @NonNull final ErrorListener errorListener) {
        Callback<Void> subscribeOrUnsubscribeCallback = new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Message message = dbHandler.getMessage(messageId);
                if (message != null && message.getEndUserMetadata() != null) {
                    message.getEndUserMetadata().setSubscribed(isSubscribed);
                    dbHandler.addMessage(message);
                }

                successListener.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                errorListener.onFailure(t);
            }
        };
        if (isSubscribed) {
            service.subscribeToMessage(networkId, messageId).enqueue(subscribeOrUnsubscribeCallback);
        }
        else {
            service.unsubscribeFromMessage(networkId, messageId).enqueue(subscribeOrUnsubscribeCallback);
        }
    }

    /**
     * Sends the read call. A response triggers nothing here, and the cache is not changed.
     */
    @Override
    public void updateMessageRead(String networkId, final String messageId, @NonNull final ErrorListener errorListener) {
        service.readMessage(networkId, messageId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {}

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                errorListener.onFailure(t);
            }
        });
    }

    /**
     * Marks the message read on the server and then in the cache. Failures are dropped, so the
     * caller gets no signal either way.
     */
    @Override
    public void updateMessageMarkedRead(String networkId, final String messageId) {
        service.markMessageRead(networkId, messageId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                dbHandler.updateMessageRead(messageId, true);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    @Override
    public void getMessageComments(String networkId, String messageId, int offset, int limit, final MessageCollectionListener listener, @NonNull final ErrorListener errorListener) {
        // Comments come from the general messages endpoint, filtered by the parent ID, and are
        // returned without caching.
        HashMap<String, String> options = new HashMap<>();
        options.put("parent", messageId);

        service.getMessages(networkId, offset, limit, options)
            .enqueue(new Callback<MessagesCollectionResponse>() {
                @Override
                public void onResponse(Call<MessagesCollectionResponse> call, Response<MessagesCollectionResponse> response) {
                    List<Message> messages = response.body().getMessages();
                    listener.onSuccess(messages);
                }

                @Override
                public void onFailure(Call<MessagesCollectionResponse> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    @Override
    public void updateRsvpStatus(MessageRsvpStatusParams params,
        Runnable listener, ErrorListener errorListener) {

        // Sends the RSVP status as its lowercased name. Locale.US keeps the lowercasing the same
        // whatever the device locale is.
        Call<Void> updateMessageRsvp = service.updateMessageRsvp(params.networkId, params.messageEid,
            params.status.toString().toLowerCase(Locale.US));

        updateMessageRsvp.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Stores the status in the cache before running listener, so the listener sees
                    // the updated cached state.
                    saveMessageRsvpStatus(params.messageEid, params.status);
                    listener.run();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Cancels the event on the server and notifies the listener; dbHandler is not changed here.
     */
    @Override
    public void cancelEvent(String networkId, String messageId, EventCancelListener listener,
        @NonNull ErrorListener errorListener) {
        Call<Void> cancelEvent = service.cancelMessage(networkId, messageId);

        cancelEvent.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });

    }

    /**
     * Reinstates the event on the server and notifies the listener; dbHandler is not changed here.
     */
    @Override
    public void reinstateEvent(String networkId, String messageId, EventReinstateListener listener, ErrorListener errorListener) {
        service.reinstateMessage(networkId, messageId)
            .enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    listener.onSuccess();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * The cached copy is removed only after the server call responds, and then the listener is
     * notified.
     */
    @Override
    public void deleteMessage(String networkId, String messageId, MessageDeletedListener listener, ErrorListener errorListener) {
        service.deleteMessage(networkId, messageId)
            .enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    dbHandler.removeMessage(messageId);
                    listener.onSuccess();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Keyed by the same messageEid that was sent to the RSVP endpoint.
     */
    private void saveMessageRsvpStatus(String messageEid, Message.RsvpStatus status) {
        dbHandler.updateRsvpStatus(messageEid, status);
    }

    /**
     * Builds the embed query through messageDetailEmbedProvider, whose return value decides
     * whether the response is cached. The listener receives the fresh message before any cache
     * write. The audience merge below then changes that same instance.
     */
    private void fetchMessageDetails(String networkId,
        String messageId,
        @NonNull Set<String> cachePeerMessageIds,
        int audienceLimit,
        MessageEmbedFlag embedQueryFlag,
        @NonNull final MessageCacheListener listener,
        @NonNull final ErrorListener errorListener) {

        HashMap<String, String> queryMap = new HashMap<>();
        boolean cache = messageDetailEmbedProvider.setEmbed(queryMap, audienceLimit, embedQueryFlag);

        service.getMessage(networkId, messageId, queryMap)
            .enqueue(new Callback<Message>() {
                @Override
                public void onResponse(Call<Message> call, Response<Message> response) {
                    Message message = response.body();
                    if (message != null) {
                        listener.onSuccess(message, ResultOrigin.FROM_SERVICE);
                    }
                    else {
                        // An empty body is reported as a failure and returns early, so nothing is
                        // cached.
                        errorListener.onFailure(new Throwable("reponse body empty"));
                        return;
                    }
                    if (cache) {
                        if (embedQueryFlag != MessageEmbedFlag.EVENT && "event".equals(message.getMessageType())) {
                            // An event fetched without the event embed keeps the audience already cached
                            Message messageFromDB = dbHandler.getMessage(messageId);
                            if (messageFromDB != null && messageFromDB.getEmbedded() != null) {
                                // Creates an Embedded holder when the response has none, so the
                                // cached audience has somewhere to go.
                                if (message.getEmbedded() == null) {
                                    message.setEmbedded(new Message.Embedded());
                                }
                                message.getEmbedded().setAudience(messageFromDB.getEmbedded().getAudience());
                            }
                        }
                        // Peer IDs are passed to dbHandler along with the message when any were
                        // given; an empty set uses the single-argument addMessage.
                        if (cachePeerMessageIds.size() > 0) {
                            dbHandler.addMessage(message, cachePeerMessageIds.toArray(new String[] {}));
                        }
                        else {
                            dbHandler.addMessage(message);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Message> call, Throwable t) {
                    errorListener.onFailure(t);
                }
            });
    }

    /**
     * Returns the cached parent with numComments raised by one and the user marked subscribed. It
     * returns null when the request has no parent eid, is not a comment, or the parent is not
     * cached; the last case is logged. Example: a parent cached with 3 comments comes back with 4.
     */
    private Message getUpdatedParentForNewComment(NewMessageRequest newMessage) {
        // If the message was a comment, update the comment count on the parent.

        if (newMessage.getParent() != null && newMessage.getParent().getEid() != null) {
            if (isComment(newMessage)) {
                String parentEid = newMessage.getParent().getEid();
                Message parentFromDb = dbHandler.getMessage(parentEid);
                if (parentFromDb == null) {
                    logParentNotFound(newMessage);
                    return null;
                }

                parentFromDb.setNumComments(parentFromDb.getNumComments() + 1);
                if (parentFromDb.getEndUserMetadata() != null) {
                    parentFromDb.getEndUserMetadata().setSubscribed(true);
                }
                return parentFromDb;
            }
        }
        return null;
    }

    /**
     * A request with no message type counts as not a comment.
     */
    private boolean isComment(NewMessageRequest newMessage) {
        return newMessage.getMessageType() != null && newMessage.getMessageType().equals("comment");
    }

    /**
     * Reports the message type and the recipient eid. The recipient field is the string "null"
     * when the request has no recipient.
     */
    private void logParentNotFound(NewMessageRequest newMessage) {
        String recipientId = "null";
        if (newMessage.getRecipient() != null) {
            recipientId = newMessage.getRecipient().getEid();
        }

        logger.reportWithParams("Parent message unavailable.", null, recipientId, newMessage.getMessageType());
    }
}
