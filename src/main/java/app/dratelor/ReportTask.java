package app.dratelor;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

/**
 * Sends one report through the client's service and leaves the answer as the client's last result.
 */
class ReportTask implements Runnable {
    private final ReportClient client;
    private final DataReportRequest request;

    ReportTask(ReportClient client, DataReportRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        ReportClient.setLastResult(ReportClient.getDataReportService(client).reportData(request));
    }
}
