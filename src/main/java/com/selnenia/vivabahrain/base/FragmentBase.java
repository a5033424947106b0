/*
 * Provides an abstract base fragment that inflates a subclass layout, runs subclass hooks in a
 * fixed order, and passes UI and error requests to the host activity. onAttach calls
 * onInitializeListeners and gets the analytics instance. onCreateView inflates getContentView(),
 * calls onRestoreState only for a non-null bundle, reads the current profile, calls onInitialize,
 * and marks the fragment active until onDestroyView. Most helpers call the same-named method on
 * the host only when the host is an ActionBarActivityBase; otherwise they do nothing or return
 * false. It also turns HTML links in a TextView into listener callbacks and offers small view,
 * refresh-spinner and installed-app helpers.
 */
package com.selnenia.vivabahrain.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.communication.ui.ActivityDaldarioChat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.segment.analytics.Analytics;

/**
 * Subclasses supply the layout id and the hooks below; onInitialize runs after v, rootView and
 * vivaProfile are set, so it can read them.
 */
public abstract class FragmentBase extends Fragment {

    //handler for posting on UI thread
    protected Handler handler = new Handler();
    //store the view used by Fragment instance
    protected View v = null;
    // the same view, under the name some fragments read it by
    protected View rootView = null;

    /**
     * True from the end of onCreateView until onDestroyView; isAlive returns it, so callers can
     * tell whether the view still exists.
     */
    protected boolean active = false;

    /**
     * Filled in onCreateView before onInitialize, so it is null until the view has been created.
     */
    protected VivaProfile vivaProfile = null;


    /**
     * Called from onAttach, before any view exists, with the attaching context.
     */
    protected abstract void onInitializeListeners(Context context);

    /**
     * Called last in onCreateView, after any state restore; savedInstanceState is null on first
     * creation.
     */
    protected abstract void onInitialize(Bundle savedInstanceState);

    protected abstract void onRestoreState(Bundle savedInstanceState);

    protected abstract void onSaveState(Bundle outState);

    /**
     * Layout resource id that onCreateView inflates.
     */
    protected abstract int getContentView();

    /**
     * Called from onActivityResult when the returned intent carries an int extra REFRESH equal to
     * 1.
     */
    protected abstract void onRefreshNeeded();

    public abstract void update(Object... args);

    /**
     * Set in onAttach; onAttach always runs before onResume in the fragment lifecycle, so onResume
     * can use it.
     */
    protected FirebaseAnalytics firebaseAnalytics = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onInitializeListeners(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without an intent or without extras are ignored. A REFRESH value of 1 triggers
        // onRefreshNeeded; any other value, or a missing key (read as 0), does not.
        if(data != null && data.getExtras() != null) {
            if (data.getExtras().getInt("REFRESH", 0) == 1) {
                onRefreshNeeded();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout params are not resolved against the
        // container. The cast requires the layout root to be a ViewGroup. The same view is stored
        // in both fields and returned.
        v = rootView = (ViewGroup) inflater.inflate(getContentView(), null);

        //check if savedInstanceBundle is not null and restore state in case of re-creation by Android
        if(savedInstanceState != null)
            onRestoreState(savedInstanceState);

        // Read before onInitialize so subclasses can use the profile there.
        vivaProfile = DataAccess.getInstance().getCurrentProfile();

        //call initialize method
        onInitialize(savedInstanceState);

        active = true;
        return v;
    }

    public void onStart() {
        super.onStart();
    }

    public void onDestroyView() {
        // Cleared before the super call, so the flag is already false while the view is torn down.
        active = false;
        super.onDestroyView();
    }

    public void onResume() {
        super.onResume();
        // Reports the screen to analytics, using the runtime subclass's simple name as both screen
        // name and class override.
        if (getActivity() != null)
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //save state before Fragment is destroyed so that it can be restored later.
        onSaveState(outState);
    }

    //status of the latest load action: set when it failed to update the ui.
    protected boolean error = false;
    public boolean isLoadError(){
        return error;
    }
    public void setLoadError() {
        error = true;
    }
    public void clearLoadError() {
        error = false;
    }

    /**
     * Like the wrappers below, this does nothing and returns false when the fragment is detached
     * or the host is not an ActionBarActivityBase.
     */
    protected boolean displayProgress(){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).displayProgress();
            return true;
        }

        return false;
    }

