/*
 * Builds and starts intents. Web links go to whatever app views them, sms links go to a composer,
 * andromo links go to the app's own screens listed in a string array, and a share chooser carries
 * a line about the app.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Intents that hand work to other apps, or to the app's own screens.
 */
public final class ExternalIntents {
    private ExternalIntents() {
    }

    /**
     * Opens the address in the app that views it, such as a browser. Throws
     * ActivityNotFoundException when no app takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires a new task when an activity is started from a context that is not an
        // activity; without the flag, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * sms and smsto links compose a message; any other scheme is viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * andromo://ClassName opens that screen of the dashboard, with the link's path as the page it
     * opens at; false when it names none.
     */
    public static boolean handleInternalUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
        // Only names in the same array the dashboard lists are accepted, so a link cannot start
        // just any class of the package.
        if (screen == null || !Arrays.asList(screens).contains(screen)) {
            return false;
        }
        try {
            // The class is looked up inside the app's package; a listed name with no declared
            // activity lands in the catch and gives false.
            activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + screen)
                    .putExtra("com.evvelia.diamond.yope.NAVIGATION_PAGE", uri.getPath()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * A chooser for sharing a line about the app as plain text.
     */
    public static Intent shareIntent(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, context.getString(R.string.app_name)));
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
