// Stand-in for PhotoDraweeView's OnViewTapListener: told about single taps on the view.
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);
}
