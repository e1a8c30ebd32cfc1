// Stand-in for the StickyListHeaders library's adapter interface (se.emilsjolander.stickylistheaders;
// the served releases are AARs with a non-generic interface). This is the app's modified generic
// form: a ListAdapter that is also the app's IHHListAdapter<T>, so HHApiListLoader can page into it,
// plus the header view and header id of each position.
package se.emilsjolander.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import tv.renvalio.android.widget.IHHListAdapter;

public interface StickyListHeadersAdapter<T> extends ListAdapter, IHHListAdapter<T> {

    /** The header view shown above the first row of position's header group. */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /** Rows with the same id share one header. */
    long getHeaderId(int position);
}
