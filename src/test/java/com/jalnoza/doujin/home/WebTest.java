/*
 * Tests WebFragment by playing the page's side, because the shadow WebView loads nothing. The test
 * reads the loaded URL from the shadow and fetches its HTML from the test server itself. It then
 * pushes title, progress and history into the fragment through the registered WebChromeClient and
 * ShadowWebView, and reads back the toolbar, progress bar and back behaviour. The first test
 * reaches the page from the home tab's ad banner. The second opens it with a caller's title
 * through JumpUtil, then drives script alert, confirm and the closeWindow bridge. Both get the
 * WebView through the webView helper, which waits first.
 */
package com.jalnoza.doujin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.adapter.CommonFragmentPagerAdapter;
import com.jalnoza.doujin.modules.comm.WebFragment;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.util.JumpUtil;
import com.jalnoza.doujin.widget.NoSwipeViewPager;
import com.lib.base.nav.NavigationActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebFragment. Robolectric's WebView loads no page, so the test plays the page's part: it reads
 * the page from the server and reports its title, progress and history, and its script's calls.
 */
public class WebTest extends HomeTestCase {

    /**
     * Waits 300 ms so the fragment has built its view and WebView, then casts fragment(host) to
     * WebFragment; a host showing another screen fails here with ClassCastException.
     */
    private static WebView webView(NavigationActivity host) {
        idle(300);
        return ((WebFragment) fragment(host)).getWebView();
    }

    @Test
    public void anAdsPageShowsItsTitleAndProgressAndBackWalksItsHistory() throws Exception {
        TabActivity tab = home(seedUser("gold10001"));
        NoSwipeViewPager pager = tab.findViewById(R.id.viewPager);
        // The first tab page's view; its inner ViewPager holds the ad banner, and clicking the
        // banner's first child starts the screen that loads the ad page.
        View live = ((CommonFragmentPagerAdapter) pager.getAdapter()).getItem(0).requireView();
        ((androidx.viewpager.widget.ViewPager) live.findViewById(R.id.viewPager)).getChildAt(0).performClick();
        NavigationActivity host = open(tab, NavigationActivity.class);
        WebView web = webView(host);
        ShadowWebView page = Shadows.shadowOf(web);
        // The banner's first ad must load the server's web/ad1 page.
        assertEquals(server.url() + "web/ad1", page.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // The page is fetched over a real connection to the test server and decoded as UTF-8,
        // since the title the toolbar must show is not ASCII.
        String html = new String(new URL(page.getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The dot does not cross line breaks, so this only finds a title written on one line;
        // find() is asserted so a missing title fails here rather than at group(1).
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
        assertTrue(title.find());
        WebChromeClient chrome = page.getWebChromeClient();
        ProgressBar bar = host.findViewById(R.id.webBar);
        // Progress below 100 shows the bar with that exact value.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onReceivedTitle(web, title.group(1));
        // Progress 100 hides the bar; the title reported just before is what the toolbar then
        // shows, since this page was opened without a caller title that takes precedence.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("新课上线", ((TextView) host.findViewById(R.id.tvTitle)).getText().toString());

        // Two entries, ad1 then ad2: the first back steps back inside the WebView and leaves one
        // entry, so canGoBack is false and the host stays open; only the second back finishes the
        // host.
        page.pushEntryToHistory(server.url() + "web/ad1");
        page.pushEntryToHistory(server.url() + "web/ad2");
        host.onBackPressed();
        assertFalse(host.isFinishing());
        assertFalse(web.canGoBack());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void pageScriptsAlertConfirmAndCloseTheWindow() throws Exception {
        TabActivity tab = home(seedUser("gold10001"));
        // Opened with an explicit title, which the page's own title must not replace.
        JumpUtil.INSTANCE.toWeb(tab, server.url() + "web/news1", "资讯");
        NavigationActivity host = open(tab, NavigationActivity.class);
        WebView web = webView(host);
        WebFragment fragment = (WebFragment) fragment(host);
        WebChromeClient chrome = Shadows.shadowOf(web).getWebChromeClient();
        chrome.onReceivedTitle(web, "要闻一");
        assertEquals("the caller's title stays", "资讯", ((TextView) host.findViewById(R.id.tvTitle)).getText().toString());

        // A one-slot array lets the JsResult callback store the boolean it received for the
        // assertions that follow.
        Boolean[] answer = new Boolean[1];
        // An alert shows a MessageDialog in the fragment's child manager; the idle lets that
        // dialog transaction commit before it is looked up.
        chrome.onJsAlert(web, web.getUrl(), "已保存", new JsResult(r -> answer[0] = r.getResult()));
        idle(100);
        DialogFragment alert = dialog(fragment);
        assertEquals("已保存", ((TextView) alert.requireView().findViewById(R.id.tvMessageContent)).getText().toString());
        // An alert has only a confirm button, so the cancel button is hidden.
        assertEquals(View.GONE, alert.requireView().findViewById(R.id.tvMessageCancel).getVisibility());
        alert.requireView().findViewById(R.id.tvMessageConfirm).performClick();
        // Confirming the dialog confirms the JsResult, so its callback sees true.
        assertEquals(true, answer[0]);

        // Lets the alert's dismissal finish first; both dialogs use the same tag, so the lookup
        // could otherwise return the closing alert.
        idle(100);
        JsResult asked = new JsResult(r -> answer[0] = r.getResult());
        chrome.onJsConfirm(web, web.getUrl(), "确定删除吗?", asked);
        idle(100);
        DialogFragment confirm = dialog(fragment);
        assertEquals(View.VISIBLE, confirm.requireView().findViewById(R.id.tvMessageCancel).getVisibility());
        confirm.requireView().findViewById(R.id.tvMessageCancel).performClick();
        // Cancelling the confirm dialog must cancel the JsResult, read here from its shadow.
        assertTrue(Shadows.shadowOf(asked).wasCancelled());

        ((WebFragment.JavaScriptInterface) Shadows.shadowOf(web).getJavascriptInterface("android")).closeWindow();
        // The page script's bridge is registered under the name "android"; its closeWindow call
        // must finish the host activity.
        assertTrue(host.isFinishing());
    }

    /**
     * Alert and confirm are both tagged "MessageDialog" in the fragment's child manager; this
     * returns null when none is shown.
     */
    private static DialogFragment dialog(WebFragment fragment) {
        return (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("MessageDialog");
    }
}
