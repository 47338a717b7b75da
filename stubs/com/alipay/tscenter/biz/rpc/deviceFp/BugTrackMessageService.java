// Stand-in for an Alipay security SDK RPC interface (not served): sends an error log, answers JSON.
package com.alipay.tscenter.biz.rpc.deviceFp;

public interface BugTrackMessageService {

    String logCollect(String logInfo);
}
