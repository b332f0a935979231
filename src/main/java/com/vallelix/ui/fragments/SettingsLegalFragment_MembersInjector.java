/*
 * Fills the three dependency fields of a SettingsLegalFragment for Dagger. The providers for the
 * network use case, shared storage and the view-model factory are stored once. injectMembers then
 * reads each provider in that order and assigns the result to the fragment through the matching
 * static method.
 */
package com.vallelix.ui.fragments;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.usecase.GetNetworkUseCase;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsLegalFragment_MembersInjector
    implements MembersInjector<SettingsLegalFragment> {
  private final Provider<GetNetworkUseCase> getNetworkUseCaseProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  public SettingsLegalFragment_MembersInjector(
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    this.getNetworkUseCaseProvider = getNetworkUseCaseProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
  }

  /**
   * Static factory that just forwards its three providers to the constructor in the same order.
   */
  public static MembersInjector<SettingsLegalFragment> create(
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    return new SettingsLegalFragment_MembersInjector(getNetworkUseCaseProvider, sharedStorageUtilsProvider, viewModelsFactoryProvider);
  }

  /**
   * Each get() is called at injection time; if one throws, the fields after it stay unset.
   */
  @Override
  public void injectMembers(SettingsLegalFragment instance) {
    injectGetNetworkUseCase(instance, getNetworkUseCaseProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
  }

  public static void injectGetNetworkUseCase(SettingsLegalFragment instance,
      GetNetworkUseCase getNetworkUseCase) {
    instance.getNetworkUseCase = getNetworkUseCase;
  }

  /**
   * Assigns the field directly with no null check, so null input leaves the fragment without
   * shared storage.
   */
  public static void injectSharedStorageUtils(SettingsLegalFragment instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }

  public static void injectViewModelsFactory(SettingsLegalFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }
}
