// Stand-in for CircularReveal's animator factory: a circular reveal grown from the centre to the radius.
package io.codetail.a;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

public class b {
    public static Animator a(View view, int centerX, int centerY, float radius) {
        return ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0f, radius);
    }
}
