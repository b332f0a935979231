/*
 * Puts a ViewModelProvider.Factory into a TasksFragment's viewModelsFactory field. The value is
 * read from the stored provider each time injectMembers runs and is written through the static
 * setter, which a caller can also use to assign the factory directly.
 */
package com.vallelix.ui.fragments.tasks;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TasksFragment_MembersInjector implements MembersInjector<TasksFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  public TasksFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
  }

  public static MembersInjector<TasksFragment> create(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    return new TasksFragment_MembersInjector(viewModelsFactoryProvider);
  }

  @Override
  public void injectMembers(TasksFragment instance) {
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
  }

  public static void injectViewModelsFactory(TasksFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    // Plain field write with no null check. The field must stay visible to this package, or this
    // assignment stops compiling.
    instance.viewModelsFactory = viewModelsFactory;
  }
}
