/*
 * Enumerates ad placements, each with a default on/off state and a server-side key, and stores
 * each placement's enabled flag in the AdSettings database. SyncService reads each placement's
 * flag from a downloaded JSON object under makeServerKey and writes it back through setEnabled.
 * isEnabled then reads the stored flag, falling back to defaultEnabled until a sync has written
 * one.
 */
package dl.ad_settings;

import android.content.Context;

import d.sp.simplesettings.SimpleSettingsProvider;

public enum AdPlace {
  SPLASH_INTERSTITIAL(true, "splash_interstitial"),
  INTERSTITIAL(true, "normal_interstitial"),
  IMAGE_INTERSTITIAL(true, "image_interstitial"),
  AUDIO_DOWNLOADED_INTERSTITIAL(true, "audio_downloaded_interstitial"),
  AUDIO_PLAYED_INTERSTITIAL(true, "audio_played_interstitial"),
  AUDIO_PLAY_INTERSTITIAL(true, "audio_play_interstitial"),
  VERSE_TAP_INTERSTITIAL(true, "verse_tap_interstitial"),
  CHAPTER_INTERSTITIAL(true, "chapter_interstitial"),
  CHAPTER_INTERSTITIAL_2(true, "chapter_interstitial_2"),
  INTERSTITIAL_FOR_CLICK_OF_DAILY_VERSES(true, "interstitial_for_click_of_daily_verses"),
  QUIZ_INTERSTITIAL(true, "quiz_interstitial"),
  EXIT_INTERSTITIAL(true, "exit_interstitial"),

  NATIVE_TESTAMENTS(true, "native_testaments"),
  NATIVE_CHRISTIAN_IMAGES(true, "native_christian_images"),
  NATIVE_HORIZONTAL_SLIDING(true, "native_horizontal_sliding"),
  NATIVE_VERSICULOS_DIARIOS(true, "native_versiculos_diarios"),
  NATIVE_QUIZ(true, "native_quiz"),
  NATIVE_CHAPTER(true, "native_chapter"),

  GAMES(true, "games"),
  REGIONS(true, "regions"),
  EXIT_POPUP(true, "popup_ad_on_exit"),

  BANNER(true, "banner"),
  BANNER_TEXT(true, "banner_text"),

  APP_OPEN(true, "app_open"),

  /**
   * This is the only placement that defaults to disabled.
   */
  OTHER(false, "other");

  public final boolean defaultEnabled;
  private final String serverKey;

  AdPlace(boolean defaultEnabled, String serverKey) {
    this.defaultEnabled = defaultEnabled;
    this.serverKey = serverKey;
  }

  /**
   * The stored key is the constant name plus SUFFIX_ENABLED, e.g. BANNER.enabled, not serverKey;
   * serverKey only names the flag in the server's JSON.
   */
  public boolean isEnabled(Context context) {
    String key = name();
    return SimpleSettingsProvider.SimpleSettings.getBoolean(context, AdSettings.class, key + SUFFIX_ENABLED, defaultEnabled);
  }

  public void setEnabled(Context context, boolean enabled) {
    String key = name();
    SimpleSettingsProvider.SimpleSettings.setValue(context, AdSettings.class, key + SUFFIX_ENABLED, enabled);
  }

  /**
   * Dots in the package name become underscores, so package a.b.c with serverKey banner gives
   * a_b_c_banner.
   */
  public String makeServerKey(Context context) {
    return context.getPackageName().replace(Character.toString('.'), Character.toString('_'))
        + "_" + serverKey;
  }

  private static final boolean ENABLED = true;
  private static final boolean DISABLED = false;
  private static final boolean DEFAULT_ENABLED = ENABLED;
  private static final String SUFFIX_ENABLED = ".enabled";
}
