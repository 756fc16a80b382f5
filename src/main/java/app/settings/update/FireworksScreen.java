/*
 * Finds the fireworks views in MainActivity and wires two FireworksClickHandler instances to them.
 * It keeps the state that those handlers, the kind-0 DeferredAction and
 * ReleaseOnCompletionListener share: the current sound player, the tap count, the last tap time
 * and the reveal time. All views are looked up by id, so the activity's layout must already be set
 * when this is constructed.
 */
package app.settings.update;

import android.media.MediaPlayer;
import android.view.View;

import ru.zenrimex.auth.FireworksView;
import ru.zenrimex.auth.MainActivity;

public final class FireworksScreen {
    public final MainActivity activity;
    public final FireworksView fireworksView;
    public final View emojiHint;
    public final View container;
    public final DeferredAction hideAction;
    public MediaPlayer player;
    public int tapCount;
    public long lastTapTime;
    /**
     * Uptime of the last reveal, which the hint's click handler uses to ignore early dismiss taps.
     */
    public long hideTime;

    public FireworksScreen(MainActivity activity) {
        this.activity = activity;
        this.fireworksView = (FireworksView) activity.findViewById(2131296357);
        this.emojiHint = activity.findViewById(2131296398);
        this.container = activity.findViewById(2131296399);
        this.hideAction = new DeferredAction(0, this);
        activity.findViewById(2131296377).setOnClickListener(new FireworksClickHandler(this, 0));
        this.emojiHint.setOnClickListener(new FireworksClickHandler(this, 1));
    }
}
