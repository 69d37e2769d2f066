/*
 * Stand-in for the modules of androidx.hilt:hilt-lifecycle-viewmodel, which no reachable registry
 * serves. BreatheApplication_HiltComponents installs them in its activity and fragment
 * components; the app injects no view models, so they bind nothing.
 */
package androidx.hilt.lifecycle;

import dagger.Module;

public final class ViewModelFactoryModules {
    private ViewModelFactoryModules() {
    }

    @Module
    public static final class ActivityModule {
    }

    @Module
    public static final class FragmentModule {
    }
}
