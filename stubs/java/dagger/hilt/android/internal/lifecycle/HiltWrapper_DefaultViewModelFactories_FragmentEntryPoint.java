/*
 * Stand-in for the entry point wrapper that Hilt's generator writes and no hilt-android release
 * holds: it hands on to DefaultViewModelFactories.FragmentEntryPoint, which hilt-android serves.
 */
package dagger.hilt.android.internal.lifecycle;

public interface HiltWrapper_DefaultViewModelFactories_FragmentEntryPoint extends DefaultViewModelFactories.FragmentEntryPoint {
}
