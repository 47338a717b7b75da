package app.dratelor;

import java.util.Map;

/**
 * The result map that Alipay's PayTask returns; its resultStatus "9000" means paid.
 */
public class AlipayResult {

    private final Map<String, String> rawResult;
    private String resultStatus;

    public AlipayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    /** Reads the status out of the result map. */
    public void checkResult() {
        if (rawResult != null) resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
