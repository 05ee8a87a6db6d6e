/*
 * Builds its UI in code as a single ListView over R.array.screen_titles. A tap looks up the same
 * position in R.array.screen_classes and starts that class by name.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by title and opens the one picked. Every playlist
 * screen names this class as its parent (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both arrays must list the screens in the same order. Each class entry must be a fully
        // qualified activity name declared by this app. A shorter class array throws
        // ArrayIndexOutOfBoundsException for the extra rows.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.screen_classes)[position]));
    }
}
