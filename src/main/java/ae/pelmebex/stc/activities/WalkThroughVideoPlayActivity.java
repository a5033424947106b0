package ae.pelmebex.stc.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;

/**
 * "Show me how" screen of the guest start page: the steps to create an account, with a button
 * that returns RESULT_OK and REGISTER = 1 so the opener starts the registration.
 */
public class WalkThroughVideoPlayActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_video);

        findViewById(R.id.btnWalkthroughRegister).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("REGISTER", 1);
            setResult(RESULT_OK, intent);
            finish();
        });
        findViewById(R.id.btnWalkthroughClose).setOnClickListener(v -> finish());
    }
}
