/*
 * Debounces edits in the status compose box and then enforces its limits. Each change cancels the
 * pending DelayedLengthCheck on the fragment's handler, records the new length and reposts the
 * check 250 ms later, so it runs only once typing pauses. The check trims text past 700 characters
 * or past 14 laid-out lines and shows an alert through the fragment. Otherwise it picks a text
 * size from the length and the line count.
 */
package com.pelvino.triton.mystatus;

import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;

import com.pelvino.triton.apputils.LanguageManager;

class ComposeTextWatcher implements TextWatcher {

    /**
     * One runnable is reused for every edit so that removeCallbacks can cancel the earlier post. A
     * fresh object each time would let stale checks run.
     */
    private DelayedLengthCheck checker;
    final MyStatusComposeFragment fragment;

    ComposeTextWatcher(MyStatusComposeFragment fragment) {
        super();

        this.fragment = fragment;
        checker = new DelayedLengthCheck();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        fragment.handler.removeCallbacks(checker);
        // Any later edit cancels and reposts the check, so the recorded length matches the text
        // when the check finally runs. The deletions in validateLength fire this again, so the
        // shortened text gets its own check.
        checker.setLength(charSequence.length());
        fragment.handler.postDelayed(checker, 250);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    class DelayedLengthCheck implements Runnable {

        private int length;

        private void setLength(int length) {
            this.length = length;
        }

        @Override
        public void run() {
            validateLength(length);
        }
    }

    private void validateLength(int len) {

        // len is the length at the last edit. Only text beyond 700 characters is deleted and
        // reported.
        if (len > 700) {

            fragment.composeText.getText().delete(700, len);
            String message = LanguageManager.formatString("", "Your status update cannot exceed %s characters", "" + 700);
            fragment.showAlert(true, message);
        } else if (fragment.composeText != null) {

            String message;
            Layout layout = fragment.composeText.getLayout();

            if (layout != null) {

                int lineCount = layout.getLineCount();
                int maxLines = 14;

                if (lineCount > maxLines) {

                    // getLineStart(14) is the offset where the 15th line begins. If that offset is
                    // 420, deleting from 419 to the end keeps characters 0 to 418.
                    int off = fragment.composeText.getLayout().getLineStart(maxLines);
                    fragment.composeText.getText().delete(off - 1, len);

                    message = LanguageManager.formatString("", "Your status update cannot exceed %s lines", "" + maxLines);
                    fragment.showAlert(true, message);
                } else {

                    int mBaseTextSize = 35;

                    if (len > 50 && len <= 150) {
                        mBaseTextSize = 32;
                    } else if (len > 150 && len <= 200) {
                        mBaseTextSize = 29;
                    } else if (len > 200 && len <= 400) {
                        mBaseTextSize = 26;
                    } else if (len > 400 && len <= 600) {
                        mBaseTextSize = 23;
                    } else if (len > 600) {
                        mBaseTextSize = 20;
                    }

                    // Once the text wraps to two or more lines, the line-count tiers override the
                    // length tier. A 300-character single line gets 26, but the same text on 2
                    // lines gets 32. The starting value of 35 survives only for one line of at
                    // most 50 characters.
                    if (lineCount > 1 && lineCount <= 3) {
                        mBaseTextSize = 32;
                    } else if (lineCount > 3 && lineCount <= 6) {
                        mBaseTextSize = 29;
                    } else if (lineCount > 6 && lineCount <= 9) {
                        mBaseTextSize = 26;
                    } else if (lineCount > 9 && lineCount <= 12) {
                        mBaseTextSize = 23;
                    } else if (lineCount > 12) {
                        mBaseTextSize = 20;
                    }

                    // setTextSize(float) takes scaled pixels, so these sizes are in sp.
                    fragment.composeText.setTextSize(mBaseTextSize);
                }
            }
        }
    }
}
