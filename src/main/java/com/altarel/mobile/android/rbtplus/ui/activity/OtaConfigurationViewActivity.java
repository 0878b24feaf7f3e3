/*
 * Lists every remote configuration entry as a two-line row, with the key above the value. Each map
 * entry becomes a small read-only map keyed "key" and "value", and SimpleAdapter binds those keys
 * to the row's two text views.
 */
package com.altarel.mobile.android.rbtplus.ui.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.RemoteConfig;

public class OtaConfigurationViewActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<String, String> configMap = RemoteConfig.getConfigMap();

        // Columns and view ids pair by position: "key" goes to text1 and "value" goes to text2.
        String[] columns = {"key", "value"};
        int[] ids = {android.R.id.text1, android.R.id.text2};

        // Rows follow the iteration order of the map that getConfigMap returns.
        List<Map<String, String>> data = new ArrayList<>(configMap.size());
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            Map<String, String> map = new HashMap<>();
            map.put("key", entry.getKey());
            map.put("value", entry.getValue());
            data.add(Collections.unmodifiableMap(map));
        }

        SimpleAdapter adapter = new SimpleAdapter(this,
                Collections.unmodifiableList(data),
                android.R.layout.simple_list_item_2,
                columns,
                ids);
        setListAdapter(adapter);
    }
}
