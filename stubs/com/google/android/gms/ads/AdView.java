// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner that never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /**
     * The SDK's AdView reads its ad size and unit id from these layout attributes; here they only
     * reach FrameLayout.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The request is taken and no ad ever comes, so the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
