package app.dratelor;

/**
 * Adds nothing to BasePlayerActivity; all behavior comes from the base class.
 */
@Keep2
public final class PlayerHost extends BasePlayerActivity {

}
