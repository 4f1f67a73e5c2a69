/*
 * Dialog that shows open-source license text read from the TT_Licenses.plist asset. The static
 * launcher works as in EasterEggActivity and needs an Activity context. onCreate parses the plist
 * with Plist and shows the parsed object's toString in body_text.
 */
package it.alvovan.market.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.TextView;

import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.utils.FileUtils;

import it.alvovan.market.R;

import xmlwise.Plist;

public class OpenSourceLicensesActivity extends BaseDialogActivity {

    private static final String TAG = OpenSourceLicensesActivity.class.getSimpleName();
    private static final String TT_LICENSES_PLIST = "TT_Licenses.plist";

    public static void startActivityForResult(Context context) {
        Intent intent = getIntent(context);
        startActivityForResult(context, intent);
    }

    private static void startActivityForResult(Context context, Intent intent) {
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
        Intent intent = new Intent(context, OpenSourceLicensesActivity.class);
        intent.putExtra(BLUR_REQUEST_INTENT, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_licenses);
        findViewById(R.id.profileCloseBtn).setOnClickListener(view -> finish());
        TextView body = findViewById(R.id.body_text);
        Object ossList = loadOpenSourceList(this);
        // A null result from a failed load shows an empty body instead of the text "null".
        body.setText(ossList != null ? ossList.toString() : "");
    }

    private Object loadOpenSourceList(Context context) {
        Object list = null;
        try {
            // Any exception from reading the asset or parsing the XML is logged with its message
            // and swallowed, leaving the result null.
            list = Plist.objectFromXml(FileUtils.loadFileFromAssets(context.getAssets(), TT_LICENSES_PLIST));
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return list;
    }
}
