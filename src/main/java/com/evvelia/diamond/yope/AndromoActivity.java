/*
 * Every screen's lifecycle runs through here: onCreate builds the content view and then sets the
 * title, onPostCreate applies the category colours, and every onResume reloads ads when the
 * subclass says they are enabled. Subclasses supply the class names, type, title, ad flag and
 * content view that these steps use.
 */
package com.evvelia.diamond.yope;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. onCreate sets the subclass's content view before it returns, so a
 * subclass may look up its views right after super.onCreate, and then sets the screen's title.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stand-in for the ad service's gate: the app's ad network is "none", which is never enabled.
     */
    public static class AdHelper {
        public AdHelper() {
        }

        public boolean isEnabled(Context context, String network) {
            // The context is ignored; only the network name decides, so isEnabled(ctx, "none") and
            // isEnabled(ctx, null) give false and any other name gives true.
            return network != null && !"none".equals(network);
        }
    }

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void setActivityContentView();

    /**
     * Reloads the screen's ads; subclasses add their own ad views.
     */
    public void loadAds() {
        // Called from onResume, so ads are refreshed each time the screen comes back, not only on
        // first start.
        AdLoader.refresh();
    }

    /**
     * -1 for either colour keeps the theme's colour.
     */
    protected void applyCategoryColors(int categoryColor, int foregroundColor) {
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // The inflater is not used; nothing is inflated here and the result is AppCompat's default
        // answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityContentView();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart, so the content view built in onCreate already exists
        // when a subclass's applyCategoryColors tints it.
        applyCategoryColors(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAdEnabled()) {
            loadAds();
        }
    }
}
