/*
 * Dagger binding that builds and field-injects OnboardGenericBaseFragment. attach must run first:
 * it resolves bindings for the Bus, PebblePreferences and Gson fields and a members binding for
 * BaseFragment. getDependencies reports all four as members-injection dependencies. get creates an
 * instance with the no-argument constructor and passes it to injectMembers.
 */
package com.elmetor.android.ui.onboarding;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("unused") final class OnboardGenericBaseFragment$InjectAdapter extends Binding<OnboardGenericBaseFragment> {
  private Binding<com.squareup.otto.Bus> bus;
  private Binding<com.elmetor.android.util.PebblePreferences> mPreferences;
  private Binding<com.google.gson.Gson> gson;
  private Binding<com.elmetor.android.ui.BaseFragment> supertype;

  public OnboardGenericBaseFragment$InjectAdapter() {
    super("com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment", "members/com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment", false, com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment.class);
  }
  @Override public void attach(Linker linker) {
    bus = (Binding<com.squareup.otto.Bus>) linker.requestBinding("com.squareup.otto.Bus", com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment.class);
    mPreferences = (Binding<com.elmetor.android.util.PebblePreferences>) linker.requestBinding("com.elmetor.android.util.PebblePreferences", com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment.class);
    gson = (Binding<com.google.gson.Gson>) linker.requestBinding("com.google.gson.Gson", com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment.class);
    // The members/ key asks for the supertype's field injector rather than a provider, so
    // BaseFragment's own injected fields are filled too.
    supertype = (Binding<com.elmetor.android.ui.BaseFragment>) linker.requestBinding("members/com.elmetor.android.ui.BaseFragment", com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(mPreferences);
    injectMembersBindings.add(gson);
    injectMembersBindings.add(supertype);
  }
  @Override public OnboardGenericBaseFragment get() {
    OnboardGenericBaseFragment result = new OnboardGenericBaseFragment();
    injectMembers(result);
    return result;
  }
  /**
   * Sets this class's three fields from their bindings, replacing the values the field
   * initializers gave. It then lets the supertype binding inject the inherited fields.
   */
  @Override public void injectMembers(OnboardGenericBaseFragment object) {
    object.bus = bus.get();
    object.mPreferences = mPreferences.get();
    object.gson = gson.get();
    supertype.injectMembers(object);
  }
}
