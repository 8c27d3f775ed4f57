// Stand-in for the Google Mobile Ads SDK's AdView, which no registry here serves. There is no ad
// server: the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // No ad server answers, so nothing is shown.
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
