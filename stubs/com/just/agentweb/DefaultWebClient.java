// Stand-in for AgentWeb 4.x (not served by any registry): how links to other apps are opened (the app asks first).
package com.just.agentweb;

public class DefaultWebClient {

    public enum OpenOtherPageWays {
        ASK
    }
}
