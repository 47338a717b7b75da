/*
 * Wraps one lazily built OkHttp client and offers asynchronous GET, form POST, JSON POST,
 * multipart upload and file download helpers on top of it. Each helper gets the shared client from
 * getInstance, builds a Request and enqueues it, so results arrive on OkHttp worker threads
 * through the caller's Callback or an internal one. The client has a network interceptor that logs
 * timing and rewrites each response's Cache-Control header depending on whether the device reports
 * a connection. In debug builds, doGet and doPost replace the Urls.URL_TEST prefix with a value
 * stored under debug_xmb_server_base_url. The download path writes the body to external storage
 * and then opens the saved file as an Android package.
 */
package com.valsavia.mta.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.nil.sdk.nb.utils.NbUriUtils;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.ACacheUtils;
import com.nil.sdk.utils.Spu;
import com.nil.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lint's MissingPermission check is silenced for the whole class, which covers the connectivity
 * query made through NetworkUtils inside the interceptor.
 */
@SuppressLint("MissingPermission")
public class XMBOkHttp {
    public static final String REQ_MODE_GET = "get";
    public static final String REQ_MODE_POST = "post";
    /**
     * Resolves to the same "get" string as REQ_MODE_GET.
     */
    public static final String REQ_MODE_DEF = REQ_MODE_GET;
    /**
     * Shared client, assigned once inside the class lock in getInstance; it stays null if building
     * the client threw.
     */
    private static OkHttpClient okHttpClient = null;
    private static final String TAG = XMBOkHttp.class.getSimpleName();

    /**
     * No instances; every member is static.
     */
    private XMBOkHttp() {
    }

