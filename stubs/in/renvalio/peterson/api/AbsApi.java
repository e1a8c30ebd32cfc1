// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.api;

import android.content.Context;

import java.io.Serializable;

/**
 * One server call. Subclasses build the request from their own fields and run it synchronously
 * in call(); NetworkMgr.startSync runs call() on a worker thread. call() may return null when
 * there is nothing to send.
 */
public abstract class AbsApi<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract ApiCallResponse<T> call(Context context);
}
