package tv.renvalio.android.ocher;

import android.os.Bundle;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.ocher.view.TopicFragment;

/**
 * The topic list of a board or a tag. TopicFragment reads the board or related object, the title
 * and its options from this activity's intent, and brings its own title bar and back button.
 */
public class SeriesTopicListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_topic_list);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.FragmentContainer, new TopicFragment()).commit();
        }
    }
}
