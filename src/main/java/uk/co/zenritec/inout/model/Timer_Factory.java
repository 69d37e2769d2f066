/*
 * Dagger factory for Timer. create returns one shared factory kept in a holder class that the JVM
 * initialises on first use, and each get() builds a new Timer.
 */
package uk.co.zenritec.inout.model;

import dagger.internal.Factory;

public final class Timer_Factory implements Factory<Timer> {
  @Override
  public Timer get() {
    return newInstance();
  }

  public static Timer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Timer newInstance() {
    return new Timer();
  }

  private static final class InstanceHolder {
    private static final Timer_Factory INSTANCE = new Timer_Factory();
  }
}
