package ae.pelmebex.stc.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;

/**
 * Walkthrough that explains, for the screen that opened it, how to reach the stc network, and
 * offers a retry. The opener passes its SOURCE as an ordinal under the enum's simple name; a retry
 * returns RESULT_OK with the retry extra that opener reads, set to 1.
 */
public class WalkthroughActivity extends AppCompatActivity {

    public enum SOURCE {
        NOSTCCONNECTION,
        DEVICENOTTRUSTED,
        RESETPASSWORD,
        CREATEACCOUNT
    }

    private SOURCE source = SOURCE.NOSTCCONNECTION;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        int ordinal = getIntent().getIntExtra(SOURCE.class.getSimpleName(), 0);
        if (ordinal >= 0 && ordinal < SOURCE.values().length)
            source = SOURCE.values()[ordinal];

        ((TextView) findViewById(R.id.txtWalkthrough)).setText(getSteps());
        findViewById(R.id.btnWalkthroughRetry).setOnClickListener(clickListenerRetry);
        findViewById(R.id.btnWalkthroughClose).setOnClickListener(v -> finish());
    }

    private int getSteps() {
        switch (source) {
            case DEVICENOTTRUSTED:
                return R.string.walkthrough_devicenottrusted;
            case RESETPASSWORD:
                return R.string.walkthrough_resetpassword;
            case CREATEACCOUNT:
                return R.string.walkthrough_createaccount;
            default:
                return R.string.walkthrough_nostcconnection;
        }
    }

    /** The extra each opener reads on its way back from the walkthrough. */
    private String getRetryExtra() {
        switch (source) {
            case DEVICENOTTRUSTED:
                return "DEVICENOTTRUSTEDRETRY";
            case RESETPASSWORD:
                return "FORGOTPASSWORDRETRY";
            case CREATEACCOUNT:
                return "REGISTERRETRY";
            default:
                return "STCNOCONNECTIONRETRY";
        }
    }

    private final View.OnClickListener clickListenerRetry = v -> {
        Intent intent = new Intent();
        intent.putExtra(getRetryExtra(), 1);
        setResult(RESULT_OK, intent);
        finish();
    };
}
