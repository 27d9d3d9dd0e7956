/*
 * Produces one screenshot file with a named capture method and reports the outcome as a
 * two-element status array. getMethodNames gives the order in which to try methods, capture
 * dispatches on the name, and both paths end in writeBitmap or in a file that screencap writes.
 * The projection path keeps four static fields across calls: the projection last set up, its
 * ImageReader, the virtual display feeding it, and the newest frame. The class lock guards them,
 * so the reader's callback and the capturing thread do not race. A new projection releases the old
 * display and rebuilds this pipeline, while the same projection reuses it.
 */
package com.telvolor.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Takes one screenshot with a named method. "noroot17" reads the screen through a MediaProjection
 * (API 21+, the consent grant); "root1" has su run the phone's screencap tool.
 */
public final class CaptureEngine {

    /**
     * The projection that the reader and display below were built for; captureProjection compares
     * against it to decide whether to rebuild them.
     */
    static MediaProjection projectionInUse;
    static ImageReader reader;
    static VirtualDisplay display;
    /**
     * Newest frame from the reader; the listener replaces it and closes the previous one, and it
     * is only read under the class lock.
     */
    static Image latestImage;

    /**
     * The methods to try, in order of preference.
     */
    public static ArrayList<String> getMethodNames() {
        ArrayList<String> names = new ArrayList<String>();
        // The projection method needs API 21, so older devices get only the root method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) names.add("noroot17");
        names.add("root1");
        return names;
    }

    /**
     * Writes the screen to dir + filename, JPEG for the format "jpg" and PNG otherwise. Returns
     * {"ok", path} or {"error", reason}.
     */
    public static String[] capture(Context context, String method, String dir, String filename, String format, MediaProjection projection) {
        // dir is joined as is, so it must already end in a separator, as the directory helpers'
        // results do.
        String path = dir + filename;
        try {
            if (method.equals("noroot17")) {
                if (projection == null) return new String[]{"error", "no screen capture consent"};
                Bitmap bitmap = captureProjection(context, projection);
                if (bitmap == null) return new String[]{"error", "no frame from the screen"};
                if (!writeBitmap(bitmap, path, format)) return new String[]{"error", "cannot write " + path};
            } else if (method.equals("root1")) {
                // Commands go to su's standard input, and stderr is merged into the same stream.
                Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
                OutputStream stdin = process.getOutputStream();
                stdin.write(("screencap -p '" + path + "'\nexit\n").getBytes());
                stdin.close();
                // The output is discarded; success is judged only by the file's length afterwards.
                process.getInputStream().close();
                process.waitFor();
                // A missing file also has length 0, so a refused su or a failed screencap ends
                // here.
                if (new File(path).length() == 0) return new String[]{"error", "screencap wrote nothing"};
                // screencap -p writes PNG, so a jpg request decodes that file and overwrites it in
                // place as JPEG.
                if (format.equals("jpg") && !writeBitmap(BitmapFactory.decodeFile(path), path, format)) {
                    return new String[]{"error", "cannot re-encode " + path};
                }
            } else {
                return new String[]{"error", "unknown method " + method};
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null", so the reason is
            // never null.
            return new String[]{"error", String.valueOf(e.getMessage())};
        }
        return new String[]{"ok", path};
    }

    /**
     * Saves the bitmap as JPEG for the format "jpg", else as PNG.
     */
    public static boolean writeBitmap(Bitmap bitmap, String path, String format) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // Quality 95 matters for JPEG; PNG is lossless and ignores the quality value.
            boolean written = bitmap.compress(format.equals("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
            out.close();
            return written;
        } catch (Exception e) { }
        return false;
    }

    /**
     * One virtual display mirrors the screen into an ImageReader for as long as the projection
     * lasts; the newest frame is kept and copied into a bitmap on each capture.
     */
    static Bitmap captureProjection(Context context, MediaProjection projection) throws InterruptedException {
        // Real metrics include the system bars, so the mirror covers the full physical screen.
        final int[] size = ImageUtils.getScreenSize(context);
        synchronized (CaptureEngine.class) {
            // Only a different projection triggers setup; repeated captures with the same grant
            // reuse the running display and the frames it keeps delivering.
            if (projection != projectionInUse) {
                if (display != null) display.release();
                Handler handler = new Handler(Looper.getMainLooper());
                // An empty callback is registered before createVirtualDisplay, because newer
                // Android versions require a registered callback before capture starts.
                projection.registerCallback(new MediaProjection.Callback() { }, handler);
                // maxImages 2 lets the listener acquire a new frame while the previous one is
                // still held in latestImage.
                reader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 2);
                reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader imageReader) {
                        synchronized (CaptureEngine.class) {
                            // acquireLatestImage drops older queued frames and returns null when
                            // none is ready.
                            Image image = imageReader.acquireLatestImage();
                            if (image == null) return;
                            // Closing the previous frame frees its slot in the reader, which holds
                            // at most two.
                            if (latestImage != null) latestImage.close();
                            latestImage = image;
                        }
                    }
                }, handler);
                // Reset before the new display starts, so the polling below waits for a frame from
                // this pipeline.
                latestImage = null;
                // AUTO_MIRROR copies the default display onto the reader's surface; the callbacks
                // run on the main looper's handler.
                display = projection.createVirtualDisplay("screenshot", size[0], size[1], context.getResources().getDisplayMetrics().densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
                projectionInUse = projection;
            }
        }
        // Polls up to 20 times at 100 ms intervals, about two seconds in all, for a frame to
        // arrive.
        for (int i = 0; i < 20; i++) {
            synchronized (CaptureEngine.class) {
                if (latestImage != null) {
                    Image.Plane plane = latestImage.getPlanes()[0];
                    // Rows may be padded: a rowStride of 4352 bytes at a pixelStride of 4 gives
                    // 1088 pixels for a 1080-wide screen, so the bitmap is made that wide first.
                    int rowWidth = plane.getRowStride() / plane.getPixelStride();
                    Bitmap bitmap = Bitmap.createBitmap(rowWidth, size[1], Bitmap.Config.ARGB_8888);
                    // rewind resets the buffer position so the copy starts at the first pixel.
                    bitmap.copyPixelsFromBuffer(plane.getBuffer().rewind());
                    // Crops the padding columns away, back to the real screen width and height.
                    return Bitmap.createBitmap(bitmap, 0, 0, size[0], size[1]);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
