/*
 * Shows three cards that each start a new canvas of a different size. onViewCreated binds the
 * cards and then sets the fragment itself as their click listener. onClick maps the tapped card's
 * id to 30, 60 or 120 and passes that number to ArtActivity.startNewCanvas.
 */
package com.garnelio.colorin;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.pixelstar.ui.ArtActivity;

public class ArtSizeFragment extends BaseFragment implements View.OnClickListener {
    private ConstraintLayout card30;
    private ConstraintLayout card60;
    private ConstraintLayout card120;

    public static ArtSizeFragment newInstance() {
        return new ArtSizeFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group) {
        return inflater.inflate(R.layout.au, group, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Listeners are attached only after bindViews has filled the card fields, because the card
        // fields are null before that.
        setListeners();
    }

    private void bindViews(View view) {
        card30 = view.findViewById(R.id.eg);
        card60 = view.findViewById(R.id.eh);
        card120 = view.findViewById(R.id.ef);
    }

    private void setListeners() {
        card30.setOnClickListener(this);
        card60.setOnClickListener(this);
        card120.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any view id other than the three card ids falls through the switch, and nothing happens.
        switch (view.getId()) {
            case R.id.eg: {
                ArtActivity.startNewCanvas(getActivity(), 30);
                break;
            }
            case R.id.eh: {
                ArtActivity.startNewCanvas(getActivity(), 60);
                break;
            }
            case R.id.ef: {
                ArtActivity.startNewCanvas(getActivity(), 120);
                break;
            }
        }
    }
}
