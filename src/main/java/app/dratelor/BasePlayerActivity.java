package app.dratelor;

/**
 * Base of PlayerHost; it has no members.
 */
public class BasePlayerActivity {
}
