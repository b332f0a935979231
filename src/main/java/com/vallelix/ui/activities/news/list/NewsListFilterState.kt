/*
 * Declares the two news filters, published and scheduled, which are Serializable so one can travel
 * in a Bundle. It also declares the NewsListView contract through which a presenter drives a news
 * list: loading and empty states, items and single-item updates by position, errors, navigation
 * and the filter bar.
 */
package com.vallelix.ui.activities.news.list

import com.vallelix.model.domain.NewsModel
import com.vallelix.viewmodel.RecipientModel
import java.io.Serializable

enum class NewsListFilterState : Serializable { PUBLISHED, SCHEDULED }

interface NewsListView {
    fun showLoading()
    fun hideLoading()
    fun showEmptyView(title: String, description: String)
    fun hideEmptyView()
    fun showItems(items: List<NewsModel>)
    fun showError(throwable: Throwable)
    fun navigateToNewsDetails(networkEid: String, messageEid: String)
    fun navigateToComposeNews(networkEid: String, recipient: RecipientModel)
    fun updateItem(item: NewsModel, position: Int)
    fun removeItem(position: Int)
    fun updateActivity(showFab: Boolean)
    fun showFilter()
    fun hideFilter()
    fun setFilterName(name: String)
    fun openFilters(filterState: NewsListFilterState)
}
