// Stand-in for the outside audio editor: not rebuilt here; it shows the path it was handed as the intent's data.
package com.ringdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RingdroidEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView path = new TextView(this);
        path.setText(String.valueOf(getIntent().getData()));
        setContentView(path);
    }
}
