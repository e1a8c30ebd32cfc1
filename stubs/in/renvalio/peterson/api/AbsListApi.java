// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.api;

/**
 * A paged call returning an array. offset is the start index of the page, limit its size;
 * subclasses send both as query parameters.
 */
public abstract class AbsListApi<T> extends AbsApi<T[]> {

	private static final long serialVersionUID = 1L;

	protected int offset;

	protected int limit;

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
