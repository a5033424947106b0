package com.selnenia.vivabahrain.base;

import android.os.Bundle;

/**
 * One page of a tutorial pager. The page's index is kept in its arguments, so a page that the
 * system re-creates through the no-argument constructor shows the same step.
 */
public abstract class FragmentTutorialPage extends FragmentBase {
    private static final String ARG_INDEX = "TUTORIAL_INDEX";

    protected int index;

    public FragmentTutorialPage() {
    }

    public FragmentTutorialPage(int index) {
        this.index = index;
        setArguments(new Bundle());
    }

    @Override
    public void setArguments(Bundle args) {
        if (args != null && args.containsKey(ARG_INDEX)) {
            index = args.getInt(ARG_INDEX);
            super.setArguments(args);
            return;
        }
        Bundle copy = args == null ? new Bundle() : new Bundle(args);
        copy.putInt(ARG_INDEX, index);
        super.setArguments(copy);
    }
}
