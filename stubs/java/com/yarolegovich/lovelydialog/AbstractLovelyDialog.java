// Stand-in for the common part of the lovely-dialog library (com.yarolegovich.lovelydialog), which no
// registry here serves: a plain dialog built in code with a coloured top band holding the icon, then
// the title, the message and a row of buttons. Framework ids let callers find the parts:
// android.R.id.icon, title, message, button1 (positive) and button2 (negative).
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

abstract class AbstractLovelyDialog<D extends AbstractLovelyDialog<D>> {

    final Context mContext;
    final Dialog mDialog;
    final LinearLayout mBody;
    final Button mPositiveButton;
    private final LinearLayout mTop;
    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mNegativeButton;

    AbstractLovelyDialog(Context context) {
        mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        mTop = new LinearLayout(context);
        mTop.setGravity(Gravity.CENTER);
        mTop.setPadding(pad, pad, pad, pad);
        mIcon = new ImageView(context);
        mIcon.setId(android.R.id.icon);
        mTop.addView(mIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(mTop);

        mBody = new LinearLayout(context);
        mBody.setOrientation(LinearLayout.VERTICAL);
        mBody.setPadding(pad, pad, pad, 0);
        mTitle = new TextView(context);
        mTitle.setId(android.R.id.title);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mBody.addView(mTitle);
        mMessage = new TextView(context);
        mMessage.setId(android.R.id.message);
        mMessage.setTextColor(Color.DKGRAY);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mMessage.setPadding(0, dp(8), 0, 0);
        mBody.addView(mMessage);
        root.addView(mBody);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(pad, pad, pad, pad);
        mNegativeButton = new Button(context);
        mNegativeButton.setId(android.R.id.button2);
        mNegativeButton.setVisibility(View.GONE);
        buttons.addView(mNegativeButton);
        mPositiveButton = new Button(context);
        mPositiveButton.setId(android.R.id.button1);
        mPositiveButton.setVisibility(View.GONE);
        buttons.addView(mPositiveButton);
        root.addView(buttons);

        mDialog.setContentView(root);
    }

    @SuppressWarnings("unchecked")
    final D self() {
        return (D) this;
    }

    final int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    /** Shows the button with its word; a click runs the listener, if any, and closes the dialog. */
    final void bindButton(Button button, CharSequence text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
                mDialog.dismiss();
            }
        });
    }

    public D setTopColorRes(int colorRes) {
        mTop.setBackgroundColor(ContextCompat.getColor(mContext, colorRes));
        return self();
    }

    public D setIcon(int iconRes) {
        mIcon.setImageResource(iconRes);
        return self();
    }

    /**
     * This stub takes only a string resource id here and in setMessage. The library's dialogs also
     * accept a CharSequence for the title and the message.
     */
    public D setTitle(int titleRes) {
        mTitle.setText(titleRes);
        return self();
    }

    public D setMessage(int messageRes) {
        mMessage.setText(messageRes);
        return self();
    }

    public D setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return self();
    }

    public D setNegativeButton(int textRes, View.OnClickListener listener) {
        bindButton(mNegativeButton, mContext.getString(textRes), listener);
        return self();
    }

    public Dialog show() {
        mDialog.show();
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return mDialog;
    }
}
