/*
 * Builds a screen whose DrawerLayout holds two expandable lists, both fed by one DrawerAdapter
 * over the items that CheckoutDataLoader loads. Each list gets a header that cannot be selected,
 * inflated from the same settings header layout. Each list logs the positions of clicked rows and
 * collapses the previously expanded group whenever a new one opens. An ActionBarDrawerToggle links
 * the drawer to the action bar. It is created in onCreate, and onPostCreate and
 * onConfigurationChanged rely on that, because both call it.
 */
package com.welretec.android.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.welretec.android.R;
import com.welretec.android.adapters.DrawerAdapter;
import com.welretec.android.checkout.CheckoutDataLoader;

public class CheckoutDrawerActivity  extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ExpandableListView rightList;
    private ExpandableListView leftList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_drawer);
        drawerLayout = (DrawerLayout)findViewById(R.id.checkout_drawer_layout);
        leftList = (ExpandableListView)findViewById(R.id.checkout_drawer_left_list);
        rightList = (ExpandableListView)findViewById(R.id.checkout_drawer_right_list);

        CheckoutDataLoader checkoutDataLoader = new CheckoutDataLoader(this);
        // load() must run before getItems() is read for the adapter below, or the lists would be
        // built from whatever the loader holds before loading.
        checkoutDataLoader.load();
        LayoutInflater layoutInflater = getLayoutInflater();
        ViewGroup leftHeader = (ViewGroup)layoutInflater.inflate(R.layout.settings_header,leftList,false);
        // Passing false for isSelectable keeps the header from being clicked or selected, and
        // headers are added before setAdapter, which older platform versions require.
        rightList.addHeaderView(leftHeader,null,false);
        ViewGroup rightHeader = (ViewGroup)layoutInflater.inflate(R.layout.settings_header,rightList,false);
        leftList.addHeaderView(rightHeader,null,false);
        // One adapter instance backs both lists, so they show the same groups and children.
        DrawerAdapter adapter = new DrawerAdapter(this,checkoutDataLoader.getItems());
        leftList.setAdapter(adapter);
        rightList.setAdapter(adapter);
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d("Position",String.valueOf(position));
            }
        });
        rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d("Position",String.valueOf(position));
            }
        });
        leftList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Each list keeps its own memory of the open group, and -1 means none has been
            // expanded yet.
            int lastExpandedGroup = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: on the first expansion of group 2, 2 differs from -1, so
                // collapseGroup(-1) is called, which matches no group, and 2 is remembered.
                // Expanding group 4 next collapses group 2. Re-expanding the remembered group
                // skips the collapse so it stays open.
                if (groupPosition != lastExpandedGroup)
                {
                    leftList.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });
        rightList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int lastExpandedGroup = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != lastExpandedGroup)
                {
                    rightList.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });

        // The shadow is set for a drawer attached at the end edge of the layout.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        // Both drawer callbacks invalidate the options menu, so onPrepareOptionsMenu runs again
        // after each open or close.
        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        drawerLayout.isDrawerOpen(leftList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after the activity state is restored, so the toggle indicator matches
        // whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding the change lets the toggle reload its configuration-dependent resources.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The empty body means setTitle(CharSequence) calls leave the title as it is.
     */
    @Override
    public void setTitle(CharSequence title)
    {

    }
}
