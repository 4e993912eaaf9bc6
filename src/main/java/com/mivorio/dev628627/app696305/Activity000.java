/*
 * Lists the titles from R.array.activity_000_titles and, on a tap, reads the class name at the
 * same position in R.array.activity_000_items and loads it by reflection. An Activity subclass is
 * started with an explicit intent. Any other class is created with its no-argument constructor,
 * and its runIntent(Context) method is called with this screen.
 */
package com.mivorio.dev628627.app696305;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and the parent of the station screens: it lists the stations and the store links
 * named by R.array.activity_000_items.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_000_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array: no screen is named as this one's parent.
        return new String[0];
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.activity_000_title);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    /**
     * A station opens its screen; a store link runs its intent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes the items array, so it must have the same order and length as
        // the titles array. A shorter items array throws ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.activity_000_items)[position];
        try {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // Such entries need an accessible no-argument constructor and a public
                // runIntent(Context) method, or newInstance, getMethod or invoke throws.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Every reflective failure becomes this unchecked exception, with the class name as
            // its message. That covers an unknown class, a missing method, and an exception thrown
            // inside runIntent, which arrives as InvocationTargetException.
            throw new IllegalStateException(className, e);
        }
    }
}
