/*
 * Dialog with buttons that switch the app's server environment through SwitchEnvEasterEgg and then
 * close. The static startActivityForResult builds an intent marked with BLUR_REQUEST_INTENT and
 * launches it with BLURRING_DIALOG_ACTIVITY, which only works when the caller is an Activity.
 */
package it.alvovan.market.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import it.alvovan.market.R;
import it.alvovan.market.utils.SwitchEnvEasterEgg;

public class EasterEggActivity extends BaseDialogActivity {
    private static final String TAG = EasterEggActivity.class.getSimpleName();

    public static void startActivityForResult(Context context) {
        Intent intent = getIntent(context);
        startActivityForResult(context, intent);
    }

    private static void startActivityForResult(Context context, Intent intent) {
        // A null context is ignored without a log. A context that is not an activity is logged and
        // nothing starts, because only an Activity can start another for a result.
        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.startActivityForResult(intent, BLURRING_DIALOG_ACTIVITY);
            } else {
                Log.e(TAG, "startActivityForResult: Context is not an activity");
            }
        }
    }

    @NonNull
    private static Intent getIntent(Context context) {
        Intent intent = new Intent(context, EasterEggActivity.class);
        intent.putExtra(BLUR_REQUEST_INTENT, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call goes through BaseDialogActivity's override, so the layout sits inside the
        // dialog frame; the dev, staging, production and close ids must exist in it.
        setContentView(R.layout.activity_easter_egg);
        findViewById(R.id.dev).setOnClickListener(view ->
                switchTo("dev"));

        findViewById(R.id.staging).setOnClickListener(view ->
                switchTo("staging"));

        findViewById(R.id.production).setOnClickListener(view ->
                switchTo("www"));

        findViewById(R.id.close).setOnClickListener(view ->
                finish());
    }

    private void switchTo(String environment) {
        // Builds the command from the environment name, so "staging" gives "switchenv
        // staging.studio.example". The dialog then finishes whatever the switch does.
        SwitchEnvEasterEgg.switchDevEnvironment("switchenv " + environment + ".studio.example", null);
        finish();
    }
}
