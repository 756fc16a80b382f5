/*
 * Callback whose index picks what it returns. 0 returns the committee label, 1 the user label and
 * 2 the initial progress bar, each looked up on MainActivity. Any other index clears the
 * activity's codeBlob, re-renders, and returns Unit.
 */
package app.approve;

import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import functions.ActionCallback;
import ru.zenrimex.auth.MainActivity;
import ru.zenrimex.auth.R;

public final class MainViewProvider implements ActionCallback {
    public final MainActivity activity;
    public final int index;

    public MainViewProvider(MainActivity mainActivity, int index) {
        this.index = index;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        switch (this.index) {
            case 0:
                return (TextView) mainActivity.findViewById(R.id.committee_label);
            case 1:
                return (TextView) mainActivity.findViewById(R.id.user_label);
            case 2:
                return (ProgressBar) mainActivity.findViewById(R.id.initial_progress);
            default:
                // codeBlob is cleared before render so the redraw already reflects the cleared
                // state.
                mainActivity.codeBlob = null;
                mainActivity.render();
                return Unit.INSTANCE;
        }
    }
}
