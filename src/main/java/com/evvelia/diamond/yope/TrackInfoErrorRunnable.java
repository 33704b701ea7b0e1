package com.evvelia.diamond.yope;

import android.app.Activity;
import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast. The player also serves as the toast's Context; any of
 * the players may use it.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Activity player;
    
    TrackInfoErrorRunnable(Activity player)
    {
        this.player = player;
    }
    
    @Override
    public final void run()
    {
        player.removeDialog(3);
        
        Toast.makeText(player,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
                       .show();
    }
}
