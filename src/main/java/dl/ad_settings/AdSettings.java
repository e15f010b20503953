/*
 * A settings provider whose data lives in a SQLite file named from D.ID.
 */
package dl.ad_settings;

import d.sp.simplesettings.SimpleSettingsProvider;

public final class AdSettings extends SimpleSettingsProvider {
  @Override
  protected String getDatabaseFileName() {
    return D.ID + ".ad-settings.sqlite";
  }
}
