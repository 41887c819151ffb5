package com.elmetor.android.ui.onboarding;

import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link OnboardSceneSixFragment}'s constructor parameters, fields and methods.
 */
final class OnboardSceneSixFragment$InjectAdapter extends Binding<OnboardSceneSixFragment> {
  private Binding<Bus> busBinding;
  private Binding<PebblePreferences> preferencesBinding;
  private Binding<Gson> gsonBinding;
  private Binding<OnboardGenericBaseFragment> supertype;

  public OnboardSceneSixFragment$InjectAdapter() {
    // The arguments are the provide key, the members key ("members/" prefix), not a singleton, and
    // the class the binding is required by.
    super("com.elmetor.android.ui.onboarding.OnboardSceneSixFragment", "members/com.elmetor.android.ui.onboarding.OnboardSceneSixFragment", false, OnboardSceneSixFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names. They must match the keys the object graph binds, or
    // linking fails.
    busBinding = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", OnboardSceneSixFragment.class);
    preferencesBinding = (Binding<PebblePreferences>)linker.requestBinding("com.elmetor.android.util.PebblePreferences", OnboardSceneSixFragment.class);
    gsonBinding = (Binding<Gson>)linker.requestBinding("com.google.gson.Gson", OnboardSceneSixFragment.class);
    supertype = (Binding<OnboardGenericBaseFragment>)linker.requestBinding("members/com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment", OnboardSceneSixFragment.class, false, true);
  }

  /**
   * Creates a new instance and injects its {@code @Inject} annotated fields.
   */
  @Override
  public OnboardSceneSixFragment get() {
    // Each call builds a new fragment with the no-argument constructor, then injects it.
    OnboardSceneSixFragment result = new OnboardSceneSixFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * ensuring that dependencies of every field are injected before the
   * field is used.
   */
  @Override
  public void injectMembers(OnboardSceneSixFragment object) {
    object.bus = busBinding.get();
    object.mPreferences = preferencesBinding.get();
    object.gson = gsonBinding.get();
    // The subclass fields are set first, then the superclass members are injected on the same
    // instance.
    supertype.injectMembers(object);
  }

  /**
   * Fill a given set with all of the bindings injected by this adapter.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are members-injection dependencies. None is a get() dependency, since the
    // constructor takes no parameters.
    injectMembersBindings.add(busBinding);
    injectMembersBindings.add(preferencesBinding);
    injectMembersBindings.add(gsonBinding);
    injectMembersBindings.add(supertype);
  }
}
