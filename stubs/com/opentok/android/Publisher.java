// Stand-in for the OpenTok SDK's Publisher (see Session).
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private boolean frontCamera = true;

    public Publisher(Context context, String name) {
        super(context, name);
    }

    /**
     * Only toggles a flag here; no camera switches.
     */
    public void swapCamera() {
        frontCamera = !frontCamera;
    }

    public void startPreview() {
        getView().setVisibility(android.view.View.VISIBLE);
    }
}
