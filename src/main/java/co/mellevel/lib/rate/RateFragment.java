package co.mellevel.lib.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

/**
 * The rating prompt: four or five stars open the app's store page and count as rated, fewer
 * stars ask for feedback, and the close button dismisses it.
 */
public class RateFragment extends Fragment {
    private RateListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate, container, false);
        ((RatingBar) view.findViewById(R.id.rate_bar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // 4, 4.5 and 5 stars count as high; 3.5 and below go to feedback.
                if (rating >= 4) {
                    // Marked rated before leaving for the store, so the scene's prompt is not
                    // offered again.
                    RateManager.setRated(getContext(), getArguments().getString("scene"));
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                } else if (listener != null) {
                    listener.onFeedback();
                }
            }
        });
        view.findViewById(R.id.rate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        return view;
    }

    /**
     * The prompt stays hidden until its screen has placed it.
     */
    public void show() {
        // getView is null before onCreateView, so call this only once the fragment is placed.
        getView().setVisibility(View.VISIBLE);
    }

    public void setListener(RateListener listener) {
        this.listener = listener;
    }
}
