/*
 * Connects the DLNA discovery service to a CastListener and serves local files over an embedded
 * HTTP server so renderers can fetch them. Discovery callbacks update the shared device, URL and
 * flag fields, then forward to the listener. A device list is rebuilt on each change. Call
 * startDiscovery before casting so the server is running, and call release last.
 */
package app.dratelor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CastManager {

    public interface CastListener {
        void onDevicesChanged(List<CastDeviceAdapter.CastDevice> devices);
        void onStarted();
        void onComplete();
        void onError(String error);
        void onMessage(String message);
        void onDisconnected();
        void onProgress(long currentMs, long durationMs);
        void onVolumeChanged(int volume);
        void onStopped();
    }

    private DlnaDiscoveryService discovery;
    private LocalFileServer server;
    /**
     * May be null at any time; every forward to it checks for null first, and release clears it so
     * later discovery callbacks are dropped.
     */
    private CastListener listener;
    private DlnaDevice currentDevice;
    /**
     * Last value passed to castUrl, kept so that selecting another device re-casts it; cleared on
     * disconnect, on reconnect failure and on disconnect callbacks.
     */
    private String currentUrl;
    private boolean discovering = false;

    private Context appContext;
    private Handler mainHandler;

    public CastManager(Context context) {
        this.appContext = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.discovery = new DlnaDiscoveryService(context);
        this.discovery.setListener(new DlnaDiscoveryService.DlnaListener() {
            @Override
            public void onDevicesChanged(List<DlnaDevice> devices) {
                notifyDeviceListChanged();
            }
            @Override
            public void onConnected(DlnaDevice device) {
                currentDevice = device;
                // The discovering flag is set here on connection rather than when discovery
                // starts, so isDiscovering reports whether a device is connected.
                discovering = true;
                if (listener != null) listener.onMessage(device.friendlyName);
            }
            @Override
            public void onDisconnected() {
                currentDevice = null;
                discovering = false;
                currentUrl = null;
                if (listener != null) {
                    listener.onStopped();
                }
            }
            @Override
            public void onTransportState(String state) {
                if (listener != null) listener.onMessage(state);
            }
            @Override
            public void onPosition(long currentMs, long durationMs) {
                if (listener != null) listener.onProgress(currentMs, durationMs);
            }
            @Override
            public void onVolumeChanged(int volume) {
                if (listener != null) listener.onVolumeChanged(volume);
            }
            @Override
            public void onFailure() {
                // A discovery failure is reported to the listener as onComplete, not onError.
                if (listener != null) listener.onComplete();
            }
            @Override
            public void onReconnected() {
                if (listener != null) listener.onStarted();
            }
            @Override
            public void onReconnectFailed() {
                // Clears the same state as disconnect, then notifies onDisconnected before
                // onStopped.
                discovering = false;
                currentDevice = null;
                currentUrl = null;
                if (listener != null) {
                    listener.onDisconnected();
                    listener.onStopped();
                }
            }
        });
        this.server = new LocalFileServer();

        String localIp = IpAddressUtils.getLocalIpAddress();
        // With no local IP found, the server keeps whatever host it had by default.
        if (localIp != null) this.server.setHost(localIp);
    }

    public void setCastListener(CastListener listener) {
        this.listener = listener;
    }

    /**
     * 开始设备发现
     */
    public void startDiscovery() {
        // The server is started once; the local IP is re-read before starting in case the network
        // changed after construction.
        if (!server.isRunning()) {
            String localIp = IpAddressUtils.getLocalIpAddress();
            if (localIp != null) server.setHost(localIp);
            server.start();
        }
        discovery.start();
        Log.d("CastManager", "DLNA discovery started, HTTP server on port " + server.getPort());
    }

    /**
     * 停止设备发现
     */
    public void stopDiscovery() {
        discovery.stop();
    }

    /**
     * 选择设备
     */
    public void selectDevice(CastDeviceAdapter.CastDevice castDevice) {
        if (discovery == null) return;

        // Devices are matched by udn; an id not in the current list makes this call do nothing.
        DlnaDevice device = findDevice(castDevice.id);
        if (device != null) {
            discovery.connect(device);
            // 自动投送已缓存的URL
            if (currentUrl != null) {
                // Casting right after connect relies on discovery.play targeting the newly
                // connected device.
                castUrl(currentUrl);
            }
        }
    }

    /**
     * 投送视频URL
     * @param localFilePath 本地文件路径（将通过HTTP服务器暴露给DLNA设备）或网络URL
     */
    public void castUrl(String localFilePath) {
        if (discovery == null) return;

        // 保存原始URL（可能已经是HTTP URL）
        this.currentUrl = localFilePath;

        // 判断是否为网络URL，如果是直接使用
        if (isHttpUrl(localFilePath)) {
            Log.d("CastManager", "Direct network URL cast: " + localFilePath);
            String name = extractFileName(localFilePath);
            discovery.play(localFilePath, name, null);
            return;
        }

        // 注册本地文件到HTTP服务器
        if (server == null) return;

        String httpUrl = server.registerFile(localFilePath);
        // A null result abandons the cast without calling the listener, although currentUrl stays
        // set.
        if (httpUrl == null) {
            Log.e("CastManager", "Failed to register video file: " + localFilePath);
            return;
        }

        Log.d("CastManager", "Local file cast URL: " + httpUrl);
        String name = new File(localFilePath).getName();
        discovery.play(httpUrl, name, null);
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Local state is cleared even when discovery is null.
        if (discovery != null) {
            discovery.disconnect();
        }
        discovering = false;
        currentDevice = null;
        currentUrl = null;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public String getCurrentDeviceName() {
        if (currentDevice != null) {
            // Returns the device's udn, not its friendlyName.
            return currentDevice.udn;
        }
        return null;
    }

    private void notifyDeviceListChanged() {
        if (listener == null) return;
        List<CastDeviceAdapter.CastDevice> devices = getDeviceList();
        listener.onDevicesChanged(devices);
    }

    public List<CastDeviceAdapter.CastDevice> getDeviceList() {
        List<CastDeviceAdapter.CastDevice> devices = new ArrayList<>();
        if (discovery == null) return devices;

        List<DlnaDevice> dlnaDevices = discovery.getDevices();
        for (DlnaDevice dlnaDevice : dlnaDevices) {
            // Each entry uses the udn as id. The device whose udn matches the current one gets the
            // fixed connected label, others their status or an empty string.
            devices.add(new CastDeviceAdapter.CastDevice(
                dlnaDevice.udn,
                dlnaDevice.friendlyName != null ? dlnaDevice.friendlyName : "Unknown",
                currentDevice != null && dlnaDevice.udn.equals(currentDevice.udn) ? "已连接" :
                    (dlnaDevice.status != null ? dlnaDevice.status : ""),
                true
            ));
        }

        return devices;
    }

    private DlnaDevice findDevice(String deviceId) {
        // Returns the first device whose udn equals the id, or null for a null id or no match.
        if (discovery == null || deviceId == null) return null;
        List<DlnaDevice> devices = discovery.getDevices();
        for (DlnaDevice device : devices) {
            if (deviceId.equals(device.udn)) {
                return device;
            }
        }
        return null;
    }

    // ========== 工具方法 ==========

    private boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private String extractFileName(String url) {
        if (url == null) return "Video";
        try {
            // 从 URL 中提取文件名
            int lastSlash = url.lastIndexOf('/');
            if (lastSlash >= 0 && lastSlash < url.length() - 1) {
                String name = url.substring(lastSlash + 1);
                // 移除查询参数
                int queryPos = name.indexOf('?');
                if (queryPos > 0) name = name.substring(0, queryPos);
                return name.isEmpty() ? "Video" : name;
            }
        } catch (Exception e) {
            // ignore
        }
        return "Video";
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // Discovery is stopped and disconnected before its release and the server close, then the
        // listener is dropped so late callbacks reach no one.
        stopDiscovery();
        disconnect();
        if (discovery != null) {
            discovery.release();
        }
        if (server != null) {
            server.close();
        }
        listener = null;
    }
}
