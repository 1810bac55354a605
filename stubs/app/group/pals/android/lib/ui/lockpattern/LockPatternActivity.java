/*
 * Small working replacement for the pattern lock library's activity (the library is not served
 * by any registry). The user enters a pattern by tapping the cells 1 to 9 in order, then Confirm.
 * ACTION_CREATE_PATTERN returns RESULT_OK with the entered pattern as EXTRA_PATTERN (char[]).
 * ACTION_COMPARE_PATTERN checks the entered pattern against the intent's EXTRA_PATTERN: a match
 * returns RESULT_OK, a miss counts a retry and lets the user try again; leaving returns
 * RESULT_CANCELED. Every result carries EXTRA_RETRY_COUNT.
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
    public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";
    public static final String EXTRA_RETRY_COUNT = LockPatternActivity.class.getName() + ".retry_count";

    private final StringBuilder entered = new StringBuilder();
    private int retryCount = 0;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        info = new TextView(this);
        info.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction()) ? "Draw an unlock pattern" : "Draw pattern to unlock");
        layout.addView(info);

        GridLayout cells = new GridLayout(this);
        cells.setColumnCount(3);
        for (char c = '1'; c <= '9'; c++) {
            final char cell = c;
            Button button = new Button(this);
            button.setText(String.valueOf(cell));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    entered.append(cell);
                    info.setText(entered);
                }
            });
            cells.addView(button);
        }
        layout.addView(cells);

        Button confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
        layout.addView(confirm);
        setContentView(layout);

        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RETRY_COUNT, retryCount));
    }

    private void confirm() {
        char[] pattern = entered.toString().toCharArray();
        entered.setLength(0);
        Intent result = new Intent();
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            result.putExtra(EXTRA_PATTERN, pattern);
        } else if (!Arrays.equals(pattern, getIntent().getCharArrayExtra(EXTRA_PATTERN))) {
            retryCount++;
            info.setText("Try again");
            setResult(RESULT_CANCELED, result.putExtra(EXTRA_RETRY_COUNT, retryCount));
            return;
        }
        setResult(RESULT_OK, result.putExtra(EXTRA_RETRY_COUNT, retryCount));
        finish();
    }
}
