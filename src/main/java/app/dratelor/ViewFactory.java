package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * 创建 ItemLayouts 的工厂接口。
 */
public interface ViewFactory {
    /**
     * 根据上下文和给定的 ItemHolder 创建 ItemLayouts。
     *
     * @param parent 上下文
     * @param root 用于创建的 ItemHolder
     * @return 新创建的 ItemLayouts
     */
    @NonNull
    ItemLayouts create(@NonNull final Context parent, @NonNull final ItemLayouts.ItemHolder root);
}
