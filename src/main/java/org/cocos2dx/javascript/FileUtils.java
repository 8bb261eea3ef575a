package org.cocos2dx.javascript;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves bitmaps to the device gallery, using file paths below Android 10 and MediaStore from
 * Android 10 on.
 */
public class FileUtils {

    public static String BITMAP_FILE_DIRECTORY = "image";

    /**
     * Below Q this is an absolute path on external storage. From Q it is a relative path such as
     * "Pictures/image", used as the MediaStore RELATIVE_PATH.
     */
    public static String getBitmapFileDir() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + BITMAP_FILE_DIRECTORY;
        } else {
            return Environment.DIRECTORY_PICTURES + File.separator + BITMAP_FILE_DIRECTORY;
        }
    }


    /**
     * 保存图片
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        // A null bitmap returns false without touching storage.
        if (bitmap == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveImageToGallery(context, bitmap);
        } else {
            return saveImageToGalleryQ(context, bitmap);
        }
    }

    /**
     * Android 10 以前的版本，保存图片
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        // 首先保存图片
        File appDir = new File(getBitmapFileDir());
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // 最后通知图库更新
            Uri uri = Uri.fromFile(file);
            // The broadcast asks the media scanner to index the new file so it shows up in the
            // gallery.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return success;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Android 版本是 Android 10以上的，保存图片
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static boolean saveImageToGalleryQ(Context context, Bitmap bitmap) {
        // Dates are stored in seconds: 1700000000123 ms becomes 1700000000. The expiry is one day
        // later.
        long currentTimeMillis = System.currentTimeMillis();
        String displayName = currentTimeMillis + ".png";
        String mimeType = "image/png";
        String relativePath = getBitmapFileDir();
        ContentValues values = new ContentValues();

        // 文件名
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        // 文件类型
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // 生成的日期
        values.put(MediaStore.Images.Media.DATE_ADDED, (currentTimeMillis / DateUtils.SECOND_IN_MILLIS));
        // 修改的日期
        values.put(MediaStore.Images.Media.DATE_MODIFIED, (currentTimeMillis / DateUtils.SECOND_IN_MILLIS));
        // 到期时间
        values.put(MediaStore.Images.Media.DATE_EXPIRES, (currentTimeMillis + DateUtils.DAY_IN_MILLIS) / DateUtils.SECOND_IN_MILLIS);
        // Keeps the entry pending, hidden from other apps, while bytes are written. Together with
        // DATE_EXPIRES it marks an unfinished save.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        // 保存的位置
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        // 获取外部uri
        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // 先插入一条待定的图库记录
        Uri insertUri = resolver.insert(external, values);
        OutputStream os = null;
        try {
            os = resolver.openOutputStream(insertUri);
            boolean compressSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
            if (!compressSuccess) {
                // On a compress failure the pending record stays in place with its expiry set.
                return false;
            }

            // 复原状态
            values.clear();
            // Clearing the pending flag and the expiry publishes the image. This must happen only
            // after a successful write.
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            values.putNull(MediaStore.Images.Media.DATE_EXPIRES);
            resolver.update(insertUri, values, null, null);
            return true;
        } catch (Exception e) {
            // The inserted record is deleted only on Android 11 and above. Every failure returns
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 这里表示的是 android 11 以上，要删除掉已经插入的图库记录
                resolver.delete(insertUri, null);
            }
        }
        return false;
    }

}
