package app.dratelor;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * 将图片按 fitCenter 方式缩放到给定尺寸内的变换。
 */
public class FitCenterTransformation extends BitmapTransformation {


    /** 用于哈希值和缓存键的标识字符串 */
    private static final String ID = "com.bumptech.glide.load.resource.bitmap.FitCenter";

    /** 上述字符串的字节形式 */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    /**
     * 将源 Bitmap 执行适配（fitCenter）操作并返回变换结果。
     * 实际调用的是 TransformationUtils 中的 fitCenter 方法。
     */
    @Override
    protected Bitmap transform(
            @NonNull BitmapPool pool, @NonNull Bitmap inBitmap, int outWidth, int outHeight) {
        // The pool passed in is handed on to fitCenter with the target size.
        return TransformationUtils.fitCenter(pool, inBitmap, outWidth, outHeight);
    }

    /**
     * 比较两个变换是否相等。
     * 对于相同变换类型的对象返回 true
     *
     * @param o 要比较的其他对象
     * @return true 如果对象为相同变换类型，否则返回 false
     */
    @Override
    public boolean equals(Object o) {
        // instanceof 检查类型及 null
        return o instanceof FitCenterTransformation;
    }

    /**
     * 返回转换操作的哈希码。
     * 直接使用 ID 字符串的哈希值
     *
     * @return 转换类型的哈希码值
     */
    @Override
    public int hashCode() {
        // Every instance is equal, so all of them must share this one hash.
        return ID.hashCode();
    }

    /**
     * 通过消息摘要器更新磁盘缓存键。
     *
     * @param messageDigest 用于生成缓存键的消息摘要器
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Changing ID changes every disk cache key, so results cached earlier no longer match.
        messageDigest.update(ID_BYTES); // 添加变换标识到摘要中，影响缓存键
    }

}
