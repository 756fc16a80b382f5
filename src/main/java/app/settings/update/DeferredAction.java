package app.settings.update;

import A.l_2;

import K.u_2;
import K.x_2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import androidx.lifecycle.G_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.w_2;

import app.ui.compat.CompatHelper;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import l.V_2;

import ru.zenrimex.auth.MainActivity;

/**
 * One Runnable for several deferred actions chosen by kind. The type target is cast to depends on
 * kind, so a wrong pairing fails with ClassCastException only when run.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Hides the hint, cancels any pending hide (this same Runnable) and releases the
            // player. The field is set to null so no later code touches a released MediaPlayer.
            case 0:
                FireworksScreen fireworksScreen = (FireworksScreen) this.target;
                fireworksScreen.emojiHint.setVisibility(8);
                fireworksScreen.container.removeCallbacks(fireworksScreen.hideAction);
                MediaPlayer mediaPlayer = fireworksScreen.player;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                fireworksScreen.player = null;
                return;
            case 1:
                final u_2 fontProviderLoader = (u_2) this.target;
                // When h is null, nothing is loaded and b() is not called.
                synchronized (fontProviderLoader.d) {
                    if (fontProviderLoader.h == null) {
                        return;
                    }
                }
                Throwable failure;
                try {
                    l_2 fetchFonts = fontProviderLoader.c();
                    int resultCode = fetchFonts.e;
                    if (resultCode == 2) {
                        synchronized (fontProviderLoader.d) {
                        }
                    }
                    // Any non-zero result code becomes an exception, so it takes the failure path
                    // below.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    x_2 metadataRepo;
                    try {
                        // Both trace sections end in finally blocks, so begin and end stay
                        // balanced even when building the typeface throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        K.c_2 signatureResolver = fontProviderLoader.c;
                        Context context = fontProviderLoader.a;
                        signatureResolver.getClass();
                        l_2[] fontInfoArr = {fetchFonts};
                        Typeface buildTypeface = v.f_2.a.l(context, fontInfoArr, 0);
                        MappedByteBuffer mapFile = b0.g_2.D(fontProviderLoader.a, fetchFonts.a);
                        if (mapFile == null || buildTypeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new x_2(buildTypeface, CompatHelper.readFontMetadata(mapFile));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // h is read again under the lock instead of reusing the earlier check.
                    synchronized (fontProviderLoader.d) {
                        CompatHelper loadCallback = fontProviderLoader.h;
                        if (loadCallback != null) {
                            loadCallback.onMetadataLoadSuccess(metadataRepo);
                        }
                    }
                    fontProviderLoader.b();
                    return;
                } catch (Throwable error) {
                    failure = error;
                }
                synchronized (fontProviderLoader.d) {
                    CompatHelper failedCallback = fontProviderLoader.h;
                    if (failedCallback != null) {
                        failedCallback.onLoadFailed(failure);
                    }
                }
                fontProviderLoader.b();
                return;
            case 2:
                ((g.i_2) this.target).invalidateOptionsMenu();
                return;
            case 3:
                a.g_2 pendingTask = (a.g_2) this.target;
                Runnable runnable = pendingTask.b;
                if (runnable != null) {
                    runnable.run();
                    // Cleared after running, so a repeat call does nothing unless run() threw.
                    pendingTask.b = null;
                    return;
                }
                return;
            case 4:
                a.i_2.a((a.i_2) this.target);
                return;
            case 5:
                G_2 lifecycleOwner = (G_2) this.target;
                k0.f_2.e(lifecycleOwner, "this$0");
                int resumedCount = lifecycleOwner.b;
                w_2 registry = lifecycleOwner.f;
                // ON_PAUSE is sent only when resumedCount is 0. ON_STOP follows only when a is 0
                // and c is set, which keeps pause before stop.
                if (resumedCount == 0) {
                    lifecycleOwner.c = true;
                    registry.d(m_2.ON_PAUSE);
                }
                if (lifecycleOwner.a == 0 && lifecycleOwner.c) {
                    registry.d(m_2.ON_STOP);
                    lifecycleOwner.d = true;
                    return;
                }
                return;
            case 6:
                final Activity activity = (Activity) this.target;
                if (activity.isFinishing()) {
                    return;
                }
                // API 28 and above use a plain recreate. On 26 and 27 the reflective method f is
                // required as well.
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 28) {
                    activity.recreate();
                    return;
                }
                boolean needsRelaunch = sdkInt == 26 || sdkInt == 27;
                Method method = s.c_2.f;
                // The reflective path runs only when the needed members were found. Otherwise
                // control falls through to the plain recreate below.
                if ((!needsRelaunch || method != null) && (s.c_2.e != null || s.c_2.d != null)) {
                    try {
                        Object token = s.c_2.c.get(activity);
                        if (token != null) {
                            Object activityThread = s.c_2.b.get(activity);
                            if (activityThread != null) {
                                Application application = activity.getApplication();
                                final s.b_2 activityCallbacks = new s.b_2(activity);
                                application.registerActivityLifecycleCallbacks(activityCallbacks);
                                Handler handler = s.c_2.g;
                                handler.post(new A.a_2(activityCallbacks, 4, token));
                                try {
                                    if (needsRelaunch) {
                                        method.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        activity.recreate();
                                    }
                                } finally {
                                    // Posted in finally, so it is queued whether or not the
                                    // relaunch throws.
                                    handler.post(new A.a_2(application, 5, activityCallbacks));
                                }
                                return;
                            }
                        }
                    } catch (Throwable error) {
                        // the reflective relaunch failed; fall back to a plain recreate
                    }
                }
                // Reached when a reflective member is missing, a lookup returns null, or the
                // reflective path throws.
                activity.recreate();
                return;
            case 7:
                ((V_2) this.target).getClass();
                return;
            default:
                int requestId = MainActivity.REQUEST_ID;
                ((MainActivity) this.target).getInputView().setText("");
                return;
        }
    }
}