    /**
     * Double-checked lazy construction. The outer null test skips locking once the client exists,
     * and the inner test stops two threads that both saw null from each building a client. All
     * helpers therefore share one connection pool, one set of timeouts and one interceptor.
     */
    public static OkHttpClient getInstance() {
        if (XMBOkHttp.okHttpClient == null) {
            try {
                synchronized (XMBOkHttp.class) {
                    if (XMBOkHttp.okHttpClient == null) {
                        OkHttpClient.Builder mOkHttpbuider = new OkHttpClient.Builder();
                        // Allows 15 s to connect and 20 s each for writes and reads.
                        mOkHttpbuider.connectTimeout(15, TimeUnit.SECONDS);
                        mOkHttpbuider.writeTimeout(20, TimeUnit.SECONDS)
                                .readTimeout(20, TimeUnit.SECONDS);
                        // This is a network interceptor, so it runs only for calls that actually
                        // reach the network. The response it returns, with its rewritten headers,
                        // is what the Callback receives.
                        mOkHttpbuider.addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request request = chain.request();
                                // Elapsed nanoseconds are divided by 1,000,000 for the log; for
                                // example, 250,000,000 ns is logged as 250ms.
                                long t1 = System.nanoTime();
                                Response response = null;
                                try {
                                    response = chain.proceed(request);
                                } catch (IOException e) {
                                    // On a transport failure the elapsed time and exception are
                                    // logged, and the same exception is rethrown so the Call still
                                    // reaches onFailure.
                                    long t2 = System.nanoTime();
                                    if (Spu.isSucK(TAG))
                                        LogUtils.eTag(TAG, String.format("HTTP失败 [%sms] %s %s : %s: %s",
                                                (t2 - t1) / 1000000L,
                                                request.method(),
                                                request.url(),
                                                e.getClass().getSimpleName(),
                                                e.getMessage()));
                                    throw e;
                                }
                                long t2 = System.nanoTime();
                                if (Spu.isSucK(TAG))
                                    LogUtils.eTag(TAG, String.format("HTTP [%sms] %s %s %s",
                                            (t2 - t1) / 1000000L,
                                            response.code(),
                                            request.method(),
                                            request.url()));

                                // Connectivity is checked after the response has arrived, so it
                                // reflects the state at that moment, not when the request started.
                                boolean networkAvaliable = NetworkUtils.isConnected();//检查网络链接
                                int maxAge = 0;
                                if (networkAvaliable) {//有网络时
                                    maxAge = 0;
                                    response = response.newBuilder()
                                            .header("Cache-Control", "public, max-age=" + maxAge)
                                            .removeHeader("Pragma")
                                            .build();
                                } else {//没网络时
                                    // When offline, 24*60*60 = 86400 seconds, so the response
                                    // allows up to one day of staleness.
                                    maxAge = 24 * 60 * 60;
                                    response = response.newBuilder()
                                            .header("Cache-Control",
                                                    "public, only-if-cached, max-stale=" + maxAge)
                                            .removeHeader("Pragma")
                                            .build();
                                }
                                return response;
                            }
                        });

                        // Assigned inside the lock. If any builder call above throws, the catch
                        // below leaves the field null and the method returns null.
                        XMBOkHttp.okHttpClient = mOkHttpbuider.build();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return XMBOkHttp.okHttpClient;
    }

    /**
     * The CacheControl goes on the request, so it limits how old a cached response OkHttp may
     * accept (maxAge seconds); it does not change what the server sends. No method is set, so this
     * is a GET.
     */
    public static void doGetAndCacheInAgeTime(String url, int maxAge, Callback callback) {
        final CacheControl cacheControl = new CacheControl.Builder()
                .maxAge(maxAge, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .build();
        XMBOkHttp.getInstance().newCall(request).enqueue(callback);
    }

    /**
     * maxStale lets a response that has already expired be accepted for up to maxStale more
     * seconds; for example, 3600 accepts a copy that went stale up to an hour ago.
     */
    public static void doGetAndCacheInStaleTime(String url, int maxStale, Callback callback) {
        final CacheControl cacheControl = new CacheControl.Builder()
                .maxStale(maxStale, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .build();
        XMBOkHttp.getInstance().newCall(request).enqueue(callback);
    }

    /**
     * get method
     *
     * @see Callback callback 是回调函数
     */
    public static void doGet(String url, Callback callback) {
        // Any exception while building or enqueuing, such as an invalid URL rejected by
        // Request.Builder.url, is caught and logged. In that case the callback is never invoked.
        try {
            if (BaseUtils.getIsDebug()) {
                String s = ACacheUtils.getAppFileCacheValue("debug_xmb_server_base_url");
                if (StringUtils.noNullStr(s)) {
                    // Debug builds only: a non-empty stored value replaces every occurrence of
                    // Urls.URL_TEST in the URL. If nothing is stored, the URL is used unchanged.
                    url = url.replace(Urls.URL_TEST, s);
                }
            }
            if (Spu.isSucK(TAG)) LogUtils.eTag(TAG, "doGet 请求URL: " + url);
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            XMBOkHttp.getInstance().newCall(request).enqueue(callback);
        } catch (Exception e) {
            if (Spu.isSucK(TAG))
                LogUtils.eTag(TAG, "doGet 异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * post method
     *
     * @see Callback callback 是回调函数
     */
    public static void doPost(String url, Map<String, String> paramsMap, Callback callback) {
        // Same debug URL rewrite and catch-all as doGet. A null paramsMap throws at keySet inside
        // the try, so nothing is sent and the callback never runs.
        try {
            if (BaseUtils.getIsDebug()) {
                String s = ACacheUtils.getAppFileCacheValue("debug_xmb_server_base_url");
                if (StringUtils.noNullStr(s)) {
                    url = url.replace(Urls.URL_TEST, s);
                }
            }
            if (Spu.isSucK(TAG))
                LogUtils.eTag(TAG, "doPost 请求URL: " + url + ", params: " + paramsMap);

            OkHttpClient client = XMBOkHttp.getInstance();
            // 创建一个Request
            FormBody.Builder formBody = new FormBody.Builder();
            // Each map entry becomes a URL-encoded form field, in the map's iteration order.
            for (String key : paramsMap.keySet()) {
                formBody.add(key, paramsMap.get(key));
            }
            final Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();


            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            if (Spu.isSucK(TAG))
                LogUtils.eTag(TAG, "doPost 异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Sends srcFile as one multipart/form-data part under the field name "file", with srcName as
     * the filename and an octet-stream content type. The outcome never reaches the caller:
     * onFailure is empty and the response is only logged.
     */
    public static void uploadPic(String url, File srcFile, String srcName) {
        OkHttpClient client = XMBOkHttp.getInstance();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), srcFile);
        // 创建一个MultipartBuilder
        MultipartBody multipartBody = new MultipartBody.Builder()
                // 设置type为multipart/form-data
                .setType(MultipartBody.FORM)
                // 添加参数
                .addFormDataPart(
                        // 服务器接受的key
                        "file",
                        // 保存文件名
                        srcName,
                        // 请求参数body
                        requestBody)
                .build();

        Request request =
                new Request.Builder().url(url).post(multipartBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (Spu.isSucK(TAG))
                    LogUtils.iTag(TAG, "uploadPic response: " + response.code());
                // The body is never read, so closing the response is what returns its connection
                // to the pool.
                response.close();
            }
        });
    }

    /**
     * post json method
     *
     * @see Callback callback 是回调函数
     */
    public static void doPostJson(String url, String json, Callback callback) {
        // The JSON string is posted as-is with a UTF-8 JSON content type. Unlike doGet and doPost,
        // there is no debug URL rewrite and no try/catch, so an invalid URL throws to the caller.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        XMBOkHttp.getInstance().newCall(request).enqueue(callback);
    }

    // 下载
    public static void download(final Activity context, final String url, final String saveDir) {
        // Fetches url with a plain GET and saves it under saveDir on external storage, named after
        // the last path segment of the URL. The Activity is used to post toasts and to start the
        // viewer.
        Request request = new Request.Builder().url(url).build();
        XMBOkHttp.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                if (Spu.isSucK(TAG))
                    LogUtils.iTag(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                // Copies in 2048-byte chunks until read returns -1 at end of stream.
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                File file = null;
                // 储存下载文件的目录

                try {
                    is = response.body().byteStream();
                    // isExistDir returns null when external storage is not mounted; new File(null,
                    // name) then uses the bare name as a relative path.
                    String fileDir = XMBOkHttp.isExistDir(saveDir);
                    file = new File(fileDir, getNameFromUrl(url));
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // onResponse runs on an OkHttp worker thread, while toasts must be shown on
                    // the UI thread, hence runOnUiThread.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "下载成功:" + fileDir + "," + getNameFromUrl(url), Toast.LENGTH_SHORT).show();
                        }
                    })
                    ;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File apkFile = file;
                    // NbUriUtils.fromFile builds the Uri for the saved file, and the intent offers
                    // it to the system as an Android package.
                    Uri uri = NbUriUtils.fromFile(apkFile, true); //兼容版本处理
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    BaseUtils.startActivity(context, intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an IO error the stream is closed, and fos is set to null so the finally
                    // block does not close it again. The partial file is then deleted.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                        fos = null;
                    }
                    if (file != null && file.exists()) file.delete();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "下载失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs on both paths; an IOException from these closes propagates out of
                    // onResponse.
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                }
            }
        });
    }

    private static String getNameFromUrl(String url) {
        // Takes everything after the last '/': ".../dir/app.apk" gives "app.apk", a URL ending in
        // '/' gives an empty name, and any query string stays part of the name.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Builds saveDir under the external storage root and returns its absolute path, or null when
     * storage is not mounted. mkdirs also returns false when the directory already exists, and
     * createNewFile then leaves that existing entry as it is.
     */
    public static String isExistDir(String saveDir) throws IOException {
        // 下载位置
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
            if (!downloadFile.mkdirs()) {
                downloadFile.createNewFile();
            }
            String savePath = downloadFile.getAbsolutePath();
            if (Spu.isSucK(TAG)) LogUtils.iTag(TAG, "savePath-->" + savePath);
            return savePath;
        }
        return null;
    }

}
