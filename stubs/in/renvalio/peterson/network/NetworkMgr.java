// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs api calls off the main thread. startSync(api) runs api.call(appContext) on a worker thread
 * and hands the response to every registered listener on the main thread. A null response (the
 * api had nothing to send) is dropped. Listeners may be added or removed during a dispatch.
 */
public class NetworkMgr {

	public interface OnApiCallFinishedListener {
		void onApiCallFinished(ApiCallResponse<?> response);
	}

	private static NetworkMgr instance;

	private final Context context;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final CopyOnWriteArrayList<OnApiCallFinishedListener> listeners =
			new CopyOnWriteArrayList<OnApiCallFinishedListener>();

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "NetworkMgr");
			thread.setDaemon(true);
			return thread;
		}
	});

	private NetworkMgr(Context context) {
		this.context = context;
	}

	/**
	 * Called once from Application.onCreate; a later call starts a fresh manager for the given
	 * application.
	 */
	public static synchronized void init(Context context) {
		instance = new NetworkMgr(context.getApplicationContext());
	}

	public static synchronized NetworkMgr getInstance() {
		return instance;
	}

	public void addOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Asynchronous despite the name: returns at once, the response arrives through the
	 * listeners.
	 */
	public void startSync(final AbsApi<?> api) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final ApiCallResponse<?> response = api.call(context);
				if (response == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (OnApiCallFinishedListener listener : listeners) {
							listener.onApiCallFinished(response);
						}
					}
				});
			}
		});
	}
}
