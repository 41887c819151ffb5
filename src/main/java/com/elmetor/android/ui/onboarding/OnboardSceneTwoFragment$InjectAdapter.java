/*
 * Dagger binding that builds an OnboardSceneTwoFragment and fills its bus, mPreferences and gson
 * fields. attach must run first, because it resolves from the Linker the bindings that get and
 * injectMembers read. get constructs the fragment and delegates to injectMembers, which sets the
 * three fields and then hands the same object to the base fragment's members binding.
 * getDependencies reports all four bindings as members-injection dependencies.
 */
package com.elmetor.android.ui.onboarding;

import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link OnboardSceneTwoFragment}.
 */
final class OnboardSceneTwoFragment$InjectAdapter extends Binding<OnboardSceneTwoFragment > {

    private Binding<Bus> busBinding;
    private Binding<PebblePreferences> preferencesBinding;
    private Binding<Gson> gsonBinding;
    private Binding<OnboardGenericBaseFragment > supertype;

    public OnboardSceneTwoFragment$InjectAdapter() {
        // The first key is the provide key and the second is the members key. false marks the
        // binding as not a singleton, so each get call returns a new fragment.
        super("com.elmetor.android.ui.onboarding.OnboardSceneTwoFragment",
            "members/com.elmetor.android.ui.onboarding.OnboardSceneTwoFragment",
              false,
            OnboardSceneTwoFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        busBinding = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", OnboardSceneTwoFragment.class);
        preferencesBinding = (Binding<PebblePreferences>)linker.requestBinding("com.elmetor.android.util.PebblePreferences", OnboardSceneTwoFragment.class);
        gsonBinding = (Binding<Gson>)linker.requestBinding("com.google.gson.Gson", OnboardSceneTwoFragment.class);
        // The base class is requested by its members key, so only field injection of
        // OnboardGenericBaseFragment is delegated and no second instance is built. The two extra
        // flags are passed through to the linker's lookup.
        supertype = (Binding<OnboardGenericBaseFragment >)linker.requestBinding("members/com.elmetor.android.ui.onboarding.OnboardGenericBaseFragment", OnboardSceneTwoFragment.class, false, true);
    }

    @Override
       public OnboardSceneTwoFragment  get() {

        OnboardSceneTwoFragment  result = new OnboardSceneTwoFragment ();

        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(OnboardSceneTwoFragment  object) {
        object.bus = busBinding.get();
        object.mPreferences = preferencesBinding.get();
        object.gson = gsonBinding.get();
        // The subclass fields are assigned first; the base class's own injected fields are filled
        // after them on the same object.
        supertype.injectMembers(object);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(busBinding);
        injectMembersBindings.add(preferencesBinding);
        injectMembersBindings.add(gsonBinding);
        injectMembersBindings.add(supertype);
    }

}
