/*
 * Builds and fills an OnboardSceneFourFragment for Dagger 1. attach looks up bindings for the bus,
 * the preferences, Gson and the superclass members. get or injectMembers then writes their values
 * into the fragment's package-private fields. attach must run first, because until then the
 * binding fields are null.
 */
package com.elmetor.android.ui.onboarding;

import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the fields of OnboardSceneFourFragment.
 */
final class OnboardSceneFourFragment$InjectAdapter extends Binding<OnboardSceneFourFragment> {
  private Binding<Bus> busBinding;
  private Binding<PebblePreferences> preferencesBinding;
  private Binding<Gson> gsonBinding;
  private Binding<OnboardGenericBaseFragment> supertype;

  public OnboardSceneFourFragment$InjectAdapter() {
    // Gives the provision key and the members-only key. The false flag means the binding is not a
    // singleton, so each get returns a new fragment.
    super("com.elmetor.android.ui.onboarding.OnboardSceneFourFragment", "members/com.elmetor.android.ui.onboarding.OnboardSceneFourFragment", false, OnboardSceneFourFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", OnboardSceneFourFragment.class);
    preferencesBinding = (Binding<PebblePreferences>) linker.requestBinding("com.elmetor.android.util.PebblePreferences", OnboardSceneFourFragment.class);
    gsonBinding = (Binding<Gson>) linker.requestBinding("com.google.gson.Gson", OnboardSceneFourFragment.class);
    // The members key requests field injection only, letting OnboardGenericBaseFragment fill its
    // own injected fields on the same object.
    supertype = (Binding<OnboardGenericBaseFragment>) linker.requestBinding("members/com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment", OnboardSceneFourFragment.class, false, true);
  }

  @Override
  public OnboardSceneFourFragment get() {
    // The field initializers run in the constructor, and injectMembers then overwrites those
    // defaults.
    OnboardSceneFourFragment result = new OnboardSceneFourFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OnboardSceneFourFragment object) {
    object.bus = busBinding.get();
    object.mPreferences = preferencesBinding.get();
    object.gson = gsonBinding.get();
    // This subclass's fields are set first, then the base class's.
    supertype.injectMembers(object);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything is a member-injection dependency, and getBindings stays empty because
    // construction takes no injected arguments.
    injectMembersBindings.add(busBinding);
    injectMembersBindings.add(preferencesBinding);
    injectMembersBindings.add(gsonBinding);
    injectMembersBindings.add(supertype);
  }
}
