/*
 * Drives a news list screen. It loads pages of news through GetNewsListUseCase, keeps them in
 * items, and pushes the items, the empty state, loading state and errors to the bound
 * NewsListView. Recipient groups are loaded separately to find a default recipient, which gates
 * composing and, together with the scheduled-news toggle, the filter. The filter switches between
 * published news, paged by date, and scheduled news, paged by offset. setNetworkEid must come
 * before initialize or any load, bind must come before initialize for news to load, and onDestroy
 * disposes all group subscriptions.
 */
package com.vallelix.ui.activities.news.list

import android.os.Handler
import com.vallelix.api.error.LocalError
import com.vallelix.controller.recipient.RecipientsHelper
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.Group
import com.vallelix.model.RecipientGroup
import com.vallelix.model.domain.HasStatusModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.storage.repository.CacheOptions
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.message.MessageRepository
import com.vallelix.usecase.GetNetworkUseCase
import com.vallelix.usecase.GetNewsDetailUseCase
import com.vallelix.usecase.GetNewsListUseCase
import com.vallelix.usecase.InitRecipientGroupsUseCase
import com.vallelix.util.Logger
import com.vallelix.util.plusAssign
import com.vallelix.viewmodel.RecipientModel
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.Serializable
import java.util.Date
import javax.inject.Inject

