/*
 * Serves as the abstract base for dashboard screens. Subclasses answer two hooks that decide
 * whether to hide the home button and whether to load a content ad. onCreate either turns off up
 * navigation or finds this class's position in getActivityClassNames. The options menu adds an
 * always-shown share action, and item selection tries share, then StationNames, then the
 * superclass.
 */
package com.evvelia.diamond.yope;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity  {
    /**
     * -1 means the index was not looked up or the class name is not in the list.
     */
    int classIndex = -1;
    private ImageView bannerImage;

    /**
     * Return whether activity should hide the home button.
     * @return  Whether activity should hide the home button.
     */
    protected abstract boolean shouldHideHomeButton();

    /**
     * Return whether activity should show a ad.
     * @return  Whether activity should show a ad.
     */
    protected abstract boolean shouldShowAd();

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // classIndex is looked up only when the home button stays visible.
        if(shouldHideHomeButton()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else {
            if(classIndex == -1) {
                final String[] activityClassNames = getActivityClassNames();
                final String activityClassName = getClass().getName();
                // Each entry is compared as the package name plus "." plus the entry, so "X"
                // matches com.evvelia.diamond.yope.X.
                final String prefix = getPackageName() + ".";
                final int length = activityClassNames.length;
                for (int i = 0; i < length; ++i) {
                    if (activityClassName.equals(prefix + activityClassNames[i])) {
                        classIndex = i;
                        break;
                    }
                }
            }
        }

        if(shouldShowAd()) {
            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdLoader.load(this, linearLayout, AdSettings.Position.CONTENT);
        }
        // The refresh runs whether or not an ad was loaded on this screen.
        AdLoader.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if(menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // This item is added in code after the XML menu, with the R.id.share id that
        // onOptionsItemSelected checks.
        MenuItem shareActionItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if(shareActionItem != null) {
            shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The drawables are cleared so the view no longer holds them after destroy.
        if (bannerImage != null) {
            bannerImage.setImageDrawable(null);
            bannerImage.setBackgroundDrawable(null);
            bannerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        if (item.getItemId() == R.id.share) {
            startActivity(ExternalIntents.shareIntent(this));
            retval = true;
        } else {
            // StationNames returns true when it handled the item; otherwise the superclass gets
            // it.
            retval = StationNames.handleMenuItem(this, item);

            if(!retval) {
                retval = super.onOptionsItemSelected(item);
            }
        }

        return retval;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
