/*
 * Shows a terms screen whose disclaimer is HTML, with each link rerouted so a click opens either
 * the privacy policy or the terms of service in ActivitySTCWebView. The page URL has an Arabic or
 * a default path, chosen from the current profile's locale language. Accepting writes the
 * TERMSACCEPTED preference on a background thread, then posts back through the shared handler to
 * start the main or guest screen and finish. Rejecting only finishes. Every profile read happens
 * off the main thread, and every activity start is posted through the handler.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;

public class ActivityAcceptTerms extends AppCompatActivity {
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper,
     * where the activity starts are done.
     */
    private Handler handler = new Handler();
    /**
     * Read from the "isupgrade" extra; in onAccept it lets a user who is not logged in but has a
     * stored username and password reach the main screen.
     */
    private boolean isUpgrade = false;

    protected interface IURLLink {
        void onLinkClicked(String url);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptterms);
        if (getIntent() != null) {
            this.isUpgrade = getIntent().getBooleanExtra("isupgrade", false);
        }
        setTextViewHTML((TextView) findViewById(R.id.txtDisclaimer), getResources().getString(R.string.app_disclaimeraccept), new IURLLink() {
            public void onLinkClicked(String url) {
                // Any URL containing "privacypolicy" opens the privacy policy; every other link
                // opens the terms of use.
                if (url.contains("privacypolicy")) {
                    ActivityAcceptTerms.this.openPrivacyPolicy();
                } else {
                    ActivityAcceptTerms.this.openTermsOfUse();
                }
            }
        });
        ((Button) findViewById(R.id.btnReject)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityAcceptTerms.this.onReject();
            }
        });
        ((Button) findViewById(R.id.btnAccept)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityAcceptTerms.this.onAccept();
            }
        });
    }

    private void onReject() {
        finish();
    }

    private void onAccept() {
        // The profile lookup and the preference write run on this worker thread; the navigation
        // decision is posted back through the handler.
        new Thread(new Runnable() {
            public void run() {
                final VivaProfile vProfile = DataAccess.getInstance().getCurrentProfile();
                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.TERMSACCEPTED, 1);
                ActivityAcceptTerms.this.handler.post(new Runnable() {
                    public void run() {
                        // Example: not logged in, isUpgrade true, and both username and password
                        // non-null gives the main screen; the same profile with isUpgrade false
                        // gives the guest screen.
                        if (vProfile.isLoggedIn() || (ActivityAcceptTerms.this.isUpgrade && vProfile.getUsername() != null && vProfile.getPassword() != null)) {
                            Intent dashboardactivity = new Intent(ActivityAcceptTerms.this, ActivityMainScreen.class);
                            ActivityAcceptTerms.this.startActivity(dashboardactivity);
                        } else {
                            ActivityAcceptTerms.this.startActivity(new Intent(ActivityAcceptTerms.this, ActivityGuestMain.class));
                        }
                        // Finishing after the start means Back from the next screen does not
                        // return here.
                        ActivityAcceptTerms.this.finish();
                    }
                });
            }
        }).start();
    }

    private void openPrivacyPolicy() {
        new Thread(new Runnable() {
            public void run() {
                final VivaProfile vProfile = DataAccess.getInstance().getCurrentProfile();
                ActivityAcceptTerms.this.handler.post(new Runnable() {
                    public void run() {
                        Intent wvIntent = new Intent(ActivityAcceptTerms.this.getBaseContext(), ActivitySTCWebView.class);
                        // Only the exact value "ar" selects the Arabic page; any other language
                        // gets the default page.
                        if (vProfile.getLocaleLanguage().equals("ar")) {
                            wvIntent.putExtra("urlRequest", "https://portal.example/ar/content/apps-privacy-policy?source=mapp");
                        } else {
                            wvIntent.putExtra("urlRequest", "https://portal.example/content/apps-privacy-policy?source=mapp");
                        }
                        wvIntent.putExtra("title", ActivityAcceptTerms.this.getResources().getString(R.string.generic_privacypolicy));
                        // Both pages use request code 2001, so a result cannot tell them apart by
                        // its code.
                        ActivityAcceptTerms.this.startActivityForResult(wvIntent, 2001);
                    }
                });
            }
        }).start();
    }

    private void openTermsOfUse() {
        new Thread(new Runnable() {
            public void run() {
                final VivaProfile vProfile = DataAccess.getInstance().getCurrentProfile();
                ActivityAcceptTerms.this.handler.post(new Runnable() {
                    public void run() {
                        Intent wvIntent = new Intent(ActivityAcceptTerms.this.getBaseContext(), ActivitySTCWebView.class);
                        if (vProfile.getLocaleLanguage().equals("ar")) {
                            wvIntent.putExtra("urlRequest", "https://portal.example/ar/content/apps-terms-of-service?source=mapp");
                        } else {
                            wvIntent.putExtra("urlRequest", "https://portal.example/content/apps-terms-of-service?source=mapp");
                        }
                        wvIntent.putExtra("title", ActivityAcceptTerms.this.getResources().getString(R.string.generic_termsofservice));
                        ActivityAcceptTerms.this.startActivityForResult(wvIntent, 2001);
                    }
                });
            }
        }).start();
    }

    // Replaces the URL span with a clickable span that reports the link's URL to the listener.
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink mInterface) {
        // Start, end and flags are read before the URL span is removed, so the new span covers the
        // same range with the same flags.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        strBuilder.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                IURLLink iURLLink = mInterface;
                // With a null listener the link is still clickable but does nothing.
                if (iURLLink != null) {
                    iURLLink.onLinkClicked(span.getURL());
                }
            }
        }, start, end, flags);
        // Without this removal the range would hold two clickable spans, and LinkMovementMethod
        // could pick the URLSpan, which opens the URL itself instead of reporting it.
        strBuilder.removeSpan(span);
    }

    private void setTextViewHTML(TextView text, String html, IURLLink urlListener) {
        text.setLinksClickable(true);
        // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The span array is taken before the loop, so replacing spans inside it does not disturb
        // the iteration.
        for (URLSpan span : strBuilder.getSpans(0, sequence.length(), URLSpan.class)) {
            makeLinkClickable(strBuilder, span, urlListener);
        }
        text.setText(strBuilder);
    }
}
