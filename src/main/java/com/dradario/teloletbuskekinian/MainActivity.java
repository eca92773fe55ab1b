/*
 * Builds the launcher list from the launcher_classes array. Each class name is looked up in the
 * package manager for its activity label, the labels fill a plain ListView, and a tap starts the
 * activity whose class name sits at the same position.
 */
package com.dradario.teloletbuskekinian;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because onItemClick maps a tapped row back to its class by position;
        // titles is filled in the same order, so their indexes match.
        screenClasses = getResources().getStringArray(R.array.launcher_classes);
        String[] titles = new String[screenClasses.length];
        PackageManager pm = getPackageManager();
        for (int i = 0; i < screenClasses.length; i++) {
            try {
                titles[i] = pm.getActivityInfo(new ComponentName(getPackageName(), screenClasses[i]), 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                // A class the package manager does not know shows its raw class name in place of a
                // label.
                titles[i] = screenClasses[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is resolved within this app's own package.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
