/*
 * A Dialog built from a context and a list of strings. On creation it sets its layout and gives
 * its ListView a TextView header and an ArrayAdapter.
 */
package tv.renvalio.android.ocher.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import tv.renvalio.android.ocher.R;

public class PopupSelectVideoSource extends Dialog {
    
    private Context context;
    private List<String> videoSources;

    public PopupSelectVideoSource(Context context, List<String> videoSources) {

        super(context);

        this.context = context;
        this.videoSources = videoSources;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // setContentView must come before findViewById, otherwise the List lookup finds nothing.
        setContentView(R.layout.popup_select_video_source);
        
        ListView list = (ListView)findViewById(R.id.List);
        TextView tv = new TextView(context);
        
        tv.setText("test");
        
        list.addHeaderView(tv);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1));
    }
}
