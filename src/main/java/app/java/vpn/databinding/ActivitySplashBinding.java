/*
 * Inflates the splash layout and keeps its root and its three views with ids pbar, tvRetry and
 * tvVersion, so a screen reaches them as fields instead of looking each one up.
 */
package app.java.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.java.vpn.R;

/**
 * View binding for layout/activity_splash, written as the build's view binding would generate it.
 */
public final class ActivitySplashBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ProgressBar pbar;

    @NonNull
    public final TextView tvRetry;

    @NonNull
    public final TextView tvVersion;

    private ActivitySplashBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar pbar,
            @NonNull TextView tvRetry, @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.pbar = pbar;
        this.tvRetry = tvRetry;
        this.tvVersion = tvVersion;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout's root gets no layout params from its XML; the screen
        // attaches it by passing getRoot() to setContentView.
        View root = inflater.inflate(R.layout.activity_splash, null, false);
        // The cast expects the layout's root element to be a LinearLayout.
        return new ActivitySplashBinding((LinearLayout) root, root.findViewById(R.id.pbar),
                root.findViewById(R.id.tvRetry), root.findViewById(R.id.tvVersion));
    }
}
