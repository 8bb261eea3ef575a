package org.cocos2dx.javascript;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.util.Locale;

/**
 * Holds one save job at a time in static fields. A later load finishing overwrites the bitmap,
 * path and type of an earlier one. init must run before anything else.
 */
public class ImageManager {


    private static ImageManagerBack _back;
    private static Activity _act;



    private static Bitmap bitmap;
    private static boolean isLocal;
    private static String _path;
    private static String _strType;


    /**
     * 检测相册权限
     */
    public static void autoObtainStoragePermission() {
        // Both read and write must be granted. Otherwise code 2 is reported at once and permission
        // is requested with code 10086, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(_act, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(_act, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveBitmap();
        } else {
            if (isLocal) {
                _back.saveLocalImageBack(_path, _strType, 2);
            } else {
                _back.saveUrlImageBack(_path, _strType, 2);
            }


            ActivityCompat.requestPermissions(
                    _act, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10086);
        }
    }


    /**
     * 权限回调
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only request 10086 is handled. A grant saves the bitmap kept from the last load. A
        // denial or an empty result opens the app's settings page.
        if (requestCode == 10086) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    saveBitmap();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", _act.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    _act.startActivity(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", _act.getApplicationContext().getPackageName(), null);
                intent.setData(uri);
                _act.startActivity(intent);
            }
        }
    }

    /**
     * 保存图片
     */
    public static void saveBitmap() {
        // Reports 0 when saved and 1 when saving failed, to the local or URL callback according to
        // isLocal.
        if (FileUtils.saveBitmap(_act, bitmap)) {

            if (isLocal) {
                _back.saveLocalImageBack(_path, _strType, 0);
            } else {
                _back.saveUrlImageBack(_path, _strType, 0);
            }

        } else {
            if (isLocal) {
                _back.saveLocalImageBack(_path, _strType, 1);
            } else {
                _back.saveUrlImageBack(_path, _strType, 1);
            }
        }
    }


    /**
     * Always returns true.
     */
    public static boolean init(Activity act, ImageManagerBack back) {
        _act = act;
        _back = back;
        return true;
    }


    /**
     * 加载本地图片
     */
    public static boolean saveLocalImage(String path, String type) {
        // Always returns false; the result arrives through ImageManagerBack. The listener returns
        // false so Glide still delivers the bitmap to the target, and a load failure reports code
        // 3.
        Glide.with(_act)
                .asBitmap()
                .load(path)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        //回调失败 图片加载异常
                        _back.saveLocalImageBack(path, type, 3);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        bitmap = resource;
                        isLocal = true;
                        _path = path;
                        _strType = type;
                        //如果是设置壁纸就另外走一个逻辑
                        if (TextUtils.equals(type.toLowerCase(Locale.ROOT), "wallpaper")) {
                            setWallpaper();
                        } else {
                            autoObtainStoragePermission();
                        }
                    }
                });
        return false;
    }

    /**
     * 加载网络图片
     */
    public static boolean saveUrlImage(String url, String type) {
        // Same flow as saveLocalImage, but results go to saveUrlImageBack.
        Glide.with(_act)
                .asBitmap()
                .load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        //回调失败 图片加载异常
                        _back.saveUrlImageBack(url, type, 3);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        bitmap = resource;
                        isLocal = false;
                        _path = url;
                        _strType = type;
                        //如果是设置壁纸就另外走一个逻辑
                        if (TextUtils.equals(type.toLowerCase(Locale.ROOT), "wallpaper")) {
                            setWallpaper();
                        } else {
                            autoObtainStoragePermission();
                        }
                    }
                });
        return false;
    }

    /**
     * 设置 手机底图
     */
    public static void setWallpaper() {
        // Reports 0 when the wallpaper is set and 1 on IOException.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(_act);
        try {
            wallpaperManager.setBitmap(bitmap);
            if (isLocal) {
                _back.saveLocalImageBack(_path, _strType, 0);
            } else {
                _back.saveUrlImageBack(_path, _strType, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (isLocal) {
                _back.saveLocalImageBack(_path, _strType, 1);
            } else {
                _back.saveUrlImageBack(_path, _strType, 1);
            }
        }
    }

}
