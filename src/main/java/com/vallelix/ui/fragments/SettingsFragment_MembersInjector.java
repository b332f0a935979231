/*
 * Fills the four dependency fields of a SettingsFragment for Dagger. Providers for shared storage,
 * the network use case, feature toggles and the view-model factory are stored at construction.
 * injectMembers pulls a value from each provider in that order and passes it to the matching
 * static inject method, which assigns the fragment field directly.
 */
package com.vallelix.ui.fragments;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository;
import com.vallelix.usecase.GetNetworkUseCase;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  /**
   * Held for the injector's lifetime and queried again on every injection, so a fragment recreated
   * later gets whatever this provider returns at that moment.
   */
  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<GetNetworkUseCase> getNetworkUseCaseProvider;

  private final Provider<FeatureToggleRepository> featureToggleRepositoryProvider;

  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  public SettingsFragment_MembersInjector(Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.getNetworkUseCaseProvider = getNetworkUseCaseProvider;
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
  }

  /**
   * Same as calling the constructor; the argument order must match the field order used by
   * injectMembers.
   */
  public static MembersInjector<SettingsFragment> create(
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    return new SettingsFragment_MembersInjector(sharedStorageUtilsProvider, getNetworkUseCaseProvider, featureToggleRepositoryProvider, viewModelsFactoryProvider);
  }

  /**
   * Runs the four inject steps in a fixed order. A provider that throws stops the sequence and
   * leaves the later fields unset.
   */
  @Override
  public void injectMembers(SettingsFragment instance) {
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
    injectGetNetworkUseCase(instance, getNetworkUseCaseProvider.get());
    injectFeatureToggleRepository(instance, featureToggleRepositoryProvider.get());
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
  }

  /**
   * Direct assignment with no checks; the fragment field must not be private, since this class
   * writes it from outside.
   */
  public static void injectSharedStorageUtils(SettingsFragment instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }

  public static void injectGetNetworkUseCase(SettingsFragment instance,
      GetNetworkUseCase getNetworkUseCase) {
    instance.getNetworkUseCase = getNetworkUseCase;
  }

  public static void injectFeatureToggleRepository(SettingsFragment instance,
      FeatureToggleRepository featureToggleRepository) {
    instance.featureToggleRepository = featureToggleRepository;
  }

  public static void injectViewModelsFactory(SettingsFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }
}
