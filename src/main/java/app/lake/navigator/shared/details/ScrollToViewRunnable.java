package app.lake.navigator.shared.details;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * Scrolls a scroll view so that one of the views inside it stands at its top.
 */
public class ScrollToViewRunnable implements Runnable
{
    public final NestedScrollView scrollView;
    public final View view;

    public ScrollToViewRunnable(Context context, NestedScrollView scrollView, View view)
    {
        this.scrollView = scrollView;
        this.view = view;
    }

    @Override
    public void run()
    {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        // the view's place within the scroll view's content
        scrollView.offsetDescendantRectToMyCoords(view, rect);
        scrollView.scrollTo(0, rect.top);
    }
}
