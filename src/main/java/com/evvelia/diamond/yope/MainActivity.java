/*
 * Supplies the dashboard base class with the screen class names from the same array
 * ExternalIntents checks, and with the app name as title. It also hides the home button.
 */
package com.evvelia.diamond.yope;

/**
 * The launcher: a dashboard of the app's screens.
 */
public class MainActivity extends DashboardActivity {
    /**
     * Static, so one helper serves every instance of this activity; ads show exactly when it
     * reports them enabled for "none".
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    @Override
    public String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected boolean shouldHideHomeButton() {
        return true;
    }

    @Override
    protected boolean shouldShowAd() {
        return isAdEnabled();
    }
}
