package android.app.wallpaper

/** Robolectric 4.18.1's wallpaper shadow needs this SDK 36 class. */
class WallpaperDescription
