/*
 * Builds a SearchNavigationHandler from an AnalyticsWrapper. get() reads the wrapper from the
 * stored provider and passes it to newInstance, which calls the constructor directly.
 */
package com.vallelix.ui.globalsearch;

import com.vallelix.usecase.kvi.AnalyticsWrapper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchNavigationHandler_Factory implements Factory<SearchNavigationHandler> {
  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  public SearchNavigationHandler_Factory(Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    this.analyticsWrapperProvider = analyticsWrapperProvider;
  }

  @Override
  public SearchNavigationHandler get() {
    return newInstance(analyticsWrapperProvider.get());
  }

  public static SearchNavigationHandler_Factory create(
      Provider<AnalyticsWrapper> analyticsWrapperProvider) {
    return new SearchNavigationHandler_Factory(analyticsWrapperProvider);
  }

  /**
   * Calls the constructor with new, so every get() returns a distinct handler object.
   */
  public static SearchNavigationHandler newInstance(AnalyticsWrapper analyticsWrapper) {
    return new SearchNavigationHandler(analyticsWrapper);
  }
}
