/*
 * Fills the five dependency fields of a SettingsAboutFragment for Dagger. The constructor, or the
 * static create method, stores one provider per dependency. injectMembers asks each provider for a
 * value and hands it to the matching static inject method, which writes it into the fragment's
 * field. The order is environment, local feature toggles, feature toggles, network repository,
 * then view-model factory. Each static inject method can also be called on its own to set a single
 * field.
 */
package com.vallelix.ui.fragments;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.Environment;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository;
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository;
import com.vallelix.storage.repository.network.NetworkRepositoryRx;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsAboutFragment_MembersInjector
    implements MembersInjector<SettingsAboutFragment> {
  /**
   * Each provider is kept for the injector's whole lifetime and queried again on every
   * injectMembers call. Whether two fragments receive the same instance depends on the provider,
   * not on this class.
   */
  private final Provider<Environment> environmentProvider;

  private final Provider<LocalFeatureToggleRepository> localFeatureToggleRepositoryProvider;

  private final Provider<FeatureToggleRepository> featureToggleRepositoryProvider;

  private final Provider<NetworkRepositoryRx> getNetworkRepositoryProvider;

  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  public SettingsAboutFragment_MembersInjector(Provider<Environment> environmentProvider,
      Provider<LocalFeatureToggleRepository> localFeatureToggleRepositoryProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<NetworkRepositoryRx> getNetworkRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    this.environmentProvider = environmentProvider;
    this.localFeatureToggleRepositoryProvider = localFeatureToggleRepositoryProvider;
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
    this.getNetworkRepositoryProvider = getNetworkRepositoryProvider;
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
  }

  /**
   * Static factory equivalent to the constructor; it takes the providers in the same order as the
   * constructor parameters and fields.
   */
  public static MembersInjector<SettingsAboutFragment> create(
      Provider<Environment> environmentProvider,
      Provider<LocalFeatureToggleRepository> localFeatureToggleRepositoryProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<NetworkRepositoryRx> getNetworkRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    return new SettingsAboutFragment_MembersInjector(environmentProvider, localFeatureToggleRepositoryProvider, featureToggleRepositoryProvider, getNetworkRepositoryProvider, viewModelsFactoryProvider);
  }

  /**
   * All five providers are called at injection time, one after another. If a get() call throws,
   * the fields injected before it stay set and the ones after it are never written.
   */
  @Override
  public void injectMembers(SettingsAboutFragment instance) {
    injectEnvironment(instance, environmentProvider.get());
    injectLocalFeatureToggleRepository(instance, localFeatureToggleRepositoryProvider.get());
    injectFeatureToggleRepository(instance, featureToggleRepositoryProvider.get());
    injectGetNetworkRepository(instance, getNetworkRepositoryProvider.get());
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
  }

  /**
   * Plain field assignment with no null check, so a null argument leaves the fragment's field
   * null. The fragment field cannot be private, or this assignment from another class would not
   * compile.
   */
  public static void injectEnvironment(SettingsAboutFragment instance, Environment environment) {
    instance.environment = environment;
  }

  public static void injectLocalFeatureToggleRepository(SettingsAboutFragment instance,
      LocalFeatureToggleRepository localFeatureToggleRepository) {
    instance.localFeatureToggleRepository = localFeatureToggleRepository;
  }

  public static void injectFeatureToggleRepository(SettingsAboutFragment instance,
      FeatureToggleRepository featureToggleRepository) {
    instance.featureToggleRepository = featureToggleRepository;
  }

  public static void injectGetNetworkRepository(SettingsAboutFragment instance,
      NetworkRepositoryRx getNetworkRepository) {
    instance.getNetworkRepository = getNetworkRepository;
  }

  public static void injectViewModelsFactory(SettingsAboutFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }
}
