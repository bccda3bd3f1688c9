/*
 * Shows a card layout whose root view is clickable as a whole. Each click is forwarded to the
 * CardClickListener set by the host, and is ignored while none is set.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.free.proxy.vpnmaster.pro.R;

public class FbCardFragment extends Fragment {
    private CardClickListener cardListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_fb_card, null);
        contentView.setOnClickListener(clickListener);
        return contentView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cardListener != null) {
                cardListener.onCardClick();
            }
        }
    };

    /**
     * Can be called before or after the view exists, because the click handler reads the field at
     * click time. Passing null turns clicks off.
     */
    public void setClickListener(CardClickListener listener) {
        cardListener = listener;
    }

    public interface CardClickListener {
        void onCardClick();
    }
}
