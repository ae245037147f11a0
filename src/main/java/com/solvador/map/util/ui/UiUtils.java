package com.solvador.map.util.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solvador.map.App;
import com.solvador.map.R;
import com.ralvalor.lib.maps.downloader.CountryItem;

/**
 * View helpers: visibility, slide in/out animations, sizes and snapshots.
 */
public class UiUtils {

    private static final long SLIDE_DURATION = 220;

    /**
     * Called once a slide animation has ended (the view is hidden by then for the hide slides).
     */
    public interface AfterAnimationListener {
        void onAnimationEnd();
    }

    /**
     * Animator.AnimatorListener with empty methods, to override only what is needed.
     */
    public static class SimpleAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {}

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    }

    public static String formatName(CountryItem item) {
        return item.name;
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void show(View[] views) {
        for (View view : views) {
            show(view);
        }
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void hide(View[] views) {
        for (View view : views) {
            hide(view);
        }
    }

    public static void showIf(boolean condition, View view) {
        if (condition) {
            show(view);
        } else {
            hide(view);
        }
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void showViewFromBottom(View view, AfterAnimationListener listener) {
        slide(view, height(view), 0, false, listener);
    }

    public static void showViewFromTop(View view, AfterAnimationListener listener) {
        slide(view, -height(view), 0, false, listener);
    }

    public static void hideViewToBottom(View view, AfterAnimationListener listener) {
        slide(view, view.getTranslationY(), height(view), true, listener);
    }

    public static void hideViewToTop(View view, AfterAnimationListener listener) {
        slide(view, view.getTranslationY(), -height(view), true, listener);
    }

    /**
     * Slides the view vertically from fromY to toY. A show makes the view visible first; a hide
     * makes it GONE at the end and puts it back in place. A slide still running on the view is
     * cancelled, and a cancelled slide neither hides the view nor calls its listener.
     */
    private static void slide(final View view, float fromY, float toY, final boolean hide,
                              final AfterAnimationListener listener) {
        Animator running = (Animator) view.getTag(R.id.util_slide_animator);
        if (running != null) {
            running.cancel();
        }
        if (!hide) {
            view.setVisibility(View.VISIBLE);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);
        animator.setDuration(SLIDE_DURATION);
        animator.addListener(new SimpleAnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (view.getTag(R.id.util_slide_animator) == animation) {
                    view.setTag(R.id.util_slide_animator, null);
                }
                if (cancelled) {
                    return;
                }
                if (hide) {
                    view.setVisibility(View.GONE);
                    view.setTranslationY(0);
                }
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        view.setTag(R.id.util_slide_animator, animator);
        animator.start();
    }

    /**
     * Height of the view; a view not laid out yet (e.g. GONE until now) is measured for it.
     */
    private static int height(View view) {
        int height = view.getHeight();
        if (height == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height = view.getMeasuredHeight();
        }
        return height;
    }

    /**
     * dp to pixels.
     */
    public static int toPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A dimension resource in pixels.
     */
    public static int dimen(int dimenRes) {
        return App.get().getResources().getDimensionPixelSize(dimenRes);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Draws the view into a new bitmap. A view that was never laid out (e.g. just inflated) is
     * first measured at display width and laid out, so its measured size is set afterwards.
     */
    public static Bitmap getViewBitmap(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = getDisplayWidth(view.getContext());
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
