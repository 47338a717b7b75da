package app.dratelor;

/**
 * Base of WeiXinPayActivity; it has no members.
 */
public class BaseActivity2 {
}
