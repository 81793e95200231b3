package android.app.wallpaper;

/** Stand-in: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which sdk 35 lacks. */
public class WallpaperDescription {
}
