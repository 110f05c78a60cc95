/*
 * Builds the main screen. It points the shared AdManager at this activity, adds the "main" banner
 * to the banner container and asks AppListLoader for the app list. The loader then calls back
 * onLoaded with the apps or onEmpty when there are none.
 */
package com.teqnidev.freeappdiscounts.components;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdSize;
import com.teqnidev.freeappdiscounts.pro.R;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AdManager;
import unnamed.AppComparator;
import unnamed.AppInfo;
import unnamed.AppListLoader;
import unnamed.PaidAppAdapter;

/**
 * The main screen: the discounted apps in AppComparator's order, with a banner below them.
 */
public final class MainActivity extends Activity implements AppListLoader.LoadCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final AdManager adManager = FreeAppDiscountsApp.getAdManager(this);
        // Set before addBanner, so the manager holds this activity rather than the application
        // context while the banner is placed.
        adManager.setContext(this);
        adManager.addBanner("main", AdSize.BANNER, (ViewGroup) findViewById(R.id.banner_container));

        AppListLoader.load(this, this);
    }

    @Override
    public void onLoaded(final ArrayList<AppInfo> appInfoList) {
        // Sorts the loaded list in place before the adapter takes it, so rows appear in
        // AppComparator's order.
        Collections.sort(appInfoList, new AppComparator());
        ((ListView) findViewById(R.id.app_list)).setAdapter(new PaidAppAdapter(this, appInfoList));
    }

    @Override
    public void onEmpty() {
        findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
    }
}
