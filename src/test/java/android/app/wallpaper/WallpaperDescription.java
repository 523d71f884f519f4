package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this API 36 class, which the SDK 35 jar lacks; it
 * only has to load for WallpaperManager to work under SDK 35.
 */
public final class WallpaperDescription {
}
