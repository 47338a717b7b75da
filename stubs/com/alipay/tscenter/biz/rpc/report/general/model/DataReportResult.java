// Stand-in for an Alipay security SDK model (not served): the answer to a data report, used here as a type only.
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportResult {
}
