package main.app.ggplayer;

public class AppConfig {
    /** The page a web screen shows when it is given none: a blank one. */
    public static final String DEFAULT_URL = "about:blank";
}
