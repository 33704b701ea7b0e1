package com.evvelia.diamond.yope;

// ShoutcastInfoTask.Callback implementation.
final class ShoutcastInfoListener implements ShoutcastInfoTask.Callback {
    final Audioplayer_1587017588_c65c9e9f2d player;
    final AudioItem item;

    ShoutcastInfoListener(Audioplayer_1587017588_c65c9e9f2d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
        Audioplayer_1587017588_c65c9e9f2d.showTrackInfo(player, item, stats);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two error codes keep the returned HTML on the player. Any other code is
        // dropped without further action.
        if (errorCode == ShoutcastInfoTask.ERROR_NOT_STATISTICS || errorCode == ShoutcastInfoTask.ERROR_REQUEST) {
            player.lastBadHtml = html;
        }
    }
}
