/*
 * An ImageView whose setImageURL hands itself and the URL to the xUtils image loader, which
 * fetches the image and sets it on this view.
 */
package com.sjm.sjmdsp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.xutils.x;

/**
 * An ImageView that loads its image from a URL.
 */
public class NetImageView extends ImageView {

    public NetImageView(Context context) {
        super(context);
    }

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(String url) {
        // Loading is asynchronous. The drawable changes only after the fetch completes, which is
        // why SplashAdViewTest polls for it.
        x.image().bind(this, url);
    }
}
