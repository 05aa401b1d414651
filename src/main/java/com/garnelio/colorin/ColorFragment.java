package com.garnelio.colorin;

import android.os.Bundle;

public final class ColorFragment extends BaseColorFragment {

    public ColorFragment() {
    }

    /**
     * Restores saved state at construction. The no-argument constructor leaves state untouched.
     */
    public ColorFragment(Bundle bundle) {
        super.restoreState(bundle);
    }


    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public final void restoreState(Bundle bundle) {
        super.restoreState(bundle);
    }
}
