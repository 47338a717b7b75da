/*
 * Declares callbacks that look up or store nullable DataFetcher values by a Glide Key, plus clear,
 * positional item-click and history-click events. Callback2 receives one non-null fetcher.
 */
package app.dratelor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Key;

public interface SearchListener {
    @Nullable
    DataFetcher<?> onQuery(@NonNull Key key);

    void onClear();

    void onItemClick(int i);

    void onHistoryClick(@NonNull Callback2 callback);

    @Nullable
    DataFetcher<?> search(@NonNull Key key, @Nullable DataFetcher<?> value);

    interface Callback2 {
        void accept(@NonNull DataFetcher<?> value);
    }
}
