/*
 * Runs when no track metadata is available: it clears the player's track info and refreshes its
 * controls. It then fills title and description from the audio item, leaving every other field
 * blank, updates the views, marks track info as showing and swaps dialog 3 for dialog 2.
 */
package com.evvelia.diamond.yope;

// Fallback if no track info available.
final class TrackInfoFallback implements Runnable {
    final Audioplayer_1587017588_c65c9e9f2d player;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1587017588_c65c9e9f2d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1587017588_c65c9e9f2d.clearTrackInfo(player);
        Audioplayer_1587017588_c65c9e9f2d.updatePlaybackControls(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1587017588_c65c9e9f2d.updateTrackInfoViews(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
