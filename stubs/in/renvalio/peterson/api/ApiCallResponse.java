// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.api;

/**
 * The result of one AbsApi.call. getApi() is the very instance that made the call, so listeners
 * can pick out their own response by identity. On failure getData() is null and
 * getErrorMessage() holds the app's error object.
 */
public class ApiCallResponse<T> {

	private final AbsApi<T> api;

	private T data;

	private boolean succeeded;

	private Object errorMessage;

	public ApiCallResponse(AbsApi<T> api) {
		this.api = api;
	}

	public AbsApi<T> getApi() {
		return api;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public Object getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(Object errorMessage) {
		this.errorMessage = errorMessage;
	}
}
