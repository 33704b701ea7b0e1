/*
 * Receives fetched track info, closes the loading dialog and shows the track-info dialog. Title
 * and description come from the item, and artist, album and year come from the result. The
 * Shoutcast field is always blank.
 */
package com.evvelia.diamond.yope;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1587016827_7b5f78900a player;
    final AudioItem item;
    
    TrackInfoCallback(Audioplayer_1587016827_7b5f78900a player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(Audioplayer_1587016827_7b5f78900a.DIALOG_GET_TRACK_INFO);
        
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        
        // A null result still opens the dialog, with empty artist, album and year.
        if(trackInfo != null)
        {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        }
        else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        
        player.prepareTrackInfoViews();
        
        player.trackInfoShowing = true;
        
        // Runs after the fields are filled and the views are prepared, just before the dialog is
        // shown.
        player.resetTrackInfoState();
        
        player.showDialog(Audioplayer_1587016827_7b5f78900a.DIALOG_TRACK_INFO);
    }
}
