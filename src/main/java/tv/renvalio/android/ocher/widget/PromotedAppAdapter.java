/*
 * Shows promoted apps as rows with a title, a description and an icon, and opens an app's URL when
 * its row is tapped. setListData replaces the list reference, and getView binds each row, storing
 * the app and its position as view tags. A single PromotedAppLisetener reads those tags back to
 * open the URL and record a "promotedAppList_<position>" event.
 */
package tv.renvalio.android.ocher.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.PromotedApp;
import tv.renvalio.android.ocher.OcherUtils;
import tv.renvalio.android.ocher.R;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

public class PromotedAppAdapter extends ImageAdapter implements IHHListAdapter<PromotedApp> {

    /**
     * Shared by all rows. It relies on getView having set both the Position and PromtedApp tags on
     * the tapped view.
     */
    public class PromotedAppLisetener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int pos = (Integer) view.getTag(R.id.Position);
            PromotedApp promotedApp = (PromotedApp) view.getTag(R.id.PromtedApp);

            OcherUtils.openUrl(activity, promotedApp.getUrl());

            activity.trackEvent(prefix, GA_PREFIX + "_" + pos);
        }
    }

    private static final String GA_PREFIX = "promotedAppList";

    private final BaseActivity activity;

    /**
     * Starts as an empty list, so getCount returns 0 until setListData is called.
     */
    private List<PromotedApp> promotedApps;
    private final String prefix;

    private final PromotedAppLisetener promotedAppLisetener;

    public PromotedAppAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.promotedApps = new ArrayList<PromotedApp>();
        this.prefix = prefix;
        promotedAppLisetener = new PromotedAppLisetener();
    }

    @Override
    public int getCount() {
        return promotedApps.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.default_image;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<PromotedApp> getListData() {
        return promotedApps;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // No view holder is used, so the title, description and image views are found again on
            // every bind.
            view = activity.getLayoutInflater().inflate(R.layout.promoted_app_element, null);
        } else {
            view = convertView;
        }

        PromotedApp promotedApp = promotedApps.get(position);
        // Null title or description is shown as an empty string, which also clears text left over
        // from a recycled row.
        if (promotedApp.getTitle() != null) {
            ((TextView) view.findViewById(R.id.Title)).setText(promotedApp.getTitle());
        } else {
            ((TextView) view.findViewById(R.id.Title)).setText("");
        }
        if (promotedApp.getDesc() != null) {
            ((TextView) view.findViewById(R.id.Desc)).setText(promotedApp.getDesc());
        } else {
            ((TextView) view.findViewById(R.id.Desc)).setText("");
        }
        // With no icon the loader cancels the previous app's load and shows the default image.
        this.loadImage(promotedApp.getIcon(), (ImageView) view.findViewById(R.id.Image));

        // The whole row is clickable, and the tags are rewritten on each bind so a recycled view
        // points at its current app.
        view.setTag(R.id.Position, position);
        view.setTag(R.id.PromtedApp, promotedApp);
        view.setOnClickListener(promotedAppLisetener);

        return view;
    }

    @Override
    public boolean setListData(List<PromotedApp> data) {

        // Stores the caller's list as is and always returns false.
        promotedApps = data;
        notifyDataSetChanged();
        return false;
    }
}
