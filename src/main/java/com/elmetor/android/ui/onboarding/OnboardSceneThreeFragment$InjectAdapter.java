package com.elmetor.android.ui.onboarding;

import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link OnboardSceneThreeFragment OnboardSceneThreeFragment}'s members.  This
 * binding's members may be used to inject the instance members annotated with {@code @Inject}.
 */
final class OnboardSceneThreeFragment$InjectAdapter extends Binding<OnboardSceneThreeFragment> {
  private Binding<Bus> busBinding;
  private Binding<PebblePreferences> preferencesBinding;
  private Binding<Gson> gsonBinding;
  private Binding<OnboardGenericBaseFragment> supertypeBinding;

  public OnboardSceneThreeFragment$InjectAdapter() {
    // The first key provides instances and the second injects members. Both must match the class
    // name. false marks the binding as not a singleton.
    super("com.elmetor.android.ui.onboarding.OnboardSceneThreeFragment", "members/com.elmetor.android.ui.onboarding.OnboardSceneThreeFragment", false, OnboardSceneThreeFragment.class);
  }

  /**
   * Links the bindings with the remaining members of the {@code OnboardSceneThreeFragment}.
   * @param linker the linker.
   */
  @Override
  public void attach(Linker linker) {
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", OnboardSceneThreeFragment.class);
    preferencesBinding = (Binding<PebblePreferences>) linker.requestBinding("com.elmetor.android.util.PebblePreferences", OnboardSceneThreeFragment.class);
    gsonBinding = (Binding<Gson>) linker.requestBinding("com.google.gson.Gson", OnboardSceneThreeFragment.class);
    // The base class is requested by its members key with false, so linking still succeeds if
    // OnboardGenericBaseFragment declares no @Inject fields.
    supertypeBinding = (Binding<OnboardGenericBaseFragment>) linker.requestBinding("members/com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment", OnboardSceneThreeFragment.class, false, true);
  }

  /**
   * Returns a new instance of {@code OnboardSceneThreeFragment}.  Use this when a new injected
   * instance is required.
   * @return the new instance.
   */
  @Override
  public OnboardSceneThreeFragment get() {
    // The no-arg constructor fixes the layout to onboard_scn_three before any field is set.
    OnboardSceneThreeFragment result = new OnboardSceneThreeFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   * @param object the instance to be injected.
   */
  @Override
  public void injectMembers(OnboardSceneThreeFragment object) {
    // This class's fields are set first, then the base class's members.
    object.bus = busBinding.get();
    object.mPreferences = preferencesBinding.get();
    object.gson = gsonBinding.get();
    supertypeBinding.injectMembers(object);
  }

  /**
   * Adds this binding's injected members' bindings to the given sets.
   * @param getBindings the bindings required to invoke user code.
   * @param injectMembersBindings the bindings required to inject {@code @Inject}
   *      annotated fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled. get() needs no bindings because the constructor takes no
    // arguments.
    injectMembersBindings.add(busBinding);
    injectMembersBindings.add(preferencesBinding);
    injectMembersBindings.add(gsonBinding);
    injectMembersBindings.add(supertypeBinding);
  }
}
