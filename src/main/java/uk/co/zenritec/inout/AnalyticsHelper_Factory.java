/*
 * Creates AnalyticsHelper objects for Dagger. create() wraps a Context provider. Each get() call
 * asks that provider for a Context and builds a new helper through newInstance.
 */
package uk.co.zenritec.inout;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AnalyticsHelper_Factory implements Factory<AnalyticsHelper> {
  private final Provider<Context> contextProvider;

  public AnalyticsHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AnalyticsHelper get() {
    return newInstance(contextProvider.get());
  }

  public static AnalyticsHelper_Factory create(Provider<Context> contextProvider) {
    return new AnalyticsHelper_Factory(contextProvider);
  }

  public static AnalyticsHelper newInstance(Context context) {
    return new AnalyticsHelper(context);
  }
}
