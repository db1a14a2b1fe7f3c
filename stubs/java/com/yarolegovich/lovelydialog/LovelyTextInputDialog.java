// Stand-in for lovely-dialog's LovelyTextInputDialog (com.yarolegovich.lovelydialog), which no registry
// here serves: the same dialog with a text field (android.R.id.edit). Confirming text that the filter
// refuses shows the error text under the field and keeps the dialog open.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LovelyTextInputDialog extends AbstractLovelyDialog<LovelyTextInputDialog> {

    public interface TextFilter {
        boolean check(String text);
    }

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }

    private final EditText mInput;
    private final TextView mError;
    private TextFilter mFilter;

    public LovelyTextInputDialog(Context context) {
        super(context);
        mInput = new EditText(context);
        mInput.setId(android.R.id.edit);
        mInput.setInputType(InputType.TYPE_CLASS_TEXT);
        mBody.addView(mInput);
        mError = new TextView(context);
        mError.setTextColor(Color.rgb(0xC6, 0x28, 0x28));
        mError.setVisibility(View.GONE);
        mBody.addView(mError);
    }

    /**
     * This stub takes the error text only as a resource id. The library also has a form that takes
     * it as a String.
     */
    public LovelyTextInputDialog setInputFilter(int errorTextRes, TextFilter filter) {
        mError.setText(errorTextRes);
        mFilter = filter;
        return this;
    }

    public LovelyTextInputDialog setHint(int hintRes) {
        mInput.setHint(hintRes);
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(int textRes, final OnTextInputConfirmListener listener) {
        bindButton(mPositiveButton, mContext.getString(textRes), null);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mInput.getText().toString();
                if (mFilter != null && !mFilter.check(text)) {
                    mError.setVisibility(View.VISIBLE);
                    return;
                }
                if (listener != null) listener.onTextInputConfirmed(text);
                mDialog.dismiss();
            }
        });
        return this;
    }
}
