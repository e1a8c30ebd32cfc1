package tv.renvalio.android.app;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler that refers to its owner only weakly, so pending messages do not keep a finished
 * screen alive. handleMessage gets the owner through getOwner(), which is null once it is gone.
 */
public class WeakHandler<T> extends Handler {
	private final WeakReference<T> owner;

	public WeakHandler(T owner) {
		this.owner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return owner.get();
	}
}
