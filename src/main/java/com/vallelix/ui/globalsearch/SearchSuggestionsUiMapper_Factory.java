/*
 * Creates a SearchSuggestionsUiMapper from a StringProvider and an Android Context. Both are read
 * from their providers on every get() call and handed to newInstance, which invokes the
 * constructor.
 */
package com.vallelix.ui.globalsearch;

import android.content.Context;

import com.vallelix.usecase.StringProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchSuggestionsUiMapper_Factory implements Factory<SearchSuggestionsUiMapper> {
  private final Provider<StringProvider> stringProvider;

  private final Provider<Context> contextProvider;

  public SearchSuggestionsUiMapper_Factory(Provider<StringProvider> stringProvider,
      Provider<Context> contextProvider) {
    this.stringProvider = stringProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchSuggestionsUiMapper get() {
    // Java evaluates arguments left to right, so the StringProvider is requested before the
    // Context. If either get() throws, no mapper is built.
    return newInstance(stringProvider.get(), contextProvider.get());
  }

  public static SearchSuggestionsUiMapper_Factory create(
      Provider<StringProvider> stringProvider, Provider<Context> contextProvider) {
    return new SearchSuggestionsUiMapper_Factory(stringProvider, contextProvider);
  }

  public static SearchSuggestionsUiMapper newInstance(StringProvider stringProvider,
      Context context) {
    return new SearchSuggestionsUiMapper(stringProvider, context);
  }
}
