/*
 * Shows a floating white TextView of log lines over an activity's main layout, but only while
 * BuildConfig.DEBUG is true. start creates one shared instance, and its constructor stores the
 * view in a static field, so the static setText can append to it from anywhere; stop hides and
 * releases it. Tapping the view re-adds it at a new random height.
 */
package kr.co.pelrelix;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MemoryStatusViewer {

    /**
     * Single instance, kept so that start does not add a second view while one exists.
     */
    private static MemoryStatusViewer memoryChecker;
    private RelativeLayout mainLayout;
    public static TextView textViewMemory;

    private RelativeLayout.LayoutParams layoutParams;
    @SuppressWarnings("unused")
    private CountDownTimer memoryCheckTimer;

    public static void start(Activity activity) {
        if (BuildConfig.DEBUG) {
            if (memoryChecker == null) {
                memoryChecker = new MemoryStatusViewer(activity);
            }
        }
    }

    public static void stop() {

        if (textViewMemory != null) textViewMemory.setVisibility(View.INVISIBLE);
        // The view stays attached, only hidden, and is let go so a later setText does nothing.
        // A later start() adds a second TextView to the layout.
        textViewMemory = null;
        memoryChecker = null;
    }

    public MemoryStatusViewer(Activity activity) {

        textViewMemory = new TextView(activity);
        textViewMemory.setBackgroundColor(Color.rgb(255, 255, 255));
        textViewMemory.setText("");

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Math.random() is in [0, 1), so the top margin is 0 to 399 pixels; 0.5 gives 200.
        layoutParams.setMargins(0, (int) (Math.random() * 400), 0, 0);

        // The activity's layout must hold a RelativeLayout with id main; a different type throws
        // ClassCastException, and a missing one fails at addView.
        mainLayout = activity.findViewById(R.id.main);
        mainLayout.addView(textViewMemory, layoutParams);
        mainLayout.requestLayout();

        // Tapping the log view moves it to a new random vertical position
        textViewMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, (int) (Math.random() * 400), 0, 0);
                // Removing and re-adding the view attaches it again with the new params.
                mainLayout.removeView(textViewMemory);
                mainLayout.addView(textViewMemory, layoutParams);
                mainLayout.requestLayout();

                setText("\nReceiveLog Clicked\n");
            }
        });
    }

    public static void setText(String strText) {

        if (textViewMemory != null) {
            // Once the text passes 200 characters it is replaced by the header before appending,
            // so a view at 201 characters ends up as the header plus one new line.
            if (textViewMemory.length() > 200) {
                textViewMemory.setText("\n<Receive Log>");
            }
            textViewMemory.append("\n" + strText);
        }
    }
}
