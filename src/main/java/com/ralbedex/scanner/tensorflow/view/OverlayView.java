package com.ralbedex.scanner.tensorflow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A view laid over the preview that draws nothing itself: each draw runs every added callback on
 * its canvas, in the order they were added.
 */
public class OverlayView extends View {
    private final List<DrawCallback> callbacks = new CopyOnWriteArrayList<>();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(DrawCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        for (DrawCallback callback : callbacks) {
            callback.drawCallback(canvas);
        }
    }

    /** Draws onto the overlay's canvas. */
    public interface DrawCallback {
        void drawCallback(Canvas canvas);
    }
}
