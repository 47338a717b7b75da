/*
 * Builds the dialog's views in onCreate from the strings the constructor stores, so nothing is
 * bound until the dialog is first shown. OK reads the field at click time and passes the dialog
 * itself. The listener can then dismiss it, or keep it open to reject the input.
 */
package app.dratelor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A dialog with one text field. OK hands the text, as typed and possibly empty, to the listener;
 * the dialog stays open until the listener dismisses it. Cancel closes it.
 */
public class InputDialog extends Dialog {

    public interface InputListener {
        void onInput(InputDialog dialog, String input);
    }

    private final String title;
    private final String hint;
    private final String text;
    private final String okText;
    private final String cancelText;
    private final InputListener listener;

    public InputDialog(Context context, String title, String hint, String text, String okText,
                       String cancelText, InputListener listener) {
        super(context);
        this.title = title;
        this.hint = hint;
        this.text = text;
        this.okText = okText;
        this.cancelText = cancelText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the window refuses
        // feature requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        EditText editText = findViewById(R.id.et);
        editText.setHint(hint);
        // A null text leaves the field empty with only the hint. Otherwise the cursor goes to the
        // end, so "clip" puts it at index 4.
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        TextView ok = findViewById(R.id.tv_ok);
        ok.setText(okText);
        ok.setOnClickListener(v -> listener.onInput(this, editText.getText().toString()));
        TextView cancel = findViewById(R.id.tv_cancel);
        cancel.setText(cancelText);
        cancel.setOnClickListener(v -> dismiss());
    }
}
