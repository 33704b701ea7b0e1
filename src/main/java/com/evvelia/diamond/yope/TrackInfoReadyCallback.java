/*
 * Receives track metadata and shows it on the player: it removes dialog 3 and clears old track
 * info. It takes title and description from the audio item and artist, album and year from the
 * metadata, then refreshes views and controls and shows dialog 2.
 */
package com.evvelia.diamond.yope;

// TrackInfoListener implementation.
final class TrackInfoReadyCallback implements TrackInfoListener {
    final Audioplayer_1587017588_c65c9e9f2d player;
    final AudioItem item;

    TrackInfoReadyCallback(Audioplayer_1587017588_c65c9e9f2d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1587017588_c65c9e9f2d.clearTrackInfo(player);
        player.trackInfoTitle = item.title;
        // A null result leaves those three fields blank, as in the fallback.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1587017588_c65c9e9f2d.updateTrackInfoViews(player);
        player.showingTrackInfo = true;
        Audioplayer_1587017588_c65c9e9f2d.updatePlaybackControls(player);
        player.showDialog(2);
    }
}
