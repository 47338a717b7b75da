/*
 * Reads a test parameter and a JSON-array host list from an extras map, keeping empty defaults
 * where values are missing or unparsable.
 */
package com.welvedor;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@com.byazt.meta.Marker(codes = {0,1,127,37})
public class AutoTestConfig {
    public String param = "";
    public List<String> hosts =new ArrayList<>();;

    // Any exception is swallowed, so fields keep whatever was set before it; e.g. host text "[x"
    // fails to parse after param is assigned, leaving hosts empty.
    public AutoTestConfig(Map<String,Object> extra){
        try{
            this.param = (String) extra.get("auto_test_param");
            String host = (String) extra.get("auto_test_hosts");

            // Null or empty host text leaves hosts as the field's initial empty list.
            if(TextUtils.isEmpty(host)) return;
            JSONArray hostsArr = new JSONArray(host);
            hosts = new ArrayList<>();
            for(int i=0;i<hostsArr.length();i++){
                String item = hostsArr.optString(i);
                hosts.add(item);
            }
        }catch (Exception e){
            // malformed config is ignored
        }
    }

    public String getParam() {
        return param;
    }

    public List<String> getHosts() {
        return hosts;
    }
}