class NewsListPresenter @Inject constructor(
    private val useCase: GetNewsListUseCase,
    private val detailsUseCase: GetNewsDetailUseCase,
    private val getNetworkUseCase: GetNetworkUseCase,
    private val initRecipientGroupsUseCase: InitRecipientGroupsUseCase,
    private val logger: Logger,
    private val featureToggleRepository: FeatureToggleRepository,
    private val newsListMapper: NewsListMapper,
    @IoScheduler private val ioScheduler: Scheduler,
    @UiScheduler private val uiScheduler: Scheduler
) {
    /**
     * Null until recipient groups yield a default group with an eid; while null, the compose
     * button does nothing and the filter stays hidden.
     */
    private var defaultRecipient: RecipientModel? = null
    /**
     * Set when a network page returns fewer than LOADING_COUNT items, which stops lazy loading
     * until a later full page clears it.
     */
    private var isComplete = false
    private var isInitialized = false
    private var isLoading = false
    private var isNewsListLoaded = false
    private var isScheduledNewsEnabled = false
    /**
     * Eid of the last opened item; when initialize finds the list already loaded, it re-reads this
     * item from cache to patch or remove its row.
     */
    private var messageToUpdate: String? = null
    private lateinit var networkEid: String
    private var view: NewsListView? = null

    private val compositeDisposable = CompositeDisposable()
    /**
     * Rows currently shown; a forced load replaces the list, and a paging load appends to it.
     */
    private var items: MutableList<NewsModel> = ArrayList()
    private var filterState = NewsListFilterState.PUBLISHED

    private fun isComposingAllowed() = defaultRecipient != null

    fun bind(view: NewsListView) {
        this.view = view
        // blockingFirst waits on the calling thread for the first toggle emission, so the filter
        // visibility decided just below already knows the toggle.
        isScheduledNewsEnabled = featureToggleRepository.observeCombinedToggles()
            .blockingFirst().scheduledNews
        showViewsForComposing(isComposingAllowed())
    }

    fun unbind() {
        view = null
    }

    fun onDestroy() {
        compositeDisposable.dispose()
    }

    fun setNetworkEid(networkEid: String) {
        this.networkEid = networkEid
    }

    fun initialize() {
        logger.setTag(NewsListPresenter::class.java.simpleName)

        val updateMessageFromCache = messageToUpdate
        // Groups load here only once; later reloads come from onRefreshRequested and
        // onActivityUpdateRequired.
        if (!isInitialized) {
            loadRecipientGroups()
        }

        // A first visit, or one after a filter change reset isNewsListLoaded, starts a cached
        // load. Otherwise the held items are redrawn and the last opened item is re-read so its
        // row reflects edits or removal.
        if (!isNewsListLoaded && !isLoading) {
            loadNews(fromCache = true)
        } else {
            updateNewsListView()

            if (!updateMessageFromCache.isNullOrEmpty()) {
                updateMessageFromCache(updateMessageFromCache)
            }
        }
        if (isScheduledNewsEnabled) {
            view?.setFilterName(newsListMapper.getFilterName(filterState))
        }
        isInitialized = true
    }

    private fun loadNews(
        afterDate: Date? = null,
        offset: Int = 0,
        forceRefresh: Boolean = true,
        fromCache: Boolean = false
    ) {
        // With no bound view nothing loads, and isLoading stays false.
        val view = view ?: return
        isLoading = true
        view.showLoading()
        val status = when (filterState) {
            NewsListFilterState.PUBLISHED -> HasStatusModel.Status.PUBLISHED
            NewsListFilterState.SCHEDULED -> HasStatusModel.Status.SCHEDULED
        }
        // The listener can report a cache result and a network result; only the network one ends
        // loading.
        useCase.getNews(
            networkEid,
            afterDate,
            LOADING_COUNT,
            offset,
            forceRefresh,
            fromCache,
            status,
            object : GetNewsListUseCase.Listener {
                override fun onSuccess(news: List<NewsModel>) {
                    onLoadSuccess(forceRefresh, news.toMutableList(), false)
                }

                override fun onSuccessFromCache(news: List<NewsModel>) {
                    onLoadSuccess(forceRefresh, news.toMutableList(), true)
                }

                override fun onFailure(throwable: Throwable) {
                    onLoadFailure(throwable)
                }
            },
        )
    }

    /**
     * A cache result only replaces or appends items and redraws them; the loading flags,
     * completion and the spinner wait for the network result. Example: a non-forced network page
     * of 7 items is appended and marks the list complete, since 7 < 10.
     */
    private fun onLoadSuccess(
        forceRefresh: Boolean,
        items: MutableList<NewsModel>,
        successFromCache: Boolean
    ) {
        if (!successFromCache) {
            isLoading = false
            isNewsListLoaded = true
        }

        if (!successFromCache) {
            isComplete = items.size < LOADING_COUNT
        }

        if (forceRefresh) {
            this@NewsListPresenter.items = items
        } else {
            this@NewsListPresenter.items.addAll(items)
        }

        view?.run {
            if (!successFromCache) {
                hideLoading()
            }
            updateNewsListView()
        }
    }

    /**
     * isNewsListLoaded is left unchanged, so if nothing has loaded yet, the next initialize starts
     * the cached load again.
     */
    private fun onLoadFailure(e: Throwable) {
        isLoading = false

        view?.run {
            hideLoading()
            showError(e)
        }
    }

    /**
     * An empty list shows the filter-specific texts from NewsListMapper in place of rows.
     */
    private fun updateNewsListView() {
        if (items.isEmpty()) {
            val emptyTitle = newsListMapper.getEmptyStateTitle(filterState)
            val emptyDescription = newsListMapper.getEmptyStateDescription(filterState)
            view?.showEmptyView(emptyTitle, emptyDescription)
            return
        }

        view?.hideEmptyView()
        view?.showItems(items)
    }

    private fun loadRecipientGroups() {
        // distinctUntilChanged skips an emission equal to the previous one, so the default
        // recipient is not recomputed for an unchanged group list. Each call adds a subscription
        // that lives until onDestroy.
        compositeDisposable += initRecipientGroupsUseCase.execute(networkEid, MessageModel.Type.NEWS)
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .distinctUntilChanged()
            .subscribe(
                { updateRecipientGroups(it) },
                { view?.showError(it) }
            )
    }

    private fun updateRecipientGroups(recipientGroups: List<RecipientGroup>) {
        val defaultRecipientGroup = RecipientsHelper.getDefaultRecipientGroup(
            recipientGroups,
            networkEid,
            getNetworkUseCase,
            MessageModel.Type.NEWS,
        )
        val defaultGroup = defaultRecipientGroup?.group

        // A recipient is built only when a default group exists and has an eid; otherwise it is
        // cleared, which hides composing again.
        defaultRecipient = if (defaultRecipientGroup == null || defaultGroup?.eid == null) null
            else with(defaultGroup) {
                RecipientModel(eid, type, name, parent?.name, defaultRecipientGroup.isSingleRecipient)
            }
        showViewsForComposing(isComposingAllowed())
    }

    fun onListScrolled(lastVisibleItemPosition: Int) {
        // Example: with 20 items and last visible position 16, 20 - 16 = 4 < 5, so the next page
        // is requested.
        val isNearListEnd =
            items.count() - lastVisibleItemPosition < LAZY_LOADING_TRIGGER
        if (!isComplete && !isLoading && isNearListEnd) {
            when (filterState) {
                NewsListFilterState.PUBLISHED -> {
                    // Published news pages by the creation date of the last held item.
                    loadNews(afterDate = items[items.count() - 1].createdDate, forceRefresh = false)
                }
                NewsListFilterState.SCHEDULED -> {
                    // Scheduled news pages by offset, equal to the number of items already held.
                    loadNews(forceRefresh = false, offset = items.count())
                }
            }
        }
    }

    /**
     * Defaults to forceRefresh, so the first network page replaces items.
     */
    fun onRefreshRequested() {
        loadRecipientGroups()
        loadNews()
    }

    /**
     * messageToUpdate is stored only when a view is bound.
     */
    fun onNewsItemClicked(message: NewsModel) {
        view?.run {
            messageToUpdate = message.eid
            navigateToNewsDetails(networkEid, message.eid)
        }
    }

    fun onActivityUpdateRequired() {
        showViewsForComposing(isComposingAllowed())

        // Before initialize has run, groups are left for initialize itself to load.
        if (isInitialized) {
            loadRecipientGroups()
        }
    }

    private fun updateMessageFromCache(messageEid: String) {
        // A successful read patches the matching row in place; a failure goes to
        // onUpdateMessageFailure.
        detailsUseCase.getNewsDetails(
            networkEid,
            messageEid,
            CacheOptions.CACHE_ONLY,
            object : GetNewsDetailUseCase.Listener {
                override fun onSuccess(newsItem: NewsModel, resultOrigin: MessageRepository.ResultOrigin) {
                    notifyItemUpdated(newsItem)
                }

                override fun onFailure(throwable: Throwable) {
                    onUpdateMessageFailure(throwable, messageEid)
                }
            },
        )
    }

    /**
     * Nothing happens without a bound view. A LocalError never shows an error: NOT_FOUND removes
     * the row and other codes are ignored. Any other throwable is shown.
     */
    private fun onUpdateMessageFailure(e: Throwable, messageEid: String) {
        val view = view ?: return
        if (e is LocalError) {
            when (e.code) {
                LocalError.Code.NOT_FOUND -> notifyItemDeleted(messageEid)
                else -> {}
            }
            return
        }

        view.showError(e)
    }

    /**
     * Returns -1 when no held item has this eid.
     */
    private fun getItemPosition(messageEid: String): Int = items.indexOfFirst { item -> item.eid == messageEid }

    /**
     * Items that are not held, such as ones on a page not yet loaded, are ignored.
     */
    private fun notifyItemUpdated(message: NewsModel) {
        val itemPosition = getItemPosition(message.eid)
        if (itemPosition == -1) return

        items[itemPosition] = message
        view?.updateItem(message, itemPosition)
    }

    private fun notifyItemDeleted(messageEid: String) {
        val itemPosition = getItemPosition(messageEid)
        if (itemPosition == -1) return

        items.removeAt(itemPosition)
        view?.removeItem(itemPosition)
    }

    /**
     * The filter shows only when composing is allowed and the scheduled-news toggle is on.
     */
    private fun showViewsForComposing(isComposingAllowed: Boolean) {
        view?.updateActivity(isComposingAllowed)
        if (isComposingAllowed && isScheduledNewsEnabled) {
            view?.showFilter()
        } else {
            view?.hideFilter()
        }
    }

    fun onRecipientGroupsInitialized(groups: List<Group>) {
    }

    /**
     * Handler() binds to the calling thread's Looper, so this needs a thread with one, normally
     * the main thread. After delayMillis it runs a full refresh.
     */
    fun onNewsItemCreated(delayMillis: Long) {
        val handler = Handler()
        handler.postDelayed(
            {
                this.onRefreshRequested()
            },
            delayMillis,
        )
    }

    fun onFabClicked() {
        // There are certain situations where we haven't managed to get the defaultRecipient
        defaultRecipient?.let { recipient ->
            view?.navigateToComposeNews(networkEid, recipient)
        }
    }

    fun onFilterClicked() {
        view?.openFilters(filterState)
    }

    /**
     * Ignored when the toggle is off or the filter is unchanged. Otherwise the loaded flag is
     * reset and the new filter's list loads; the old items stay until that load succeeds.
     */
    fun onFilterSelected(filterState: NewsListFilterState) {
        if (!isScheduledNewsEnabled || this.filterState == filterState) return
        this.filterState = filterState
        isNewsListLoaded = false

        view?.setFilterName(newsListMapper.getFilterName(filterState))
        loadNews(fromCache = true)
    }

    /**
     * filterState is the only saved state.
     */
    fun getSavedState(): Serializable = filterState

    /**
     * Restoring does not reload or update the filter name; calling it before initialize lets the
     * first load and the filter name use the restored filter.
     */
    fun onStateRestored(filterState: NewsListFilterState) {
        this.filterState = filterState
    }

    companion object {
        /**
         * Lazy loading starts when fewer than this many items lie past the last visible position.
         */
        private const val LAZY_LOADING_TRIGGER = 5
        /**
         * Page size; a network page shorter than this marks the list complete.
         */
        private const val LOADING_COUNT = 10
    }
}
