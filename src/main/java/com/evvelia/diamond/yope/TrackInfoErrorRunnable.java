package com.evvelia.diamond.yope;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast. The player also serves as the toast's Context.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1587016827_7b5f78900a player;
    
    TrackInfoErrorRunnable(Audioplayer_1587016827_7b5f78900a player)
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
