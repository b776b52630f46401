/*
 * Crops bitmaps to circles, checks their in-memory size, writes them to the app's private "media"
 * directory and reads them back, and decodes drawable resources. storeBitmapLocally returns the
 * directory path, and retrieveLocalBitmap needs that path plus the same unique name to reload the
 * image, which comes back cropped to a circle.
 */
package com.minelix.authservice.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {

    private Context context;
    public BitmapHelper(){};
    public BitmapHelper(Context context){
        this.context = context;
    }
    /**
     * getByteCount is the decoded pixel size, not the file size: a 256x256 ARGB_8888 bitmap takes
     * 256*256*4 = 262144 bytes, which is under the 512000-byte limit.
     */
    public boolean sizeAtMost500KiB(Bitmap bitmap){
        if(bitmap.getByteCount()<=500*1024){
            return true;
        }
        return false;
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output;

        // The output is a square whose side is the shorter dimension of the source, so a 200x120
        // bitmap gives 120x120.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        float r = 0;
        // Source and destination share this full-size rect, so the source is drawn unscaled from
        // the top-left corner, and whatever falls outside the square output is cut off.
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Integer division, so an odd side of 121 gives a radius of 60.
            r = bitmap.getHeight() / 2;
        } else {
            r = bitmap.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(r, r, r, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was painted and leaves the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }



    /**
     * Only instances built with a Context can call this, because the directory comes from that
     * Context. A failed write is printed, and the directory path is still returned.
     */
    public String storeBitmapLocally(Bitmap bitmap, String uniqueName) {
        ContextWrapper cw = new ContextWrapper(context);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,bytes);
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        File filePath = new File(directory, uniqueName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                try {
                    if(fos != null) {
                        fos.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        return directory.getAbsolutePath();
    }



    /**
     * A missing or unreadable file ends in an IOException, and the method returns null.
     */
    public static  Bitmap retrieveLocalBitmap(String absolutePath,String name) {
            File file = new File(absolutePath, name);
            try (FileInputStream in = new FileInputStream(file)) {
                return getCircleBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
               return null;
            }
    }



    public static Drawable convertDrawableToBitmap(Context context, int drawable) {
            return new BitmapDrawable(context.getResources(),BitmapFactory.decodeResource(context.getResources(), drawable));

    }



}
