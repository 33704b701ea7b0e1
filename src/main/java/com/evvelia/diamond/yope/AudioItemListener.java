package com.evvelia.diamond.yope;

/**
 * Passes resolved stats straight to the player. Errors only record HTML and show nothing.
 */
final class AudioItemListener implements ShoutcastInfoTask.Callback
{
    final Audioplayer_1587016827_7b5f78900a player;
    final AudioItem item;
    
    AudioItemListener(Audioplayer_1587016827_7b5f78900a player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ListenerStats listenerStats)
    {
        player.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String rawHtml, int errorCode)
    {
        // keep the raw html for these two codes
        if(errorCode == ShoutcastInfoTask.ERROR_NOT_STATISTICS ||
           errorCode == ShoutcastInfoTask.ERROR_REQUEST)
        {
            // Any other errorCode leaves the earlier lastBadHtml in place.
            player.lastBadHtml = rawHtml;
        }
    }
}
