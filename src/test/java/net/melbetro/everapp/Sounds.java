package net.melbetro.everapp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Gives Robolectric's MediaPlayer the sounds' media info, names an asset's data source by its
 * offset in the package, and keeps the players in the order the app creates them (the alert
 * player, then the offline player). Made before the app starts.
 */
public class Sounds {
    public final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /** How many times a sound was set to play. */
    public final AtomicInteger loads = new AtomicInteger();

    public Sounds() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loads.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    public ShadowMediaPlayer alertPlayer() {
        return players.get(0);
    }

    public ShadowMediaPlayer offlinePlayer() {
        return players.get(1);
    }

    public static DataSource asset(String name) throws Exception {
        return DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication().getAssets().openFd(name).getStartOffset());
    }

    public static boolean played(ShadowMediaPlayer player) {
        return player.getState() == ShadowMediaPlayer.State.STARTED
                || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
    }
}
