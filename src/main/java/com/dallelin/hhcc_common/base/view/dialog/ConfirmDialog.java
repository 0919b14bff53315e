/*
 * A dialog that shows a reading's name, value, unit and message, and reports button taps to a
 * DialogInterface.OnClickListener. The constructor sets the dialog_confirm layout and looks up all
 * of its views once, so the setters can be called in any order after construction. Only the three
 * state setters return the dialog for chaining; the message, QA title and button setters return
 * nothing. Each button tap calls the listener first and then dismisses the dialog.
 */
package com.dallelin.hhcc_common.base.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallelin.flowercare.R;

/** A reading's detail: name, value, unit and message, with one button or two (which 0 = left, 1 = right). */
public class ConfirmDialog extends Dialog {

    private final TextView nameView;
    private final TextView valueView;
    private final TextView unitView;
    private final TextView messageView;
    private final TextView qaTitleView;
    private final Button leftButton;
    private final Button rightButton;

    public ConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        nameView = (TextView) findViewById(R.id.confirm_tv_name);
        valueView = (TextView) findViewById(R.id.confirm_tv_value);
        unitView = (TextView) findViewById(R.id.confirm_tv_unit);
        messageView = (TextView) findViewById(R.id.confirm_tv_message);
        qaTitleView = (TextView) findViewById(R.id.confirm_tv_qa_title);
        leftButton = (Button) findViewById(R.id.confirm_btn_left);
        rightButton = (Button) findViewById(R.id.confirm_btn_right);
    }

    public ConfirmDialog setStateName(String name) {
        nameView.setText(name);
        return this;
    }

    public ConfirmDialog setStateValue(String value) {
        valueView.setText(value);
        return this;
    }

    public ConfirmDialog setStateUnit(String unit) {
        unitView.setText(unit);
        return this;
    }

    public void setStateMessage(String message) {
        messageView.setText(message);
    }

    public void setQaTitleVisibility(int visibility) {
        qaTitleView.setVisibility(visibility);
    }

    /**
     * In the one-button form the right-hand button is shown, and it reports which 0, the same
     * value the left button reports in the two-button form.
     */
    public void setButton(String text, DialogInterface.OnClickListener listener) {
        leftButton.setVisibility(View.GONE);
        bind(rightButton, text, listener, 0);
    }

    public void setLeftRightButton(String left, String right, DialogInterface.OnClickListener listener) {
        leftButton.setVisibility(View.VISIBLE);
        bind(leftButton, left, listener, 0);
        bind(rightButton, right, listener, 1);
    }

    /**
     * Replaces any earlier click listener on the button, so calling setButton or
     * setLeftRightButton again rebinds both the text and the listener.
     */
    private void bind(Button button, String text, final DialogInterface.OnClickListener listener, final int which) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing, before dismiss; it must be
                // non-null, because it is called without a check.
                listener.onClick(ConfirmDialog.this, which);
                dismiss();
            }
        });
    }
}
