/*
 * Shows the playlist screens' titles as a list and opens the screen at the tapped row, passing
 * that row's title along.
 */
package com.prisanix.abdelhamid.kichk;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/** The app's start: lists the playlist screens and opens the chosen one through ActivityLauncher. */
public class LauncherActivity extends SherlockListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows come from playlist_screen_titles, but the click handler reads playlist_screens at
        // the same position, so both arrays must list the screens in the same order.
        setListAdapter(ArrayAdapter.createFromResource(this, R.array.playlist_screen_titles,
                android.R.layout.simple_list_item_1));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        ActivityLauncher.launchActivityByName(this,
                getResources().getStringArray(R.array.playlist_screens)[position],
                (String) list.getItemAtPosition(position));
    }
}
