/*
 * Sets up a titled screen whose list is bound to an adapter over a new, empty ArrayList, so the
 * list view always gives its place to the layout's empty view.
 */
package com.dorvania;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;

import java.util.ArrayList;

/**
 * Recommended apps. There are none to offer, so the list stays empty and shows its empty text.
 */
public class UmengAppListActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_list);
		setTitle(R.string.app_list_title);
		ListView listView = (ListView) findViewById(android.R.id.list);
		// The empty view is looked up by the platform id android.R.id.empty, so the app_list
		// layout must declare a view with that id.
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
	}
}
