package android.app.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start screen: the launch page, which runs the app's hook as it opens.
 */
public class WelcomeActivity extends LaunchUI {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        浧邀唴踱蹟麻剷赈鹕瘊();
    }

    /**
     * Runs once as the screen opens; the app puts its start work here.
     */
    public void 浧邀唴踱蹟麻剷赈鹕瘊() {
    }

    /**
     * This screen as the Context for the hook's work.
     */
    public Activity 更瀆螺谁礲磱雍鐐摟麃膐() {
        return this;
    }
}
