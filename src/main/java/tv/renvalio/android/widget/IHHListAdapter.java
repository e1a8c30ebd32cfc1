package tv.renvalio.android.widget;

import java.util.List;

/**
 * An adapter that HHApiListLoader can feed. setListData always receives the whole list loaded so
 * far; the return value is not used by the loader.
 */
public interface IHHListAdapter<T> {
  List<T> getListData();

  boolean setListData(List<T> data);
}
