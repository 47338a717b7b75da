package app.dratelor;

/**
 * Empty subclass; all behaviour comes from BaseActivity2.
 */
@Keep2
public final class WeiXinPayActivity extends BaseActivity2 {
}
