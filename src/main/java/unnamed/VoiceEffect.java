/*
 * Maps each selectable voice effect to one SoundEffect instance. NONE uses NoEffect, and the echo
 * presets use lists of EchoDelay stages.
 */
package unnamed;

import java.util.Arrays;

public enum VoiceEffect {
  MONSTER(new PlaybackRateEffect(0.75)),
  HELIUM(new PlaybackRateEffect(1.5)),
  LOW_BATTERY(new LowBatteryEffect()),
  SLUR(new SlurEffect()),
  CATHEDRAL(new EchoEffect(Arrays.<SoundEffect>asList(new EchoDelay(0.2, 0.3), new EchoDelay(0.25, 0.2), new EchoDelay(0.3, 0.1)))),
  ECHO(new EchoEffect(Arrays.<SoundEffect>asList(new EchoDelay(0.5, 0.3), new EchoDelay(0.5, 0.2), new EchoDelay(0.5, 0.1), new EchoDelay(0.5, 0.05)))),
  REVERSE(new PlaybackRateEffect(-1.0)),
  NONE(NoEffect.INSTANCE);

  /**
   * Each instance is created once with its constant and is then shared by every use of that
   * constant.
   */
  public final SoundEffect effect;

  VoiceEffect(SoundEffect effect) {
    this.effect = effect;
  }
}