    protected void clearCookies(ValueCallback<Boolean> cb) {
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).clearCookies(cb);
        }
    }

    protected boolean displayGenericDialog(int title, int message, int positive, int negative, int neutral, ActionBarActivityBase.IGenericDialog callback){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).displayGenericDialog(title, message, positive, negative, neutral, callback);
            return true;
        }

        return false;
    }

    protected void displayApiError(ParseProvider.APIError error, ActionBarActivityEsimActivationBase.IErrorMessage callback){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).displayApiError(error, callback);
        }
    }

    protected boolean displayApiError(ParseProvider.APIError error){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).displayApiError(error);
            return true;
        }

        return false;
    }

    /**
     * Returns the host's verdict on the result; it also returns false when no suitable host is
     * attached.
     */
    protected boolean preProcessResult(DataResult result){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            return ((ActionBarActivityBase) getActivity()).preProcessResult(result);
        }

        return false;
    }

    protected void displayErrorDialog(int errorResId, ActionBarActivityEsimActivationBase.IErrorMessage callback){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).displayErrorDialog(errorResId, callback);
    }

    protected void displayErrorDialog(int errorResId){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).displayErrorDialog(errorResId);
    }

    protected void displayErrorDialog(DataResult result){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).displayErrorDialog(result);
    }

    protected void displayStcDialog(String placeholderValue, String errorMessage, int titleResId){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).displaySTCDialog(placeholderValue, errorMessage, titleResId);
    }

    protected void displayStcDialog(String placeholderValue, String errorMessage, int titleResId, int okResId, ActionBarActivityBase.ISTCDialog callback){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).displaySTCDialog(placeholderValue, errorMessage, titleResId, okResId, callback);
    }

    protected boolean displayErrorSnackBar(DataResult result, int buttonTextResId, View.OnClickListener buttonListener){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).displayErrorSnackBar(result, buttonTextResId, buttonListener);
            return true;
        }

        return false;
    }

    protected boolean displayErrorSnackBar(int errorResId){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).displayErrorSnackBar(errorResId);
            return true;
        }

        return false;
    }

    protected boolean displayErrorSnackBar(String message){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).displayErrorSnackBar(message);
            return true;
        }

        return false;
    }

    protected void goBack(){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).goBack();
        }
    }

    public void goBackHomeAndRefresh(){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).goBackHomeAndRefresh();
        }
    }

    public void goBackToRechargeMyPrepaid(){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            ((ActionBarActivityBase) getActivity()).goBackToRechargeMyPrepaid();
        }
    }

    protected boolean hideProgress(){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            return ((ActionBarActivityBase) getActivity()).hideProgress();
        }

        return false;
    }

    /**
     * Reports false while detached, whatever the device's actual connectivity.
     */
    protected boolean isNetworkAvailable(){
        if(getActivity() != null && getActivity() instanceof ActionBarActivityBase){
            return ((ActionBarActivityBase) getActivity()).isNetworkAvailable();
        }

        return false;
    }

    /**
     * Default does nothing; subclasses may override.
     */
    public void goBackInFragment() {

    }

    /**
     * Any exception from parsing the URI or starting the view intent, such as no app handling it,
     * shows the not-available snackbar instead of propagating.
     */
    protected void openBrowser(String url) {

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    /**
     * Default returns false; subclasses can override.
     */
    public boolean tryGoBackInFragment() {
        return false;
    }

    /**
     * Puts a ClickableSpan over the same range, with the same flags, as one URLSpan. A tap then
     * sends that span's URL to the listener. With a null listener the link does nothing when
     * tapped.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink listener)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if(listener != null){
                    listener.onLinkClicked(span.getURL());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The URLSpan is removed so that its own click behaviour does not also fire alongside the
        // listener.
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, String html, final IURLLink listener)
    {
        text.setLinksClickable(true);
        // LinkMovementMethod is what delivers touches to ClickableSpan.onClick; without it, the
        // spans would not react.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Html.fromHtml turns anchors into URLSpans; this collects all of them across the whole
        // text so each can be rewrapped.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, listener);
        }
        text.setText(strBuilder);
    }

    public interface IURLLink{
        void onLinkClicked(String url);
    }

    public boolean isAlive() {
        return active;
    }

    public boolean refreshIfNeeded(boolean force){
        return false;
    }


    /**
     * Posts the change through handler after 50 ms, so the call returns at once and the spinner
     * changes later on the handler's thread.
     */
    protected void showSwipeRefreshingAfterDelay(final SwipeRefreshLayout swipe){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(true);
            }
        }, 50);
    }

    protected void hideSwipeRefreshingAfterDelay(final SwipeRefreshLayout swipe){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(false);
            }
        }, 50);
    }

    protected boolean isBrasaFenAppInstalled() {
        return true;
    }

    /**
     * Returns false when detached. Otherwise it looks up one fixed package and treats
     * NameNotFoundException as not installed.
     */
    protected boolean isBenefitPayAppInstalled() {
        if(getContext() == null) return false;

        PackageManager pm = getContext().getPackageManager();
        try {
            pm.getPackageInfo("mobi.foo.benefit", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts fully transparent and visible, then animates alpha to 1 over 300 ms; the end listener
     * sets VISIBLE again.
     */
    protected void fadeinView(final View view){
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Returns true when getLayoutInflater throws, for example while the fragment has no host; any
     * Throwable counts.
     */
    protected boolean isLayoutInflaterInvalid(){
        try {
            getLayoutInflater();
        } catch (Throwable e) {
            return true;
        }
        return false;
    }

    /**
     * Needs both activity and context. It opens the chat activity for a result with request code
     * 2143, then tracks an event named eventAction followed by " - Live Chat Clicked". Its result
     * reaches onActivityResult above.
     */
    protected void openLiveChat(String eventAction) {
        if(getActivity() != null && getContext() != null) {
            Intent intent = new Intent(getActivity(), ActivityDaldarioChat.class);
            startActivityForResult(intent, 2143);
            Analytics.with(getContext()).track(eventAction + " - " + "Live Chat Clicked");
        }
    }
}
