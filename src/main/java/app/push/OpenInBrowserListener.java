/*
 * Click handler that opens the page currently shown in the app in an external browser. It appends
 * the activity's recorded current path to a fixed portal base address, marks the view intent as
 * browsable and wraps it in a chooser, then starts the chooser from the activity. The button is
 * kept only so that its context can name the activity's own component, which the chooser leaves
 * out.
 */
package app.push;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import ru.calvefen.client.MainActivity;

public final class OpenInBrowserListener implements View.OnClickListener {

    public final MainActivity activity;

    public final Button button;

    public OpenInBrowserListener(MainActivity mainActivity, Button button) {
        this.activity = mainActivity;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("https://portal.orion.example" + activity.currentPath))
                .addCategory("android.intent.category.BROWSABLE");
        // The chooser leaves this app out so the page opens in a real browser
        Intent chooser = Intent.createChooser(intent, "Открыть Орион в браузере")
                .putExtra("android.intent.extra.EXCLUDE_COMPONENTS",
                (Parcelable[]) new ComponentName[]{new ComponentName(this.button.getContext(), MainActivity.class)});
        activity.startActivity(chooser);
    }
}
