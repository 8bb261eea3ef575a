/*
 * Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which SDK 35 lacks:
 * Robolectric 4.18.1's wallpaper shadow names it, and WallpaperManager cannot load without it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
