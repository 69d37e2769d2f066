/*
 * Dagger factory for Wave. Each get() takes a WaveValuator from its provider and constructs a new
 * Wave, and newInstance builds one directly from a WaveValuator the caller already holds.
 */
package uk.co.zenritec.inout.model;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Wave_Factory implements Factory<Wave> {
  private final Provider<WaveValuator> waveValuatorProvider;

  public Wave_Factory(Provider<WaveValuator> waveValuatorProvider) {
    this.waveValuatorProvider = waveValuatorProvider;
  }

  @Override
  public Wave get() {
    return newInstance(waveValuatorProvider.get());
  }

  public static Wave_Factory create(Provider<WaveValuator> waveValuatorProvider) {
    return new Wave_Factory(waveValuatorProvider);
  }

  /** Proxies {@link Wave#Wave(WaveValuator)}. */
  public static Wave newInstance(WaveValuator waveValuator) {
    return new Wave(waveValuator);
  }
}
