/*
 * A dashboard screen: the base onCreate calls setActivityContentView, which builds a two-column
 * grid whose adapter holds the array from getActivityClassNames. Each bind looks up the tile's
 * title from the package manager, and each tap builds an intent for the package-qualified class
 * name and starts it. Title lookup and launch both prefix the package name in the same way, so one
 * relative name serves both.
 */
package com.evvelia.diamond.yope;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that shows the app's other screens as a grid of tiles, one per entry of
 * getActivityClassNames, each titled with that screen's label. A tap opens the screen.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    protected RecyclerView recyclerView;

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.recycler_main);
        // This runs inside the base onCreate, so recyclerView is set before any subclass code
        // after super.onCreate can use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Two is the column count handed to ColumnGridLayoutManager.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // getActivityClassNames is read once here; later changes to what it returns don't reach
        // the adapter.
        recyclerView.setAdapter(new TileAdapter(getActivityClassNames()));
    }

    /**
     * Class names are relative to the package, as in activity_000_classes.
     */
    void openScreen(String className) {
        // For a relative name Foo the component becomes the app's package name plus ".Foo"; a
        // class that isn't declared as an activity makes startActivity throw
        // ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + className));
    }

    private CharSequence getScreenTitle(String className) {
        try {
            PackageManager pm = getPackageManager();
            // The activity's manifest label is used; if the class isn't a declared activity,
            // NameNotFoundException falls back to showing the raw relative class name.
            return pm.getActivityInfo(new Intent().setClassName(this, getPackageName() + "." + className).getComponent(), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return className;
        }
    }

    final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;

        TileAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The class name is captured as a final local so the click listener opens the screen
            // of this position even after the holder is rebound.
            final String className = classNames[position];
            ((TextView) holder.itemView.findViewById(R.id.title_text)).setText(getScreenTitle(className));
            // The listener is set on every bind because holders are recycled for other positions.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreen(className);
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
