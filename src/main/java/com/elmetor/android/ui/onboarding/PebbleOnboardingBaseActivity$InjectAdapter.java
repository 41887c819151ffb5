/*
 * Injects the bus, preferences and Gson fields of PebbleOnboardingBaseActivity through Dagger's
 * Binding API. The Linker calls attach first to resolve the three field bindings and the
 * superclass members binding; get and injectMembers then read from those bindings, so neither may
 * run before attach.
 */
package com.elmetor.android.ui.onboarding;

import com.elmetor.android.ui.AbstractPebbleActivity;
import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PebbleOnboardingBaseActivity >} implementation which injects dependencies
 * into {@code PebbleOnboardingBaseActivity } members.
 */
final class PebbleOnboardingBaseActivity$InjectAdapter
    extends Binding<PebbleOnboardingBaseActivity> {
  private Binding<Bus> busBinding;
  private Binding<PebblePreferences> preferencesBinding;
  private Binding<Gson> gsonBinding;
  private Binding<AbstractPebbleActivity> supertype;

  public PebbleOnboardingBaseActivity$InjectAdapter() {
    // The provide key is the plain class name and the members key carries the members/ prefix;
    // false marks the binding as not a singleton, so each get call builds a new activity.
    super("com.elmetor.android.ui.onboarding.PebbleOnboardingBaseActivity", "members/com.elmetor.android.ui.onboarding.PebbleOnboardingBaseActivity", false, PebbleOnboardingBaseActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PebbleOnboardingBaseActivity.class);
    preferencesBinding = (Binding<PebblePreferences>) linker.requestBinding("com.elmetor.android.util.PebblePreferences", PebbleOnboardingBaseActivity.class);
    gsonBinding = (Binding<Gson>) linker.requestBinding("com.google.gson.Gson", PebbleOnboardingBaseActivity.class);
    // The third argument is false: the superclass need not have injected members of its own.
    supertype = (Binding<AbstractPebbleActivity>) linker.requestBinding("members/com.elmetor.android.ui.AbstractPebbleActivity", PebbleOnboardingBaseActivity.class, false, true);
  }

  @Override
  public PebbleOnboardingBaseActivity get() {
    PebbleOnboardingBaseActivity result = new PebbleOnboardingBaseActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PebbleOnboardingBaseActivity object) {
    // This class's three fields are set first, then the superclass binding injects inherited
    // members; each injected value replaces the default the field initializer assigned.
    object.bus = busBinding.get();
    object.mPreferences = preferencesBinding.get();
    object.gson = gsonBinding.get();
    supertype.injectMembers(object);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into the members-injection set and none into the get set, because this
    // adapter only fills fields and passes nothing to a constructor.
    injectMembersBindings.add(busBinding);
    injectMembersBindings.add(preferencesBinding);
    injectMembersBindings.add(gsonBinding);
    injectMembersBindings.add(supertype);
  }

}
