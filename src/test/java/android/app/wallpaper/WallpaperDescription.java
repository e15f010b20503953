package android.app.wallpaper;

/**
 * Host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, which the SDK 35
 * android-all lacks, so WallpaperManager could not load at all. This empty class lets it load.
 */
public final class WallpaperDescription {
}
