/*
 * Dagger factory that builds a WaveValuator from a Timer provider. Each get() asks the provider
 * for a Timer and constructs a new WaveValuator around it, keeping no instance of its own.
 */
package uk.co.zenritec.inout.model;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WaveValuator_Factory implements Factory<WaveValuator> {
  private final Provider<Timer> timerProvider;

  public WaveValuator_Factory(Provider<Timer> timerProvider) {
    this.timerProvider = timerProvider;
  }

  @Override
  public WaveValuator get() {
    return newInstance(timerProvider.get());
  }

  public static WaveValuator_Factory create(Provider<Timer> timerProvider) {
    return new WaveValuator_Factory(timerProvider);
  }

  /** Proxies {@link WaveValuator#WaveValuator(Timer)}. */
  public static WaveValuator newInstance(Timer timer) {
    return new WaveValuator(timer);
  }
}
