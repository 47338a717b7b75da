package app.dratelor;

@Keep2
public final class BaseLayout extends BaseLayoutParent {
}
