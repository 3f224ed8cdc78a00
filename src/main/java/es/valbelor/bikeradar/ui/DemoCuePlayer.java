/*
 * Plays demo cues through a beeper built once, on first demand, by the injected factory. Every cue
 * method goes through beeper(), which caches the factory result even when it is null and then
 * skips the call on null. setVolumePct and release read the field directly, so neither of them
 * builds a beeper.
 */
package es.valbelor.bikeradar.ui;

import es.valbelor.bikeradar.AlertBeeper;
import es.valbelor.bikeradar.CuePlayer;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * [CuePlayer] for the demo ride. It owns a dedicated [AlertBeeper] and plays it unconditionally, independent of the
 * alert prefs.
 *
 * Lazy: the beeper is constructed on the first cue, not at creation.
 */
public final class DemoCuePlayer implements CuePlayer {
    public final Function0<AlertBeeper> create;
    /**
     * Null until the first cue, and stays null if the factory returned null.
     */
    public AlertBeeper beeper;
    /**
     * Set before the factory runs so construction is attempted at most once; release also sets it
     * to stop any later construction.
     */
    public boolean built;

    public DemoCuePlayer(@NotNull Function0<AlertBeeper> create) {
        this.create = create;
    }

    public final AlertBeeper beeper() {
        if (!built) {
            built = true;
            beeper = create.invoke();
        }
        return beeper;
    }

    public void play(int cuePosition) {
        AlertBeeper beeper = beeper();
        if (beeper != null) beeper.play(cuePosition);
    }

    public void playClear() {
        AlertBeeper beeper = beeper();
        if (beeper != null) beeper.playClear();
    }

    public void playUrgent() {
        AlertBeeper beeper = beeper();
        if (beeper != null) beeper.playUrgent();
    }

    public void playRadarDropped() {
        AlertBeeper beeper = beeper();
        if (beeper != null) beeper.playRadarDropped();
    }

    public void playRadarReconnected() {
        AlertBeeper beeper = beeper();
        if (beeper != null) beeper.playRadarReconnected();
    }

    /**
     * A volume set before the first cue is dropped, since no beeper exists yet to receive it.
     */
    public final void setVolumePct(int pct) {
        AlertBeeper beeper = this.beeper;
        if (beeper != null) beeper.setVolumePct(pct);
    }

    /** A beeper never built has nothing to release. */
    public final void release() {
        built = true; // a cue fired past this point must not lazily construct one nobody will release
        AlertBeeper beeper = this.beeper;
        if (beeper != null) beeper.release();
    }
}
