/*
 * Builds a messenger account from the profile, then asks a ChatController to load the chat and
 * swaps the fragment it returns into the container. The loading overlay shown before the request
 * is hidden 2300 ms after that fragment first resumes. An error in the response, or a response
 * with no fragment, shows a generic error dialog whose action closes the activity. The controller
 * created in initialize is destructed in onDestroy.
 */
package com.selnenia.vivabahrain.feature.communication.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.daldario.cloud.integration.messenger.MessengerAccount;
import com.daldario.cloud.ui.structure.controller.ChatController;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the Daldario messenger chat fragment in chat_container and shows a loading overlay until it
 * is up.
 */
public class ActivityDaldarioChat extends ActionBarActivityBase {

    private ChatController chatController;

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.communication_chat, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_daldario_chat;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (chatController != null)
            chatController.destruct();
    }

    private void initialize() {
        MessengerAccount messengerAccount = getMessengerAccount();

        displayLoading();

        // The error check runs first, so a response carrying both an error and a fragment still
        // ends in the error dialog.
        chatController = new ChatController.Builder(this).build(messengerAccount, chatLoadResponse -> {
            if (chatLoadResponse.getError() != null) {
                displayErrorDialog(R.string.err_generic, this::finish);
                return;
            }

            if (chatLoadResponse.getFragment() != null) {
                // Registered before the transaction is committed, so the resume of the newly added
                // fragment is observed; false limits it to fragments of this manager, not nested
                // ones. It unregisters itself after the first match, so later resumes do not
                // schedule another hide.
                getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        if (f.getTag() != null && f.getTag().equals("chat_fragment_tag")) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> hideLoading(), 2300);
                            fm.unregisterFragmentLifecycleCallbacks(this);
                        }
                    }
                }, false);

                // The tag must match the one the callback checks. commitAllowingStateLoss avoids
                // the exception a plain commit throws when the response arrives after state was
                // saved.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.chat_container, chatLoadResponse.getFragment(), "chat_fragment_tag")
                        .commitAllowingStateLoss();
            } else {
                displayErrorDialog(R.string.err_generic, this::finish);
            }
        });
    }

    /**
     * Custom attributes are attached only for a logged-in profile: the customer name, the username
     * as the number, and an empty email.
     */
    private MessengerAccount getMessengerAccount() {
        String deploymentId = "DALDARIO_DEPLOYMENT_ID";
        String environment = "mypurecloud.de";

        MessengerAccount messengerAccount = new MessengerAccount(deploymentId, environment);
        // Enables additional logging from the messenger library to LogCat
        messengerAccount.setLogging(true);

        if (vivaProfile.isLoggedIn()) {
            Map<String, String> customAttributes = new HashMap<>();
            customAttributes.put("Customer_Name", vivaProfile.getCustomerName());
            customAttributes.put("Customer_Email", "");
            customAttributes.put("Customer_Number", vivaProfile.getUsername());
            messengerAccount.setCustomAttributes(customAttributes);
        }

        return messengerAccount;
    }

    /**
     * Both overlay views are shown together here and hidden together in hideLoading.
     */
    private void displayLoading() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
    }

    @Override
    public void goBack() {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }
}
