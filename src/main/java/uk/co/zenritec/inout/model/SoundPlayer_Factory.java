/*
 * Dagger factory that builds a SoundPlayer from a Context provider. Each get() call asks the
 * provider for a Context and constructs a fresh SoundPlayer; the factory itself keeps no instance.
 */
package uk.co.zenritec.inout.model;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SoundPlayer_Factory implements Factory<SoundPlayer> {
  private final Provider<Context> contextProvider;

  public SoundPlayer_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SoundPlayer get() {
    return newInstance(contextProvider.get());
  }

  public static SoundPlayer_Factory create(Provider<Context> contextProvider) {
    return new SoundPlayer_Factory(contextProvider);
  }

  /** Proxies {@link SoundPlayer#SoundPlayer(Context)}. */
  public static SoundPlayer newInstance(Context context) {
    return new SoundPlayer(context);
  }
}
