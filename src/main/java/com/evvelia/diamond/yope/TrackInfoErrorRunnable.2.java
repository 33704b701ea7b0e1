package com.evvelia.diamond.yope;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587017588_c65c9e9f2d player;

    TrackInfoErrorRunnable(Audioplayer_1587017588_c65c9e9f2d player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
