/*
 * Wraps a view for a refresh layout. When the view implements RefreshInternal, bindProxy gives it
 * a dynamic RefreshController proxy. On that proxy, reset, release and setEnabled become
 * applyState, applyRelease and applyEnabled on the real controller, and other calls pass straight
 * through. Otherwise bindProxy only applies the state stored in the view's SmartRefreshLayout
 * layout params.
 */
package app.dratelor;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Holder around a view; if the view is a {@link RefreshInternal}, it is bound to a proxy
 * {@link RefreshController} whose captured calls are rerouted to the real controller.
 */
public class ProxyRefreshHolder extends RefreshViewHolder implements InvocationHandler , EnableListener {

	private RefreshController target;
	private Method setEnabledMethod;
	private Method resetMethod;
	private Method releaseMethod;

	public ProxyRefreshHolder(View itemView) {
		super(itemView);
	}

	@Override
	public void bindProxy(@NonNull RefreshController proxyTo, int index, int headerCount) {
		if (wrappedView instanceof RefreshInternal) {
			RefreshController proxy = (RefreshController) Proxy.newProxyInstance(RefreshController.class.getClassLoader(), new Class[]{RefreshController.class}, this);
			target = null;
			// with no target set yet, these calls only record the methods to reroute
			proxy.reset(0);
			proxy.release();
			proxy.setEnabled(false);
			// The order reset, release, setEnabled must match the order in which invoke fills
			// resetMethod, releaseMethod and setEnabledMethod, and target must stay null until all
			// three are recorded.
			target = proxyTo;
			((RefreshInternal) wrappedView).onInitialized(proxy, index, headerCount);
		} else {
			ViewGroup.LayoutParams lp = wrappedView.getLayoutParams();
			if (lp instanceof SmartRefreshLayout.LayoutParams) {
				proxyTo.applyState(((SmartRefreshLayout.LayoutParams) lp).更瀆螺谁礲磱雍鐐摟麃膐);
			}
		}
	}

	@Override
	public boolean dispatchFlag(boolean enabled) {
		if (wrappedView instanceof EnableListener) {
			((EnableListener) wrappedView).dispatchFlag(enabled);
		}
		// Always reports false, after forwarding the flag to the wrapped view if it is an
		// EnableListener.
		return false;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object rs = null;
		if (target != null) {
			if (method.equals(resetMethod)) {
				target.applyState((Integer) args[0]);
				rs = null;
			} else if (method.equals(releaseMethod)) {
				target.applyRelease();
				rs = null;
			} else if (method.equals(setEnabledMethod)) {
				target.applyEnabled((Boolean) args[0]);
				rs = null;
			} else {
				rs = method.invoke(target, args);
			}
		}
		// Methods returning RefreshController always return the proxy, so chained calls stay on
		// it. While target is null, each such call declared by the interface fills the next empty
		// Method slot.
		if (RefreshController.class.equals(method.getReturnType())) {
			if (target == null && RefreshController.class.equals(method.getDeclaringClass())) {
				if (resetMethod == null) {
					resetMethod = method;
				} else if (releaseMethod == null) {
					releaseMethod = method;
				} else if (setEnabledMethod == null) {
					setEnabledMethod = method;
				}
			}
			return proxy;
		}
		return rs;
	}

}
