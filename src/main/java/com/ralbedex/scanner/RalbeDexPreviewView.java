package com.ralbedex.scanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

/**
 * Stacks a centred grey message over a camera PreviewView in one frame, with both children filling
 * it. Only the two-argument constructor creates the child views, so getPreviewView and
 * setExpiredVisibility need an instance built that way.
 */
public class RalbeDexPreviewView extends FrameLayout {
    private PreviewView previewView;
    private TextView textView;

    // The given defStyleAttr is ignored; a fixed style attribute is passed instead.
    public RalbeDexPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, android.R.attr.alertDialogStyle);
    }

    public RalbeDexPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both children get the same attrs, so the XML attributes apply to each of them as well as
        // to the frame.
        previewView = new PreviewView(context, attrs);

        textView = new TextView(context, attrs);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setPadding(20, 0, 20, 0);

        textView.setTextColor(Color.parseColor("#C0C0C0"));
        textView.setText("The ExampleVision SDK licence validation failed. Your licence key has expired!");

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // The order of addView sets the drawing order, so the text view is drawn on top of the
        // preview.
        addView(previewView, layoutParams);
        addView(textView, layoutParams);

        // The message starts hidden until setExpiredVisibility is called with true.
        textView.setVisibility(GONE);
        previewView.setVisibility(VISIBLE);
    }

    public RalbeDexPreviewView(Context context) {
        super(context);
    }

    public void setExpiredVisibility(Boolean flag, String message) {
        // The flag is a boxed Boolean, so a null value throws NullPointerException when it is
        // unboxed.
        if (flag) {
            textView.setText(message);
            textView.setVisibility(VISIBLE);
        } else {
            // Hiding the message keeps its last text, and the preview stays visible in both
            // branches.
            textView.setVisibility(GONE);
        }
    }

    public PreviewView getPreviewView() {
        return previewView;
    }
}
