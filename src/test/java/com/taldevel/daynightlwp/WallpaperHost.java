// Test host: the system's part of running a live wallpaper, in Robolectric (see README).
package com.taldevel.daynightlwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.Surface;
import android.view.WindowManager;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: binds DayNightService and attaches an engine as the system's wallpaper manager
 * does, answers the launcher's desired size, and reads back the drawn frame.
 */
class WallpaperHost extends IWallpaperConnection.Stub {
    /**
     * The desired size the shadow reports, and so the size the picture is drawn to: 200 rows high
     * on the 470 high test screen.
     */
    static final int WIDTH = 640, HEIGHT = 200;

    /** The launcher's desired wallpaper size, which Robolectric's WallpaperManager does not keep. */
    @Implements(WallpaperManager.class)
    public static class DesiredSize extends ShadowWallpaperManager {
        @Implementation
        protected int getDesiredMinimumWidth() {
            return WIDTH;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return HEIGHT;
        }
    }

    /** A surface whose software canvas draws real pixels, read back from its image reader. */
    @Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ReadableSurface extends ShadowNativeSurface {
        @RealObject Surface surface;

        @Implementation
        protected Canvas lockCanvas(Rect inOutDirty) {
            // Software locks are sent to the hardware canvas, whose drawing lands in the surface's
            // image reader that frame reads.
            return surface.lockHardwareCanvas();
        }
    }

    final DayNightService service = Robolectric.setupService(DayNightService.class);
    private final IWallpaperService wallpaperService =
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
    /**
     * Set by attachEngine, which the service calls back while attaching; it is null until then.
     */
    private IWallpaperEngine engineWrapper;

    /** Attaches an engine on a 320x470 screen, and lets it run to visible. */
    WallpaperHost(boolean preview) throws Exception {
        ShadowView.setUseRealDrawTraversals(true);
        DisplayInfo info = new DisplayInfo();
        info.copyFrom(DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY));
        // The default display is marked on, in both its state and its committed state, and pushed
        // back to the display manager before the engine attaches and reads it.
        info.state = info.committedState = Display.STATE_ON;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
            ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        // Attaches with this object as the connection, a fresh window token, the wallpaper window
        // type, the preview flag, a 320 by 470 size, no padding, the default display and the
        // system wallpaper flag.
        wallpaperService.attach(this, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 320, 470,
            new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // Running the looper delivers attachEngine; setVisibility needs engineWrapper, so this
        // idle must come first.
        idle();
        engineWrapper.setVisibility(true);
        idle();
    }

    /** Closes the engine, as the system does when its preview is left. */
    void detach() throws Exception {
        engineWrapper.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WallpaperService.Engine engine() {
        // The Engine held in the wrapper's private mEngine field.
        return ReflectionHelpers.getField(engineWrapper, "mEngine");
    }

    /** The last frame the engine posted. */
    Bitmap frame() {
        Surface surface = engine().getSurfaceHolder().getSurface();
        // Robolectric's native surface keeps an image reader that receives each posted frame.
        AtomicReference<ImageReader> reader = ReflectionHelpers.getField(Shadow.extract(surface), "containerImageReader");
        // The newest posted image; any older ones are dropped.
        Image image = reader.get().acquireLatestImage();
        Image.Plane plane = image.getPlanes()[0];
        // The width comes from row stride over pixel stride, so padded rows copy straight in; the
        // bitmap may be wider than the surface.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
            Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        // Closing hands the image back, so the reader can take the next frame.
        image.close();
        return bitmap;
    }

    /** Writes a picture of one colour, as the gallery's crop does. */
    static void writeJpeg(OutputStream out, int colour) throws IOException {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        // The stream is closed after compressing, which completes a write made through the content
        // resolver.
        try (out) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** Makes the local time now the given hours, by the default time zone. */
    static void setLocalTime(double hours) {
        // The minute of the current UTC day.
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        // The offset from UTC that makes the clock read the given hours, folded into -720 to 719
        // minutes. At 10:30 UTC (630) and hours 7 (420): 420 - 630 + 720 = 510, which floorMod
        // leaves as is, and 510 - 720 = -210, giving GMT-03:30.
        long offset = Math.floorMod(Math.round(hours * 60) - utcMinutes + 720, 1440) - 720;
        // Formatted as GMT plus or minus hh:mm; the date in that zone may differ from the UTC
        // date.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
            offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Override
    public void attachEngine(IWallpaperEngine engine, int displayId) {
        engineWrapper = engine;
    }

    /**
     * The remaining connection callbacks do nothing, and setWallpaper returns no descriptor.
     */
    @Override
    public void engineShown(IWallpaperEngine engine) {
    }

    @Override
    public ParcelFileDescriptor setWallpaper(String name) {
        return null;
    }

    @Override
    public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
    }

    @Override
    public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
    }
}
