/*
 * Closes the loading dialog for track info and opens the track-info dialog with only the item's
 * title and description, blanking artist, album, year and Shoutcast.
 */
package com.evvelia.diamond.yope;

final class ResetTrackRunnable implements Runnable
{
    final Audioplayer_1587016827_7b5f78900a player;
    final AudioItem item;
    
    ResetTrackRunnable(Audioplayer_1587016827_7b5f78900a player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer_1587016827_7b5f78900a.DIALOG_GET_TRACK_INFO);
        
        player.clearTrackInfo();
        
        // Here the state is reset before the fields are filled; TrackInfoCallback resets it
        // afterwards.
        player.resetTrackInfoState();
        
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        
        player.prepareTrackInfoViews();
        
        // Set before showDialog so the flag is already true when the dialog opens.
        player.trackInfoShowing = true;
        
        player.showDialog(Audioplayer_1587016827_7b5f78900a.DIALOG_TRACK_INFO);
    }
}
