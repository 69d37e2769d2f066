/*
 * Implements Dagger's MembersInjector for Main: it holds one provider each for Timer, SoundPlayer
 * and AnalyticsHelper. injectMembers takes a value from every provider and assigns it to Main's
 * matching @Inject field. The static inject methods set one field each, which works because those
 * fields are package-private in Main and this class shares its package.
 */
package uk.co.zenritec.inout;

import dagger.MembersInjector;

import javax.inject.Provider;

import uk.co.zenritec.inout.model.SoundPlayer;
import uk.co.zenritec.inout.model.Timer;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class Main_MembersInjector implements MembersInjector<Main> {
  private final Provider<Timer> timerProvider;

  private final Provider<SoundPlayer> soundPlayerProvider;

  private final Provider<AnalyticsHelper> analyticsHelperProvider;

  public Main_MembersInjector(Provider<Timer> timerProvider,
      Provider<SoundPlayer> soundPlayerProvider,
      Provider<AnalyticsHelper> analyticsHelperProvider) {
    this.timerProvider = timerProvider;
    this.soundPlayerProvider = soundPlayerProvider;
    this.analyticsHelperProvider = analyticsHelperProvider;
  }

  public static MembersInjector<Main> create(Provider<Timer> timerProvider,
      Provider<SoundPlayer> soundPlayerProvider,
      Provider<AnalyticsHelper> analyticsHelperProvider) {
    return new Main_MembersInjector(timerProvider, soundPlayerProvider, analyticsHelperProvider);
  }

  @Override
  public void injectMembers(Main instance) {
    // get() is called on each injection, so the provider decides whether instances are shared
    // between activities.
    injectTimer(instance, timerProvider.get());
    injectSoundPlayer(instance, soundPlayerProvider.get());
    injectAnalyticsHelper(instance, analyticsHelperProvider.get());
  }

  public static void injectTimer(Main instance, Timer timer) {
    instance.timer = timer;
  }

  public static void injectSoundPlayer(Main instance, SoundPlayer soundPlayer) {
    instance.soundPlayer = soundPlayer;
  }

  public static void injectAnalyticsHelper(Main instance, AnalyticsHelper analyticsHelper) {
    instance.analyticsHelper = analyticsHelper;
  }
}
