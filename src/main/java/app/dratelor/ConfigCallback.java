package app.dratelor;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of a config request: the parsed object, or the error that stopped it.
 */
public interface ConfigCallback<T> {

    void onError(Call call, Exception e);

    void onSuccess(T result, Call call, Response response);
}
