/*
 * Base for activities that host web views, providing toolbar updates, sign-out, and a chat
 * shortcut that passes "webview" to openLiveChat.
 */
package com.selnenia.vivabahrain.base;

public abstract class WebViewHostActivityBase extends ActionBarActivityBase
{
    public abstract void updateToolbar(boolean canGoBack, String title);
    public abstract void signOut();
    public void openChat()
    {
        openLiveChat("webview");
    }
}
