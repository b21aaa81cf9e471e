// Stand-in for the ldialogs library's base dialog (the library is not served): a plain
// android.app.Dialog plus the alignment the app asks for.
package uk.me.lewisdeane.ldialogs;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    public enum Alignment {
        CENTER
    }

    public BaseDialog(Context context) {
        super(context);
    }
}
