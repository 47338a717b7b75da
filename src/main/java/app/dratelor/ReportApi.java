/*
 * Implementations may throw InterruptedException from report and JSONException from collectLog, so
 * callers must handle both.
 */
package app.dratelor;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

/**
 * Reports device data and collects error logs.
 */
public interface ReportApi {

    DataReportResult report(DataReportRequest request) throws InterruptedException;

    boolean collectLog(String logInfo) throws JSONException;
}
