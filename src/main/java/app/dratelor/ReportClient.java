/*
 * Builds two RPC service proxies once, from an app ID, and keeps them behind a process-wide
 * singleton. report turns the reporting call into a blocking one: it starts a ReportTask thread,
 * then polls the static lastResult until it becomes non-null or about five minutes pass.
 * collectLog calls the log service directly and reads the "success" flag from its JSON reply.
 */
package app.dratelor;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa;
import com.alipay.android.phone.mrpc.core.h;
import com.alipay.android.phone.mrpc.core.w;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报告客户端 — 单例模式，封装错误日志收集和数据上报的 RPC 调用。
 */
public class ReportClient implements ReportApi {
    public w rpcFactory = null;
    /** 报告数据 */
    public DataReportService dataReportService = null;
    /** 错误日志 */
    public BugTrackMessageService bugTrackService = null;
    public static ReportClient instance;

    /**
     * It is volatile so that the polling thread in report sees a value written by another thread.
     */
    public static volatile DataReportResult lastResult;

    /**
     * It serialises report calls, so one call cannot reset lastResult while another call is still
     * waiting on it.
     */
    private static final Object REPORT_LOCK = new Object();

    public static DataReportService getDataReportService(ReportClient client){
        return client.dataReportService;
    }

    public static DataReportResult getLastResult(){
        return lastResult;
    }

    public static DataReportResult setLastResult(DataReportResult result){
        lastResult = result;
        return lastResult;
    }

    public ReportClient(Context context, String appID){
        // The same stub, given appID, is passed when both service proxies are created.
        aa rpcStub = new aa();
        rpcStub.a(appID);
        this.rpcFactory = new h(context);
        this.bugTrackService = this.rpcFactory.a(BugTrackMessageService.class, rpcStub);
        this.dataReportService = this.rpcFactory.a(DataReportService.class, rpcStub);
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance. Later
     * calls ignore their context and appID.
     */
    public synchronized static ReportClient getInstance(Context context, String appID) {
        if (instance == null){
            instance = new ReportClient(context, appID);
        }
        return instance;
    }

    @Override
    public DataReportResult report(DataReportRequest request) throws InterruptedException {
        if (null == request){
            return null;
        } else {
            synchronized (REPORT_LOCK) {
                if (null != dataReportService){
                    // The field is cleared before the task starts, so a result left over from an
                    // earlier call is never returned as this one's.
                    lastResult = null;
                    new Thread(new ReportTask(this, request)).start();
                    // The loop makes at most 6001 sleeps of 50 ms, about 300 seconds, and returns
                    // null if nothing arrives in that time. An interrupt throws out of the method
                    // and releases the lock.
                    for (int i = 300000;null == lastResult && i >= 0; i-=50){
                        Thread.sleep(50);
                    }
                }
                return lastResult;
            }
        }
    }

    @Override
    public boolean collectLog(String logInfo) throws JSONException {
        // Empty input returns false without calling the service.
        if (StringChecker.isEmpty(logInfo)) {
            return false;
        } else {
            String res = null;
            if (null != this.bugTrackService){
                try{
                    logInfo = StringChecker.prepare(logInfo);

                    // Any Throwable from the call leaves res null, and the method then returns
                    // false.
                    res = this.bugTrackService.logCollect(logInfo);
                }catch (Throwable throwable){
                    // 调用失败时按无结果处理
                }
                if (!StringChecker.isEmpty(res)) {
                    // A reply that is not JSON, or that lacks "success", throws JSONException to
                    // the caller.
                    return (Boolean) (new JSONObject(res)).get("success");
                }
            }
        }
        return false;
    }
}
