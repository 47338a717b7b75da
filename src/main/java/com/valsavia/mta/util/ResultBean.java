package com.valsavia.mta.util;

import java.io.Serializable;

/**
 * The app's server answers with this: a result code (200 is success) and its data, a text that may hold JSON.
 */
public class ResultBean implements Serializable {
    private int result_code;
    private String result_data;

    public ResultBean(int result_code, String result_data) {
        this.result_code = result_code;
        this.result_data = result_data;
    }

    public int getResult_code() {
        return result_code;
    }

    public String getResult_data() {
        return result_data;
    }

    @Override
    public String toString() {
        return "ResultBean{result_code=" + result_code + ", result_data='" + result_data + "'}";
    }
}
