/*
 * Stand-in for the entry point wrapper that Hilt's generator writes and no hilt-android release
 * holds: it hands on to HiltViewModelFactory.ViewModelFactoriesEntryPoint, which hilt-android serves.
 */
package dagger.hilt.android.internal.lifecycle;

public interface HiltWrapper_HiltViewModelFactory_ViewModelFactoriesEntryPoint extends HiltViewModelFactory.ViewModelFactoriesEntryPoint {
}
