/*
 * Abstract base for map screens. onCreate(Bundle) inflates the subclass layout, loads the
 * environment configuration, finds the container, toolbar title and progress views, restores or
 * stamps a creation time, registers an authenticator with DataAccess, and then hands over to the
 * subclass's onCreate(). The lifecycle callbacks report ACTIVE, PAUSED and DESTROYED states to
 * DataAccess and add or remove the authenticator. Helper methods show errors as snackbars anchored
 * on the container or as dialogs, turn HTML links into callbacks, fade views in, and launch the
 * Maps app. They can also finish with a REFRESH=1 extra, which onActivityResult turns into
 * refreshNeeded() in the calling screen.
 */
package com.selnenia.vivabahrain.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ApplicationStateProvider;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public abstract class ActionBarMapViewActivityBase extends AppCompatActivityBase
{
    /**
     * Snackbar anchor: the rlContainer view, or llContainer when the layout has no rlContainer. It
     * is set in onCreate, so the snackbar helpers must not run before then.
     */
    private View container = null;
    private View pbLoading = null;
    private TextView txtToolbarTitle = null;
    protected FirebaseAnalytics firebaseAnalytics = null;
    /**
     * Creation timestamp in epoch milliseconds. It survives recreation through the "createdtime"
     * bundle key and is exposed as getUID().
     */
    private long createdTime = 0;

    protected boolean mapLoaded = false;

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread.
     * Runnables posted here from worker threads therefore run on the UI thread.
     */
    protected Handler handler = new Handler();

    /**
     * Set in onCreate and cleared in onResume, so it is true only during the create-and-start
     * phase before the first resume.
     */
    protected boolean created = false;

    protected abstract void onGoogleMapReady();
    /**
     * Subclass setup hook, called last in onCreate(Bundle), after views, saved state and the
     * authenticator are in place.
     */
    protected abstract void onCreate();
    /**
     * Layout inflated by onCreate(Bundle). It must contain a pbLoading view, because
     * hideProgress() runs right after the view lookup.
     */
    protected abstract int getContentView();
    protected abstract int getMapView();
    /**
     * Called only when a saved bundle exists, after createdTime has been read back and before
     * onCreate() runs.
     */
    protected abstract void onRestoreState(Bundle savedState);
    /**
     * Called after the base class has stored "createdtime", so a subclass that reuses that key
     * would overwrite it.
     */
    protected abstract void onSaveState(Bundle savedState);

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow. A subclass may consume it through onToolbarBackPressed();
        // otherwise the activity finishes. Either way the event is reported as handled.
        if (item.getItemId() == android.R.id.home)
        {
            // go back in the navigation view stack //
            if (!onToolbarBackPressed())
            {
                finish();
            }
            return (true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        DataAccess.getInstance().removeAuthenticator(this);
        // Final state report to DataAccess for this activity instance.
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.DESTROYED);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Any resume means creation is over, and created stays false until the next onCreate.
        created = false;

        // load configuration of the environment //
        Environment.LoadConfig(this, true);

        // Registration is repeated on every resume to pair with the removal in onPause, and the
        // state is reported as ACTIVE.
        DataAccess.getInstance().addAuthenticator(this, listenerAuthenticator);
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.ACTIVE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        DataAccess.getInstance().removeAuthenticator(this);
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.PAUSED);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A child finished through finishWithRefreshNeeded returns REFRESH=1. A missing extras
        // bundle, a missing key (which reads as 0) or any other value is ignored, whatever the
        // request code.
        if (data != null && data.getExtras() != null)
        {
            if (data.getExtras().getInt("REFRESH", 0) == 1)
            {
                refreshNeeded();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(getContentView());

        // load configuration of the environment //
        Environment.LoadConfig(this, true);

        applyLanguage();

        created = true;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Layouts may use either root id; rlContainer is tried first.
        container = findViewById(R.id.rlContainer);
        if (container == null)
        {
            container = findViewById(R.id.llContainer);
        }
        txtToolbarTitle = findViewById(R.id.txtToolbarTitle);
        pbLoading = findViewById(R.id.pbLoading);
        // The spinner starts hidden, and displayProgress()/hideProgress() toggle it afterwards.
        hideProgress();

        // On recreation the stored timestamp is reused, so getUID() stays the same for the same
        // screen; only a fresh start stamps the current time.
        if (savedInstanceState != null)
        {
            createdTime = savedInstanceState.getLong("createdtime");
            onRestoreState(savedInstanceState);
        }
        else
        {
            createdTime = new Date().getTime();
        }

        DataAccess.getInstance().addAuthenticator(this, listenerAuthenticator);

        onCreate();

    }

    /**
     * Returns the creation timestamp, which stays unchanged across recreation because onCreate
     * reads it back from the saved bundle.
     */
    public long getUID()
    {
        return createdTime;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written before onSaveState, so the subclass hook adds its keys to a bundle that already
        // holds the timestamp.
        outState.putLong("createdtime", createdTime);
        onSaveState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // load configuration of the environment //
        Environment.LoadConfig(newBase, true);

        // The configuration is loaded against the raw base context first, and the activity then
        // runs on the wrapped context.
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    /**
     * Callback handed to DataAccess. Each session callback is moved onto the UI thread through
     * handler.
     */
    private final DataAccess.IAuthenticator listenerAuthenticator = session ->
    {
        handler.post(() ->
        {
        });
    };

    /**
     * Hook run from onActivityResult when a child returned REFRESH=1; by default it does nothing.
     */
    protected void refreshNeeded()
    {
    }

    /**
     * Finishes with RESULT_CANCELED and an empty intent. When the activity is embedded under a
     * parent activity, the result is set on that parent instead.
     */
    protected void loginNeeded()
    {
        if (getParent() == null)
        {
            setResult(RESULT_CANCELED, new Intent());
        }
        else
        {
            getParent().setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    /**
     * Override and return true to handle the toolbar up arrow yourself and skip the default
     * finish().
     */
    protected boolean onToolbarBackPressed()
    {
        return false;
    }

    public interface IErrorReport
    {
        public void onAction();
    }

    public interface IErrorRetry
    {
        public void onRetry();
    }

    public interface IRunAfterSleep
    {
        public void onWake();
    }

    /**
     * Sleeps on a new background thread, then posts onWake to handler so the listener runs on the
     * UI thread. An interrupted sleep just wakes early, and a null listener makes the call a no-op
     * after the delay.
     */
    public void sleepAndRunOnUIThread(final long timeMS, final IRunAfterSleep listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(timeMS);
                }
                catch (Exception err)
                {
                    // ignore //
                }

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onWake();
                        }
                    }
                });
            }
        }).start();
    }

    private void applyLanguage()
    {
    }

    /**
     * Maps MISSINGDATA and NODATANETWORK to their own strings; every other code, SUCCESS included,
     * falls back to err_generic.
     */
    private int getErrorResourceID(DataResult dataResult)
    {
        int resourceID = R.string.err_generic;

        if (dataResult.getCode() == DataResult.DATACODE.MISSINGDATA)
        {
            resourceID = R.string.err_datamissing;
        }
        else if (dataResult.getCode() == DataResult.DATACODE.NODATANETWORK)
        {
            resourceID = R.string.err_nodatanetwork;
        }
        else
        {
            resourceID = R.string.err_generic;
        }

        return (resourceID);
    }



    /**
     * Returns true when the active network reports connected. A null active network, as with no
     * network at all, counts as offline. When offline it shows a NODATANETWORK snackbar and
     * returns false.
     */
    protected boolean checkDataConnection()
    {
        boolean isConnected = false;

        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
        {
            // an active network connection is available //
            isConnected = true;
        }

        if (!isConnected)
        {
            // failure, create a datamessage //
            DataResult dataResult = new DataResult(DataResult.DATACODE.NODATANETWORK);
            dataResult.setMessage(getResources().getString(R.string.err_nodatanetwork));
            // -1 means no custom action, but the NODATANETWORK code still gets the Settings action
            // inside displayErrorSnackBar.
            displayErrorSnackBar(dataResult, -1, null);
        }

        return (isConnected);
    }

    /**
     * Opens the system Settings screen with request code 2000. The result comes back through
     * onActivityResult, which acts only on a REFRESH extra.
     */
    private View.OnClickListener listenerOpenSettings = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivityForResult(settingsIntent, 2000);
        }
    };


    /**
     * The text comes from the message on dataResult, or from the mapped resource when that is
     * null. NODATANETWORK always gets the Settings action and ignores actionResourceID and
     * listener; other failure codes get the caller's action only when actionResourceID is not -1.
     * A SUCCESS result shows the generic error text with no action.
     */
    public void displayErrorSnackBar(DataResult dataResult, int actionResourceID, final View.OnClickListener listener)
    {
        Snackbar snackbar;

        if (dataResult.getCode() != DataResult.DATACODE.SUCCESS)
        {
            int resourceID = getErrorResourceID(dataResult);

            if (dataResult.getMessage() != null)
            {
                // have a datamessage, use this! //
                snackbar = Snackbar.make(container, dataResult.getMessage(), Snackbar.LENGTH_LONG);
            }
            else
            {
                snackbar = Snackbar.make(container, resourceID, Snackbar.LENGTH_LONG);
            }

            if (dataResult.getCode() == DataResult.DATACODE.NODATANETWORK)
            {
                snackbar.setAction(R.string.action_settings, listenerOpenSettings);
            }
            else if (actionResourceID != -1)
            {
                snackbar.setAction(actionResourceID, listener);
            }
        }
        else
        {
            snackbar = Snackbar.make(container, R.string.err_generic, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }

    /**
     * A plain long snackbar on container, with no action.
     */
    public void displayErrorSnackBar(int resourceId)
    {
        Snackbar snackbar = Snackbar.make(container, resourceId, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Shows the message on dataResult, or the mapped resource when it is null, with an OK button
     * that only dismisses. Any Exception thrown while building or showing the dialog is swallowed.
     */
    public void displayErrorDialog(DataResult dataResult)
    {
        try
        {
            int resourceID = getErrorResourceID(dataResult);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog.Builder builderDialog;
            if (dataResult.getMessage() != null)
            {
                builderDialog = builder.setMessage(dataResult.getMessage());
            }
            else
            {
                builderDialog = builder.setMessage(resourceID);
            }
            builderDialog.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // User clicked OK button
                            dialog.cancel();
                        }
                        ;
                    })
                    .show();
        }
        catch (Exception err)
        {
            // ignore //
        }
    }

    public void displayErrorDialog(int resourceID)
    {
        try
        {
            // Any negative id, such as the -1 "no action" value used by the snackbar helper, falls
            // back to err_generic.
            if (resourceID < 0)
            {
                resourceID = R.string.err_generic;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(resourceID)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // User clicked OK button
                                    dialog.cancel();
                                }
                                ;
                            })
                    .show();
        }
        catch (Exception err)
        {
            // ignore //
        }
    }

    protected interface IErrorMessage
    {
        public void onOK();
    }

    /**
     * Here the listener's onOK runs after OK is pressed and the dialog is cancelled. Dismissing
     * the dialog any other way, such as with back, does not call it.
     */
    public void displayErrorDialog(String message, final IErrorMessage listener)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // User clicked OK button
                                    dialog.cancel();
                                    if (listener != null)
                                    {
                                        listener.onOK();
                                    }
                                }
                            })
                    .show();
        }
        catch (Exception err)
        {
            // ignore //
        }
    }


    /**
     * Same OK-only dialog as displayErrorDialog(int), but for literal text rather than a resource.
     */
    public void displayMessage(String message)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // User clicked OK button
                                    dialog.cancel();
                                }
                                ;
                            })
                    .show();
        }
        catch (Exception err)
        {
            // ignore //
        }
    }

    public void displayProgress()
    {
        // pbLoading is looked up in onCreate, so these two methods need a layout that contains it.
        pbLoading.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        pbLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps the generic item fields onto the Firebase ITEM_ID, ITEM_NAME and CONTENT_TYPE params
     * plus a custom "content" param. firebaseAnalytics is only set in onCreate.
     */
    protected void logGoogleAnalyticsEvent(String eventName, String itemID, String itemName, String itemCategory, String itemValue)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemID);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, itemCategory);
        bundle.putString("content", itemValue);
        firebaseAnalytics.logEvent(eventName, bundle); // e.g FirebaseAnalytics.Event.SELECT_CONTENT
    }

    protected interface IURLLink
    {
        public void onLinkClicked(String url);
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags, so a
     * tap goes to the listener instead of the default URL handling. The bounds are read before
     * removeSpan, because a removed span reports -1.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink listener)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view)
            {
                // hand the link's URL to the listener
                if (listener != null)
                {
                    listener.onLinkClicked(span.getURL());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * LinkMovementMethod is what lets the ClickableSpans receive taps. The span array is fetched
     * once before the loop, so removing spans inside the loop does not change what is iterated.
     */
    protected void setTextViewHTML(TextView text, String html, IURLLink listener)
    {
        text.setLinksClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span, listener);
        }
        text.setText(strBuilder);
    }


    /**
     * Sets the bitmap while the view is hidden, then plays the fade with its duration forced to
     * 300 ms. fillAfter keeps the final frame once the fade ends.
     */
    protected void fadeinImage(Bitmap bitmap, ImageView view)
    {
        Animation animFadein = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        animFadein.setDuration(300);
        view.setVisibility(View.INVISIBLE);
        animFadein.setFillAfter(true);
        view.setImageBitmap(bitmap);
        view.startAnimation(animFadein);
    }

    /**
     * The view is hidden, a 300 ms fade plays, and the view is set VISIBLE only in onAnimationEnd.
     */
    protected void fadeinView(final View view)
    {
        Animation animFadein = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        animFadein.setDuration(300);
        view.setVisibility(View.INVISIBLE);
        animFadein.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        view.startAnimation(animFadein);
    }

    /**
     * Builds a navigation URI limited to the Maps package; for example, 1.5 and 2.25 give
     * google.navigation:q=1.5,2.25. The launch is posted 300 ms later only if some activity
     * resolves the intent. Otherwise, or if startActivity throws, a feature-not-available snackbar
     * is shown.
     */
    protected void openGoogleMapsForDirections(double latitude, double longitude)
    {
        final Uri intentUri = Uri.parse("google.navigation:q="+latitude+","+longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null)
        {
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        startActivity(mapIntent);
                    }
                    catch (Exception err)
                    {
                        displayErrorSnackBar(R.string.err_featurenotavailable);
                    }
                }
            }, 300);
        }
        else
        {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    /**
     * Builds a geo query: 1.5, 2.25 and the label Fort give geo:0,0?q=1.5,2.25(Fort). A null or
     * empty label leaves out the parentheses. It then follows the same resolve, delay and fallback
     * steps as the directions variant.
     */
    protected void openGoogleMaps(double latitude, double longitude, String label)
    {
        StringBuffer sbUri = new StringBuffer("geo:0,0?q=");
        sbUri.append(latitude);
        sbUri.append(",");
        sbUri.append(longitude);
        if (label != null && label.length() > 0)
        {
            sbUri.append("(");
            sbUri.append(label);
            sbUri.append(")");
        }

        final Uri gmmIntentUri = Uri.parse(sbUri.toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null)
        {
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        startActivity(mapIntent);
                    }
                    catch (Exception err)
                    {
                        displayErrorSnackBar(R.string.err_featurenotavailable);
                    }
                }
            }, 300);
        }
        else
        {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    /**
     * Finishes with RESULT_OK and the given intent, setting the result on the parent activity when
     * there is one.
     */
    protected void finishWithIntent(Intent intent)
    {
        if (getParent() == null)
        {
            setResult(RESULT_OK, intent);
        }
        else
        {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Produces the REFRESH=1 extra that onActivityResult checks in the calling screen.
     */
    protected void finishWithRefreshNeeded()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("REFRESH", 1);
        intent.putExtras(bundle);
        finishWithIntent(intent);
    }

    /**
     * Null or empty titles are ignored. When a custom txtToolbarTitle view exists, the built-in
     * title is blanked so only the custom one shows.
     */
    public void setToolbarTitle(String title)
    {
        if (title != null && title.length() > 0)
        {
            if (txtToolbarTitle != null)
            {
                setTitle("");
                txtToolbarTitle.setText(title);
            }
            else
            {
                setTitle(title);
            }
        }
    }

    /**
     * Resource variant of setToolbarTitle; unlike the String version it has no empty check.
     */
    public void setToolbarTitle(int resourceId)
    {
        if (txtToolbarTitle != null)
        {
            txtToolbarTitle.setText(resourceId);
            setTitle("");
        }
        else
        {
            setTitle(resourceId);
        }
    }

    /**
     * Adds the same REFRESH=1 marker as finishWithRefreshNeeded, to an intent the caller builds.
     */
    protected void addRefreshNeededToExtras(Intent intent)
    {
        intent.putExtra("REFRESH", 1);
    }
}
