/*
 * Registers Dagger Android injectors for thirteen message activities, covering compose, detail,
 * chat settings, conversation, inbox, audience list and others, and for three comment or options
 * fragments. It also adds ten view models to the class-keyed map. Only some screens have a
 * view-model entry here; the rest get just their member injector. The order of the methods has no
 * effect on the graph.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.AudienceListActivity
import com.vallelix.ui.activities.ChatSettingsActivity
import com.vallelix.ui.activities.ConversationActivity
import com.vallelix.ui.activities.EditHistoryActivity
import com.vallelix.ui.activities.EventDetailActivity
import com.vallelix.ui.activities.EventDetailViewModel
import com.vallelix.ui.activities.InboxActivity
import com.vallelix.ui.activities.NewsDetailActivity
import com.vallelix.ui.activities.NewsDetailViewModel
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.activities.compose.ComposeNewsActivity
import com.vallelix.ui.activities.compose.ComposePollActivity
import com.vallelix.ui.activities.polls.PollDetailActivity
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.fragments.options.message.MessageOptionsFragment
import com.vallelix.ui.fragments.options.message.MessageOptionsViewModel
import com.vallelix.ui.view.ComposeMessageActivity
import com.vallelix.viewmodel.ComposeNewsViewModel
import com.vallelix.viewmodel.chatsettings.ChatSettingsViewModel
import com.vallelix.viewmodel.compose.ComposeMessageViewModel
import com.vallelix.viewmodel.edithistory.EditHistoryViewModel
import com.vallelix.viewmodel.polls.ComposePollViewModel
import com.vallelix.viewmodel.polls.PollDetailViewModel
import com.vallelix.viewmodel.update.UpdateDetailViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** Message detail, compose and chat-settings screens. */
@Module
abstract class MessageUiModule {

    @ContributesAndroidInjector
    abstract fun composePollActivity(): ComposePollActivity

    @ContributesAndroidInjector
    abstract fun composeNewsActivity(): ComposeNewsActivity

    @ContributesAndroidInjector
    abstract fun editHistoryActivity(): EditHistoryActivity

    /**
     * The recipient picker gets an injector but no view-model entry in this module.
     */
    @ContributesAndroidInjector
    abstract fun selectRecipientActivity(): SelectRecipientActivity

    @ContributesAndroidInjector
    abstract fun updateDetailActivity(): UpdateDetailActivity

    @ContributesAndroidInjector
    abstract fun pollDetailActivity(): PollDetailActivity

    @ContributesAndroidInjector
    abstract fun chatSettingsActivity(): ChatSettingsActivity

    /**
     * This compose activity lives in the ui.view package but is wired with the message screens;
     * its view model is keyed further down.
     */
    @ContributesAndroidInjector
    abstract fun composeMessageActivity(): ComposeMessageActivity

    /**
     * These fragment injectors hang off the app component rather than off a host activity, so the
     * fragments see only app-wide bindings.
     */
    @ContributesAndroidInjector
    abstract fun composeCommentFragment(): ComposeCommentFragment

    @ContributesAndroidInjector
    abstract fun commentsListFragment(): CommentsListFragment

    @ContributesAndroidInjector
    abstract fun messageOptionsFragment(): MessageOptionsFragment

    /**
     * Unscoped binding: each provider call builds a new options view model, and the ViewModelStore
     * that requests it, not Dagger, decides how long it lives.
     */
    @Binds
    @IntoMap
    @ViewModelKey(MessageOptionsViewModel::class)
    abstract fun messageOptionsViewModel(viewModel: MessageOptionsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ChatSettingsViewModel::class)
    abstract fun chatSettingsViewModel(viewModel: ChatSettingsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ComposeMessageViewModel::class)
    abstract fun composeMessageViewModel(viewModel: ComposeMessageViewModel): ViewModel

    /**
     * The compose-news view model comes from the viewmodel package while its activity sits in
     * ui.activities.compose; both are wired in this module.
     */
    @Binds
    @IntoMap
    @ViewModelKey(ComposeNewsViewModel::class)
    abstract fun composeNewsViewModel(viewModel: ComposeNewsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ComposePollViewModel::class)
    abstract fun composePollViewModel(viewModel: ComposePollViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(EditHistoryViewModel::class)
    abstract fun editHistoryViewModel(viewModel: EditHistoryViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PollDetailViewModel::class)
    abstract fun pollDetailViewModel(viewModel: PollDetailViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(UpdateDetailViewModel::class)
    abstract fun updateDetailViewModel(viewModel: UpdateDetailViewModel): ViewModel

    /**
     * The news and event detail activities pair with the NewsDetailViewModel and
     * EventDetailViewModel entries bound below.
     */
    @ContributesAndroidInjector
    abstract fun newsDetailActivity(): NewsDetailActivity

    @ContributesAndroidInjector
    abstract fun eventDetailActivity(): EventDetailActivity

    /**
     * The conversation and inbox activities get injectors only; this module keys no view model for
     * them.
     */
    @ContributesAndroidInjector
    abstract fun conversationActivity(): ConversationActivity

    @ContributesAndroidInjector
    abstract fun inboxActivity(): InboxActivity

    @Binds
    @IntoMap
    @ViewModelKey(NewsDetailViewModel::class)
    abstract fun newsDetailViewModel(viewModel: NewsDetailViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(EventDetailViewModel::class)
    abstract fun eventDetailViewModel(viewModel: EventDetailViewModel): ViewModel

    /**
     * The audience list activity also gets an injector only.
     */
    @ContributesAndroidInjector
    abstract fun audienceListActivity(): AudienceListActivity
}
