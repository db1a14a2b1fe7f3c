// Stand-in for lovely-dialog's LovelyStandardDialog (com.yarolegovich.lovelydialog), which no registry
// here serves: a confirmation dialog with a negative and a positive button.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;

public class LovelyStandardDialog extends AbstractLovelyDialog<LovelyStandardDialog> {

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        bindButton(mPositiveButton, text, listener);
        return this;
    }
}
