/*
 * Builds the graph URL from the spot id (0 when absent) and lets Universal Image Loader fetch it
 * and show it in the image view with the app's graph options.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.request.UrlBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

/** A spot's wind graph (extras _id and spotName), which the server draws, in a horizontal scroll. */
public class ScrollingGraphViewActivity extends CalvaRixActivity {

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrolling_graph_view);
        setTitle(getIntent().getStringExtra("spotName"));
        String url = new UrlBuilder(this, "/wxengine/rest/graph/getWindGraph")
                .addParameter("spot_id", getIntent().getIntExtra("_id", 0)).getURI().toString();
        // ImageLoader must have been initialised before this runs. The image arrives
        // asynchronously, after onCreate returns.
        ImageLoader.getInstance().displayImage(url, (ImageView) findViewById(R.id.graphImage),
                CalvaRixApplication.getInstance().getGraphImageOptions());
    }
}
