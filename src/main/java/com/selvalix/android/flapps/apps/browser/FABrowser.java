/*
 * Builds the view of a floating web browser: it inflates a lite or full layout, configures its
 * FaCustomWebView, and routes URL entry, back and reload buttons, downloads, long-press menus and
 * JavaScript dialogs into the floating-window dialog classes. getBrowserView is the entry point.
 * Its WebViewClient injects a script after each page load, and the WebChromeClient turns that
 * script's alert() messages into a native picker whose choice is written back through a
 * javascript: URL. Fullscreen video goes through onShowCustomViewImpl and onHideCustomViewImpl2,
 * which share the static videoIsPlaying flag and a per-view FullscreenVideoHolder.
 * ImageActionHandler receives the link address of a long-pressed image and offers open, copy and
 * download actions.
 */
package com.selvalix.android.flapps.apps.browser;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.apps.BrowserApp;
import com.selvalix.android.flapps.apps.appdescriptors.BrowserDescriptor;
import com.selvalix.android.flapps.apps.clipboard.ClipboardMenu;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.selvalix.android.flapps.apps.dialogs.AdapterListDialog;
import com.selvalix.android.flapps.apps.dialogs.AppListDialog;
import com.selvalix.android.flapps.apps.dialogs.MessageDialog;
import com.selvalix.android.flapps.apps.dialogs.PromptDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.apps.dialogs.YesNoDialog;
import com.selvalix.android.flapps.apps.filebrowser.FileChooserWindow;
import com.selvalix.android.flapps.common.HistoryAdapter;
import com.selvalix.android.flapps.common.InstantAutoComplete;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members. Per-browser state lives in the locals and anonymous listeners that
 * getBrowserView creates; the one exception is videoIsPlaying, which all browser views in the
 * process share.
 */
@SuppressLint("NewApi")
public class FABrowser {

    /**
     * Shared by every browser view in the process. It is set to true while a custom (fullscreen)
     * video view is shown and reset on every hide, close or failure path. While it is true,
     * onShowCustomViewImpl rejects a second video with an error dialog.
     */
    private static boolean videoIsPlaying = false;


    /**
     * Convenience overload that passes a null WebViewInitializer, so no early hook runs on the
     * WebView before the settings below are applied.
     */
    public static View getBrowserView(final Context context, final ClipboardMenu clipboardMenu, final AppWindowBase appWindow, final boolean fullView, final boolean backButtons, final String url, final BrowserCallbacks callbacks, final String browserId) {
        return getBrowserView(context, clipboardMenu, null, appWindow, fullView, backButtons, url, callbacks, browserId);
    }


    /**
     * Returns the inflated root view with its WebView fully wired. fullView picks the layout with
     * a URL field and history suggestions. backButtons only toggles the visibility of the back and
     * reload buttons. A non-null url is loaded at the end. callbacks may be null, and every use of
     * it is null-checked. All listeners capture the final locals of this call, so each returned
     * view carries its own independent state.
     */
    @SuppressLint("JavascriptInterface")
    public static View getBrowserView(final Context context, final ClipboardMenu clipboardMenu, final WebViewInitializer initializer, final AppWindowBase appWindow, final boolean fullView, final boolean backButtons, final String url, final BrowserCallbacks callbacks, final String browserId) {

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View browserView;
        boolean fullLayout = false;

        boolean liteBrowser = true;

        // The lite layout has no URL field but has an indeterminate loading bar. The full layout
        // has the URL field with history. liteBrowser simply mirrors !fullView.
        if (!fullView) {
            browserView = inflater.inflate(R.layout.app_02_browser_lite, null);
        } else {
            browserView = inflater.inflate(R.layout.app_02_browser_full, null);
            liteBrowser = false;
        }

        // Returned later from getVideoLoadingProgressView, so the platform shows this frame while
        // a fullscreen video is buffering.
        final FrameLayout videoLayout = (FrameLayout) browserView.findViewById(R.id.browser_videoProgress);
        final FaCustomWebView webView = (FaCustomWebView) browserView.findViewById(R.id.browser_webView);
        final ProgressBar webProgressBar = (ProgressBar) browserView.findViewById(R.id.browser_progressBar);

        InstantAutoComplete urlField = null;
        EditText urlFieldEdit = null;
        ImageButton backButton = null;
        ImageButton reloadButton = null;
        ProgressBar infiniteBar = null;

        // One holder per browser view. It records the VideoView and callback of the fallback video
        // player so that hide and close paths can stop playback. It is handed to the window's
        // destroy registration and later receives the chrome client.
        FullscreenVideoHolder videoHolder = new FullscreenVideoHolder();

        // The initializer sees the WebView before any setting below is applied. Any setting it
        // changes that is also set in this method gets overwritten.
        if (initializer != null) {
            initializer.onWebViewReady(webView);
        }

        appWindow.registerOnDestroy(videoHolder);

        if (fullView) {
            fullLayout = true;
        }

        // The URL field exists only in the full layout. It gets the shared long-click clipboard
        // menu, and urlFieldEdit aliases it so later listeners can work through the plain EditText
        // type.
        if (fullLayout) {
            urlField = (InstantAutoComplete) browserView.findViewById(R.id.browser_urlField);
            EditTextMenu.attachLongClickMenu(urlField, appWindow, context);
            urlFieldEdit = urlField;
        }

        // Both branches look the buttons up. When backButtons is false they are only hidden (GONE)
        // but stay non-null, so the click listeners attached further down are still installed on
        // them.
        if (backButtons) {
            backButton = (ImageButton) browserView.findViewById(R.id.browser_backButton);
            reloadButton = (ImageButton) browserView.findViewById(R.id.browser_reloadButton);
        } else {
            backButton = (ImageButton) browserView.findViewById(R.id.browser_backButton);
            reloadButton = (ImageButton) browserView.findViewById(R.id.browser_reloadButton);
            if (backButton != null) {
                backButton.setVisibility(View.GONE);
            }
            if (reloadButton != null) {
                reloadButton.setVisibility(View.GONE);
            }
        }



        // Only the lite layout is searched for the indeterminate bar. In the full layout
        // loadingBar stays null, and onPageFinished never toggles it.
        if (liteBrowser) {
            infiniteBar = (ProgressBar) browserView.findViewById(R.id.browser_infiBar);
        }

        if (urlField == null) {
            urlFieldEdit = null;
        }

        if (backButton == null) {
            backButton = null;
        }

        if (reloadButton == null) {
            reloadButton = null;
        }

        if (infiniteBar == null) {
            infiniteBar = null;
        }

        // JavaScript must stay enabled. The select-interception script injected in onPageFinished
        // and the javascript: URL that writes the chosen option back both depend on it.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // BrowserTweaks runs between the settings, so any setting it changes that is repeated
        // below (wide viewport, zoom, storage, multiple windows) ends up with the value set in
        // this method.
        BrowserTweaks.applyToWebView(webView);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        // Exposes a MenuAdapterFactory instance to page scripts under the global name FA.
        webView.addJavascriptInterface(new MenuAdapterFactory(context), "FA");
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // This later call is the one that takes effect. Together with allowing scripts to open
        // windows, it lets window.open and target links reach onCreateWindow in the chrome client.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Geolocation permission data is stored under the app's private files directory.
        webView.getSettings().setGeolocationDatabasePath(context.getFilesDir().getPath());
        webView.clearCache(true);


        // In the full layout the history adapter is first handed to the caller through
        // onHolderReady, then bound to the URL field. A threshold of 1 shows suggestions after the
        // first typed character. A picked suggestion loads the URL stored in the row view's tag;
        // any failure, such as a missing tag, is silently ignored.
        if (fullView) {
            final HistoryAdapter historyAdapter = new HistoryAdapter(context);
            if (callbacks != null) {
                callbacks.onHolderReady(historyAdapter);
            }

            urlField.setAdapter(historyAdapter);
            urlField.setThreshold(1);
            urlField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View v,
                                        final int pos, final long id) {
                    try {
                        webView.loadUrl(v.getTag().toString());
                    } catch (Exception e) {

                    }
                }
            });
        }

        if (url != null) {
            webView.getSettings().setLoadWithOverviewMode(true);
        } else {
            webView.getSettings().setLoadWithOverviewMode(true);
        }


        // A long press asks the WebView what was touched. Links get a two-entry menu. Images ask
        // for the surrounding link asynchronously and show their menu from ImageActionHandler.
        // Other targets get no menu.
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The hit test describes the element under the last touch. For anchor types
                // getExtra is the link address, and for image types it is the image address.
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult.getType() == WebView.HitTestResult.ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    System.out.println("OnLongClick -> Link");

                    final AppListDialog.AppEntry i1 = new AppListDialog.AppEntry("open_in_new", context.getString(R.string.app_browser_dialog_open_in_new), R.drawable.gic_action_arrow_right_gray);
                    final AppListDialog.AppEntry i2 = new AppListDialog.AppEntry("copy_link", context.getString(R.string.app_browser_dialog_copy_link), R.drawable.ic_action_copy_gray);
                    final List<AppListDialog.AppEntry> apps = new ArrayList<>();
                    apps.add(i1);
                    apps.add(i2);

                    AppListDialog dialog = new AppListDialog(context, appWindow, apps);
                    dialog.setMessage(context.getString(R.string.app_browser_dialog_link_title));
                    dialog.setCallback(new ResultListener() {
                        @Override
                        public void onResult(Object value) {
                            if (value != null) {
                                if (value.equals("copy_link")) {
                                    try {
                                        // Uses the legacy android.text.ClipboardManager API. Any
                                        // failure while copying is swallowed, so the toast only
                                        // appears when setText succeeded.
                                        android.text.ClipboardManager clip = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clip.setText(hitTestResult.getExtra());
                                        Toast.makeText(context, context.getString(R.string.common_copied), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {

                                    }
                                }
                                // Opening in a new window is a request to FloatingService with
                                // APPID "browser" and the link as APPDATA. The current browser
                                // keeps its page.
                                if (value.equals("open_in_new")) {
                                    Intent intent = new Intent(context, FloatingService.class);
                                    intent.putExtra("APPID", "browser");
                                    intent.putExtra("APPDATA", hitTestResult.getExtra());
                                    context.startService(intent);
                                }

                            }
                        }
                    });
                    dialog.showDialog();

                } else if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    FaLog.debug("OnLongClick -> Image");

                    // The handler is created on the current (UI) thread. requestFocusNodeHref
                    // fills the message's data bundle with a "url" entry, which is null when the
                    // image is not inside a link, and sends it to ImageActionHandler, where the
                    // dialog is built.
                    Message m = new ImageActionHandler(appWindow, context, hitTestResult.getExtra()).obtainMessage();
                    webView.requestFocusNodeHref(m);
                }
                // Returning false does not consume the long press, so the WebView's own long-press
                // handling still runs after the menu is shown.
                return false;
            }
        });
        // Every page download goes to the system DownloadManager over Wi-Fi or mobile data. No
        // dialog is shown, and failures are only printed.
        webView.setDownloadListener(new DownloadListener() {


            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimeType,
                                        final long contentLength) {

                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    String name = url;
                    int idx = url.lastIndexOf('/');
                    if(idx != -1) {
                        name = url.substring(idx + 1);
                    }

                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                    // If the public Downloads folder cannot be created or targeted, the exception
                    // is ignored and the request is enqueued without an explicit destination.
                    try {
                        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        f.mkdirs();
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    } catch (Exception ex) {
                    }
                    // Tweaks are applied last, so they can override the network types and
                    // destination set above.
                    BrowserTweaks.applyToDownload(request);

                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        });

        // Final copies of the optional widgets, needed for capture by the anonymous listeners.
        // Both can be null depending on the layout.
        final EditText urlEdit = urlFieldEdit;
        final ProgressBar loadingBar = infiniteBar;

        webView.setWebViewClient(new WebViewClient() {

            // Returns true in every case, so the WebView never navigates on its own. http, https,
            // file, javascript and about URLs are loaded here, gated by callbacks.shouldHandle
            // when callbacks exist. Any other scheme, such as "mailto:a@b", goes to a system
            // chooser, and then callbacks.onDismiss is called.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    final String url) {

                if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("file://") || url.toLowerCase().startsWith("javascript:") || url.toLowerCase().startsWith("about")) {
                    if (callbacks != null) {
                        if (callbacks.shouldHandle(context, url)) {
                            view.loadUrl(url);
                        }
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is needed because the context can be a service rather than an
                    // activity. The chooser wrapper needs the flag too, since it is the intent
                    // actually started.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooserIntent = Intent.createChooser(i, context.getString(R.string.common_openwith));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooserIntent);
                    if (callbacks != null) {
                        callbacks.onDismiss();
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url,
                                      final Bitmap favicon) {
                // Shows the URL as soon as loading starts. On API 17 and later, setText(url,
                // false) fills the field without running the autocomplete filter, so no history
                // dropdown pops up.
                super.onPageStarted(view, url, favicon);
                if (urlEdit != null) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        ((AutoCompleteTextView)urlEdit).setText(url, false);
                    } else {
                        urlEdit.setText(url);
                    }
                }

            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // After the default handling, a script is injected that, every 100 ms, re-attaches
                // an onmousedown handler to every select element; reinjection clears the previous
                // interval first. A tap stores the element in window.globalCaller, serialises it,
                // alerts it and cancels the native popup. Tokens end with ":~:" and fields are
                // split by ":|:". For example, a select with options A and B gives
                // "LWISELECT~~~SS:~:I:0:|:A:|:null:~:I:1:|:B:|:null:~:SE:~:", where null is the
                // missing disabled attribute.
                super.onPageFinished(view, url);

                // Intercepts taps on <select> elements and reports their options through alert()
                view.loadUrl("javascript:if (lwiMyInt) { clearInterval(lwiMyInt); } var lwiMyInt = setInterval(function() { var lwiT = function(obj, text, call) { if (obj instanceof HTMLSelectElement) text += 'SS:~:'; if (obj instanceof HTMLOptGroupElement) text += 'GS:' + obj.getAttribute('label') + ':|:' + obj.getAttribute('disabled') + ':~:'; var list = obj.childNodes; for(var w1 = 0;w1 < list.length; w1++) { if (list[w1] instanceof HTMLOptGroupElement) text = call(list[w1], text); if (list[w1] instanceof HTMLOptionElement) text += 'I:' + list[w1].index + ':|:' + list[w1].text + ':|:' + list[w1].getAttribute('disabled') + ':~:'; } if (obj instanceof HTMLOptGroupElement) text += 'GE:~:'; if (obj instanceof HTMLSelectElement) text += 'SE:~:'; return text; }; var elms = document.getElementsByTagName('select');for(i = 0;i < elms.length; i++) { elms[i].onmousedown = function(e) { var caller = e.target || e.srcElement; window.globalCaller = caller;var text = lwiT(caller, '', lwiT); alert('LWISELECT~~~' + text); e.preventDefault(); return false; } } }, 100);");

                // The URL is set again on finish because redirects can change it after
                // onPageStarted.
                if (urlEdit != null) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        ((AutoCompleteTextView)urlEdit).setText(url, false);
                    } else {
                        urlEdit.setText(url);
                    }
                }
                // The lite layout's loading bar is hidden after the first finished page. The
                // WebView is then made visible only if its tag is null, so a non-null tag keeps it
                // hidden.
                if (loadingBar != null) {


                    if (loadingBar.getVisibility() == View.VISIBLE) {
                        loadingBar.setVisibility(View.GONE);
                        if (webView.getTag() == null) {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only the lite layout, which has no URL field, reports errors, with a dialog
                // showing the failing URL. The full layout shows no error dialog.
                if (urlEdit == null) {
                    MessageDialog dialog = new MessageDialog(context, appWindow);
                    dialog.setMessage(failingUrl);
                    dialog.setMessage2(context.getString(R.string.app_browser_error));
                    dialog.setCallback(new ResultListener() {
                        @Override
                        public void onResult(Object value) {

                        }
                    });
                    dialog.showDialog();
                }
            }

        });


        final View rootView = browserView;


        WebChromeClient webChromeClient = new WebChromeClient() {

            // A page calling window.close() closes the whole floating window, not just the page.
            @Override
            public void onCloseWindow(WebView window) {
                System.out.println("OnWindowClose");
                super.onCloseWindow(window);
                appWindow.closeWindow();
            }

            // Serves window.open and target links by creating a complete new floating BrowserApp
            // window through its descriptor, using a themed context from the running
            // FloatingService. The new app's WebView is handed to the platform through the
            // WebViewTransport in resultMsg. Returning true tells the WebView that a window is
            // being supplied.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                System.out.println("OnCreateWindow");

                Context ctx = FloatingService.getThemedContext(FloatingService.instance);
                BrowserDescriptor descriptor = new BrowserDescriptor(ctx);

                BrowserApp newApp = (BrowserApp) descriptor.createItem();
                newApp.setUseHomepage(false);
                FloatWindow wnd = newApp.createWindow(null);
                if (wnd != null) {
                    wnd.applyLayout();
                }

                final WebView newView = newApp.getWebView();
                // The transport handoff is posted, so it runs after this callback has returned
                // true. sendToTarget must follow setWebView, or the platform receives an empty
                // transport.
                view.post(new Runnable() {

                                      @Override
                                      public void run() {

                                          WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                                          transport.setWebView(newView);
                                          resultMsg.sendToTarget();
                                      }
                                  }
                );
                return true;
            }

            // The page is allowed the location only on an explicit "yes". A dismissed dialog
            // (null) counts as a refusal. The retain argument is false, so the same origin is
            // asked again next time.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                System.out.println("OnGeolocationPermissionShowPrompt");
                YesNoDialog dialog = new YesNoDialog(context, appWindow);
                dialog.setMessage(origin);
                dialog.setMessage3("This page wants to use your location.");
                dialog.setButtonLabels(context.getString(R.string.common_confirm), context.getString(R.string.common_cancel));
                dialog.setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        boolean allow = value != null && value.equals("yes");
                        callback.invoke(origin, allow, false);
                    }
                });
                dialog.showDialog();
            }

            // Fullscreen requests such as HTML5 video go to onShowCustomViewImpl together with
            // this view's root and holder, so the video is shown inside the floating window rather
            // than over the whole screen.
            @Override
            public void onShowCustomView(final View view, final CustomViewCallback viewCallback) {
                FaLog.info("onShowCustomView: {}", webView);
                onShowCustomViewImpl(appWindow, rootView, view, viewCallback, videoHolder);
            }

            // Hiding uses onHideCustomViewImpl2, which restores the browser controls and resumes
            // the WebView. onHideCustomViewImpl would destroy the WebView instead.
            @Override
            public void onHideCustomView() {
                FaLog.info("onHideCustomView: {}", webView);
                onHideCustomViewImpl2(rootView, videoHolder);

            }

            @Override
            public View getVideoLoadingProgressView() {
                return videoLayout;
            }

            // The callback is registered with FileChooserWindow together with the window, and the
            // value it returns is passed as APPDATA to the "upload_file" app in FloatingService.
            // Returning true makes this code responsible for eventually invoking filePathCallback;
            // the WebView does not call it.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("Browser", "onShowFileChooser");
                Intent intent = new Intent(context, FloatingService.class);
                intent.putExtra("APPID", "upload_file");
                intent.putExtra("APPDATA", FileChooserWindow.registerCallback(filePathCallback, appWindow));
                context.startService(intent);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title is forwarded to the caller together with the WebView's current
                // URL.
                super.onReceivedTitle(view, title);
                if (callbacks != null) {
                    callbacks.onPageMessage(title, view.getUrl());
                }
            }

            // Always returns true, so the WebView never shows its own alert. The checks run in
            // order: clipboard bridge messages, then the "LWIM: " prefix, then select pickers,
            // then a plain dialog. Every path confirms the result; a plain alert does so only when
            // its dialog closes, and until then the page script stays blocked.
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {

                if (message != null) {
                    // The clipboard menu gets the first chance at every alert text. A message it
                    // handles is confirmed at once and never reaches the prefixes below.
                    if (clipboardMenu != null) {
                        boolean handled = clipboardMenu.handleBridgeMessage(message);
                        if (handled) {
                            result.confirm();
                            return true;
                        }
                    }
                    // The whole message, prefix included, overwrites test.html in the public
                    // Downloads folder. Write errors are ignored, and the alert is confirmed
                    // either way.
                    if (message.startsWith("LWIM: ")) {

                        try {


                            FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test.html"));
                            fos.write(message.getBytes());
                            fos.close();
                        } catch (Exception e) {
                        }
                        result.confirm();
                    } else if (message.startsWith("LWISELECT~~~")) {
                        // Native picker for a <select> element reported by the injected script
                        final BaseAdapter adapter = MenuAdapterFactory.createAdapter(context, message);
                        // The adapter is parsed by MenuAdapterFactory from the raw alert text, and
                        // its items are SelectOption objects carrying the option index and
                        // disabled state.
                        final AdapterListDialog dialog = new AdapterListDialog(context, appWindow, adapter);
                        dialog.setMessage(context.getString(R.string.common_please_select));
                        // Clicking a disabled option, or an entry whose index is -1, does nothing
                        // and keeps the dialog open. Only a real option closes it.
                        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                SelectOption opt = (SelectOption)parent.getAdapter().getItem(position);
                                if (!opt.isDisabled()) {
                                    if (opt.getIndex() != -1) {
                                        // Writes the choice back to the element saved by the
                                        // injected script and fires a 'change' event that does not
                                        // bubble but can be cancelled, so page handlers react as
                                        // if the user had picked it. For example, index 1 gives
                                        // "selectedIndex=1".
                                        view.loadUrl("javascript:window.globalCaller.selectedIndex=" + opt.getIndex() + ";var evt = document.createEvent('HTMLEvents');evt.initEvent('change', false, true);window.globalCaller.dispatchEvent(evt);");
                                        dialog.closeWindow();
                                    }
                                }
                            }
                        });
                        dialog.setCallback(new ResultListener() {
                            @Override
                            public void onResult(Object value) {

                            }
                        });
                        dialog.showDialog();
                        // Confirmed at once, so the page script continues while the picker is
                        // open. The selection arrives later through the javascript: URL above.
                        result.confirm();
                    } else {

                        MessageDialog dialog = new MessageDialog(context, appWindow);
                        dialog.setMessage(url);
                        dialog.setMessage2(message);
                        dialog.setCallback(new ResultListener() {
                            @Override
                            public void onResult(Object value) {
                                result.confirm();
                            }
                        });
                        dialog.showDialog();
                    }
                } else {
                    result.confirm();
                }

                return true;
            }

            // JavaScript confirm() returns true only when "yes" is chosen. A dismissed dialog
            // (null) and any other value both cancel, so confirm() returns false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {

                YesNoDialog dialog = new YesNoDialog(context, appWindow);
                dialog.setMessage(url);
                dialog.setMessage3(message);
                dialog.setButtonLabels(context.getString(R.string.common_confirm), context.getString(R.string.common_cancel));
                dialog.setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        if (value == null) {
                            result.cancel();
                            return;
                        }
                        if (value.equals("yes")) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                });
                dialog.showDialog();

                return true;
            }

            // The page's message is shown as the field hint. A dismissed prompt cancels, so
            // prompt() returns null in the page; otherwise the entered value's toString() becomes
            // prompt()'s return value.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                PromptDialog prompt = new PromptDialog(context, appWindow);
                prompt.setMessage(url);
                prompt.setHint(message);
                prompt.setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        if (value == null) {
                            result.cancel();
                            return;
                        }
                        result.confirm(value.toString());
                    }
                });
                prompt.showDialog();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to FaLog as source, line and message. The default
                // handling still runs afterwards.
                FaLog.info("JS: [{}:{}] {}", consoleMessage.sourceId(),consoleMessage.lineNumber(), consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            // The horizontal progress bar tracks page progress: it is hidden at exactly 100 and
            // shown for any other value.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                webProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    webProgressBar.setVisibility(View.GONE);
                } else {
                    webProgressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        // The holder receives the chrome client after it is installed on the WebView.
        videoHolder.setChromeClient(webChromeClient);

        if (urlFieldEdit != null) {
            urlFieldEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            // Any ENTER key event turns the trimmed text into a URL with createURL, loads it and
            // hides the soft keyboard. The event is reported as consumed only for ENTER, so other
            // keys still type normally.
            urlFieldEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean stat = false;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        final String url = createURL(urlEdit.getText().toString().trim());
                        webView.loadUrl(url);
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        stat = true;
                    }
                    return stat;
                }
            });
            urlFieldEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's action key (Go, Done) takes the same path, and the action is
                    // always reported as handled.
                    final String url = createURL(urlEdit.getText().toString());
                    webView.loadUrl(url);
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
            });
        }

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Back only moves within this WebView's history. With no history the press
                    // does nothing, and the window stays open.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }

        if (reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Any failure during reload is swallowed silently.
                    try {
                        webView.reload();
                    } catch (Exception e) {

                    }

                }
            });
        }

        // The initial URL is loaded after all clients and listeners are installed, so the first
        // page already goes through them. The URL field is filled without filtering, so no
        // suggestion list opens. With a null url nothing is loaded here.
        if (url != null) {
            webView.loadUrl(url);
            if (urlField != null) {
                if (Build.VERSION.SDK_INT >= 17) {
                    ((AutoCompleteTextView)urlField).setText(url, false);
                } else {
                    urlField.setText(url);
                }
            }
        }

        return browserView;
    }



    private static String createURL(String url) {
        if (url.contains("://")) {
            // It's a full url
        } else {
            if (url.contains(" ")) {
                // It's a search phrase
                try {
                    url = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.contains(".")) {
                // It's an address - maybe.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
            } else {
                try {
                    url = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }


    /**
     * Logs a view tree under the tag STRUCTURE, recursing through child views. Groups are prefixed
     * "+" and leaves "-", and each level adds two spaces. For example, a root group holding one
     * TextView logs "+root" and then "  -TextView".
     */
    public static void structure(View view, int spaces) {
        String spc = "";
        for (int cnt=0; cnt < spaces; cnt++) {
            spc += " ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            Log.e("STRUCTURE", spc + "+" + view.toString());
            for (int cnt=0; cnt < vg.getChildCount(); cnt++) {
                structure(vg.getChildAt(cnt), spaces + 2);
            }
        } else {
            Log.e("STRUCTURE", spc + "-" + view.toString());
        }
    }


    /**
     * Ends a fullscreen video and then tears down the browser's WebView: it stops and suspends any
     * fallback VideoView, tells the platform the custom view is hidden, clears the holder, pauses
     * the WebView, detaches it from its parent, and destroys it. Afterwards this browser view has
     * no usable WebView.
     */
    public static void onHideCustomViewImpl(View browserView, FullscreenVideoHolder videoHolder) {

        videoIsPlaying = false;

        if (videoHolder != null) {
            try {
                // Both Exception and Error from stopPlayback or suspend are swallowed, so the
                // callback and holder are still reset below.
                if (videoHolder.getVideoView() != null) {
                    videoIsPlaying = false;
                    try {
                        videoHolder.getVideoView().stopPlayback();
                        videoHolder.getVideoView().suspend();
                    } catch (Exception e) {

                    } catch (Error e) {

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (videoHolder.getViewCallback() != null) {
                    videoHolder.getViewCallback().onCustomViewHidden();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoHolder.setFullscreenView(null, null);

        }
        try {
            WebView w = (WebView) browserView.findViewById(R.id.browser_webView);
            // onPause is invoked reflectively on the found WebView, and any failure is ignored.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(w, (Object[]) null);
        } catch (Exception e) {

        }
        try {
            final WebView webView = (WebView) browserView.findViewById(R.id.browser_webView);
            try {
                ((ViewGroup)webView.getParent()).removeView(webView);
            } catch (Exception e) {

            }

            webView.freeMemory();
            webView.clearCache(true);
            webView.destroy();

        } catch (Exception e) {

        }
        System.gc();
    }

    /**
     * Ends a fullscreen video without losing the page. It uses the same stop, callback and holder
     * steps as onHideCustomViewImpl, then shows the WebView, header and back button again, empties
     * and hides the video container, and resumes the WebView.
     */
    public static void onHideCustomViewImpl2(View browserView, FullscreenVideoHolder videoHolder) {

        videoIsPlaying = false;

        if (videoHolder != null) {
            try {
                if (videoHolder.getVideoView() != null) {
                    videoIsPlaying = false;
                    try {
                        videoHolder.getVideoView().stopPlayback();
                        videoHolder.getVideoView().suspend();
                    } catch (Exception e) {

                    } catch (Error e) {

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (videoHolder.getViewCallback() != null) {
                    videoHolder.getViewCallback().onCustomViewHidden();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoHolder.setFullscreenView(null, null);

        }
        try {
            View webView = browserView.findViewById(R.id.browser_webView);
            View header = browserView.findViewById(R.id.browser_header);
            View buttons = browserView.findViewById(R.id.browser_backButton);
            // The restore here mirrors what onShowCustomViewImpl hid. The header and back button
            // may be missing in a layout, so each is null-checked.
            webView.setVisibility(View.VISIBLE);
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (buttons != null) {
                buttons.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Removing all children drops whatever onShowCustomViewImpl added: the platform video
            // view, or the fallback VideoView with its overlay, seek bar, spinner and close
            // button.
            RelativeLayout mainLayout = (RelativeLayout) browserView.findViewById(R.id.browser_video);
            mainLayout.setVisibility(View.GONE);
            mainLayout.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WebView w = (WebView) browserView.findViewById(R.id.browser_webView);
            // The WebView is resumed reflectively to match the pause done before fallback
            // playback. Failures are ignored.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(w, (Object[]) null);
        } catch (Exception e) {

        }
        System.gc();
    }

    /**
     * Shows a fullscreen video inside the browser view. If a video is already playing anywhere,
     * the request is refused. On Lollipop and later, a FrameLayout video view is embedded directly
     * over the hidden WebView. Otherwise the video URI is read by reflection and played in a
     * VideoView built here, with tap-to-pause, seeking and a close button.
     */
    public static void onShowCustomViewImpl(final AppWindowBase appWindow, final View browserView, final View video, final WebChromeClient.CustomViewCallback viewCallback, final FullscreenVideoHolder videoHolder) {

        if (videoIsPlaying) {
            // The refused request is ended 10 ms later, outside the platform's onShowCustomView
            // call. That runnable also resets videoIsPlaying.
            browserView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    videoIsPlaying = false;
                    viewCallback.onCustomViewHidden();
                }
            }, 10);
            MessageDialog dialog = new MessageDialog(browserView.getContext(), appWindow);
            dialog.setMessage(browserView.getContext().getString(R.string.common_error));
            dialog.setMessage2(browserView.getContext().getString(R.string.app_browser_video_already_playing));
            dialog.setCallback(new ResultListener() {

                @Override
                public void onResult(Object value) {
                }
            });
            dialog.showDialog();
        } else {
            // The platform's own video view is reused. The WebView, header and back button are
            // hidden, and the view is placed into the black browser_video container.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (video instanceof FrameLayout)) {

                try {
                    FaLog.info("FrameLayout View type.");


                    videoIsPlaying = true;
                    View webView = browserView.findViewById(R.id.browser_webView);
                    RelativeLayout mainLayout = (RelativeLayout) browserView.findViewById(R.id.browser_video);
                    View header = browserView.findViewById(R.id.browser_header);
                    View buttons = browserView.findViewById(R.id.browser_backButton);
                    webView.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (buttons != null) {
                        buttons.setVisibility(View.GONE);
                    }

                    // The video fills the container. The close button, added after it, sits above
                    // it in the top-right corner.
                    RelativeLayout.LayoutParams lpFill = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    lpFill.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lpFill.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mainLayout.addView(video, lpFill);
                    mainLayout.setBackgroundColor(0xFF000000);

                    RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    // The close icon comes from the theme attribute appIconClose. The TypedArray
                    // is recycled right after reading, as the platform requires.
                    int[] attrs = new int[] { R.attr.appIconClose };
                    TypedArray appIcoAttr = browserView.getContext().obtainStyledAttributes(attrs);
                    Drawable icon = appIcoAttr.getDrawable(0);
                    appIcoAttr.recycle();

                    ImageButton closeMe = new ImageButton(browserView.getContext());
                    closeMe.setImageDrawable(icon);
                    closeMe.setBackgroundColor(0x00000000);
                    mainLayout.addView(closeMe, lpBtn);

                    // The close button only resets the flag and notifies the callback. This
                    // handler does not restore the layout; that is done by onHideCustomViewImpl2
                    // when the chrome client's onHideCustomView runs.
                    closeMe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                videoIsPlaying = false;
                                viewCallback.onCustomViewHidden();
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {
                    // If building the embedded view fails, fullscreen is ended at once and the
                    // flag is cleared.
                    videoIsPlaying = false;
                    viewCallback.onCustomViewHidden();
                }
            } else {
                try {
                    WebView w = (WebView) browserView.findViewById(R.id.browser_webView);
                    // The WebView is paused reflectively before fallback playback. Each failure
                    // path below resumes it.
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(w, (Object[]) null);
                } catch (Exception e) {

                }
                String videoUrl = null;
                try {
                    // Reads the video URI from the hidden HTML5 full-screen surface view via reflection
                    Class videoSurfaceClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                    // this$0 is the synthetic field through which a Java inner-class instance
                    // refers to its enclosing instance. It is read from the video FrameLayout's
                    // focused child, and then mUri is read from the superclass of that enclosing
                    // type.
                    Field f = videoSurfaceClass.getDeclaredField("this$0");
                    f.setAccessible(true);

                    Object surfaceView = f.get(((FrameLayout)video).getFocusedChild());

                    f = f.getType().getSuperclass().getDeclaredField("mUri");
                    f.setAccessible(true);

                    Uri uri = (Uri) f.get(surfaceView);
                    videoUrl = uri.toString();
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                // Without a URI nothing can be played: fullscreen is ended, the WebView resumed
                // and a video error dialog shown.
                if (videoUrl == null) {
                    videoIsPlaying = false;
                    viewCallback.onCustomViewHidden();
                    try {
                        WebView w = (WebView) browserView.findViewById(R.id.browser_webView);
                        Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(w, (Object[]) null);
                    } catch (Exception e) {

                    }

                    MessageDialog dialog = new MessageDialog(browserView.getContext(), appWindow);
                    dialog.setMessage(browserView.getContext().getString(R.string.common_error));
                    dialog.setMessage2(browserView.getContext().getString(R.string.app_browser_video_error));
                    dialog.setCallback(new ResultListener() {
                        @Override
                        public void onResult(Object value) {

                        }
                    });
                    dialog.showDialog();
                } else {
                    // Hide the browser controls and play the video in an own view with a close button
                    final View webView = browserView.findViewById(R.id.browser_webView);
                    final View header = browserView.findViewById(R.id.browser_header);
                    final View buttons = browserView.findViewById(R.id.browser_backButton);
                    webView.setVisibility(View.GONE);
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (buttons != null) {
                        buttons.setVisibility(View.GONE);
                    }
                    // The container is shown with a black background, which stays until the
                    // VideoView is prepared.
                    RelativeLayout mainLayout = (RelativeLayout) browserView.findViewById(R.id.browser_video);
                    mainLayout.setVisibility(View.VISIBLE);
                    mainLayout.setBackgroundColor(0xFF000000);
                    final VideoView videoView = new VideoView(browserView.getContext());

                    // The video is centred at its natural size. The transparent tap overlay fills
                    // the container, and the seek bar starts hidden along the bottom edge.
                    RelativeLayout.LayoutParams lpVid = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpVid.addRule(RelativeLayout.CENTER_VERTICAL);
                    lpVid.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    RelativeLayout.LayoutParams lpFill = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    final SeekBar changeSeek = new SeekBar(browserView.getContext());
                    RelativeLayout.LayoutParams lpSeek = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpSeek.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    changeSeek.setVisibility(View.GONE);


                    // The flag and holder are set before playback starts, so any hide path,
                    // including onHideCustomViewImpl2, can find this VideoView and stop it.
                    videoIsPlaying = true;
                    videoHolder.setFullscreenView(videoView, viewCallback);

                    // Local holder for a position in milliseconds. The tap listener and the seek
                    // listener both read and write it, which a captured final int could not allow.
                    class MutableInt {
                        int value = 0;

                        private int getValue() {
                            return value;
                        }

                        private void setValue(int value) {
                            this.value = value;
                        }
                    }
                    final MutableInt mutableInt = new MutableInt();


                    // A transparent overlay above the video takes all taps. A tap while playing
                    // stores the position, pauses, and shows the seek bar with max equal to the
                    // duration. Dragging updates the stored value, and the next tap seeks to it
                    // and resumes. For example, paused at 30000, dragged to 45000, a tap calls
                    // seekTo(45000).
                    final TextView bg = new TextView(browserView.getContext());
                    bg.setText("");
                    bg.setClickable(true);
                    bg.setFocusable(true);
                    bg.setBackgroundColor(0x00000000);
                    bg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if(videoHolder.getVideoView().isPlaying()) {

                                    mutableInt.setValue(videoHolder.getVideoView().getCurrentPosition());
                                    videoHolder.getVideoView().pause();
                                    changeSeek.setMax(videoHolder.getVideoView().getDuration());
                                    changeSeek.setProgress(mutableInt.getValue());
                                    changeSeek.setVisibility(View.VISIBLE);
                                    // A new listener replaces the previous one on every pause.
                                    // Every change, from the user or from setProgress, overwrites
                                    // the stored position.
                                    changeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            mutableInt.setValue(progress);
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {

                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                        }
                                    });
                                } else {

                                    videoHolder.getVideoView().seekTo(mutableInt.getValue());
                                    videoHolder.getVideoView().start();
                                    changeSeek.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                              e.printStackTrace();
                            }
                        }
                    });

                    int[] attrs = new int[] { R.attr.appIconClose };
                    TypedArray appIcoAttr = browserView.getContext().obtainStyledAttributes(attrs);
                    Drawable icon = appIcoAttr.getDrawable(0);
                    appIcoAttr.recycle();

                    ImageButton closeMe = new ImageButton(browserView.getContext());
                    closeMe.setImageDrawable(icon);
                    closeMe.setBackgroundColor(0x00000000);

                    RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    // The indeterminate spinner is centred over the video and stays until
                    // onPrepared hides it.
                    final ProgressBar mProgress = new ProgressBar(browserView.getContext());
                    mProgress.setIndeterminate(true);

                    RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpProgress.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lpProgress.addRule(RelativeLayout.CENTER_VERTICAL);

                    // The order of addition is the drawing and touch order. The overlay lies above
                    // the video and spinner, so it receives taps, while the seek bar and close
                    // button lie above the overlay, so they remain usable.
                    mainLayout.addView(videoView, lpVid);
                    mainLayout.addView(mProgress, lpProgress);
                    mainLayout.addView(bg, lpFill);
                    mainLayout.addView(changeSeek, lpSeek);
                    mainLayout.addView(closeMe, lpBtn);

                    try {
                        videoView.setBackgroundColor(0xFF000000);
                        videoView.setMediaController(null);
                        videoView.setEnabled(true);
                        videoView.setClickable(false);
                        videoView.setFocusable(false);
                        // Returning true marks playback errors as handled, so no platform error
                        // dialog appears. The spinner then stays visible.
                        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								return true;
							}
                        });
                        videoView.setVideoPath(videoUrl);
                        // Once prepared, the spinner is hidden and the VideoView's black
                        // background is cleared so the video picture shows through.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                mProgress.setVisibility(View.GONE);
                                videoHolder.getVideoView().setBackgroundColor(0x00000000);
                            }
                        });
                        videoView.start();


                    } catch (Exception e) {
                    }


                    // Close performs the full teardown itself: it clears the flag, restores the
                    // browser controls, stops and suspends playback, clears the holder, empties
                    // and hides the container, notifies the platform, and resumes the WebView.
                    // Each step that can fail is isolated, so later steps still run.
                    closeMe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoIsPlaying = false;
                            webView.setVisibility(View.VISIBLE);
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (buttons != null) {
                                buttons.setVisibility(View.VISIBLE);
                            }
                            try {
                                videoHolder.getVideoView().stopPlayback();
                                videoHolder.getVideoView().suspend();
                            } catch (Exception e) {

                            } catch (Error e) {

                            }
                            videoHolder.setFullscreenView(null, null);
                            try {
                                mainLayout.removeAllViews();

                            } catch (Exception e) {

                            }
                            mainLayout.setVisibility(View.GONE);
                            try {
                                viewCallback.onCustomViewHidden();
                            } catch (Exception e) {

                            }
                            try {
                                WebView w = (WebView) browserView.findViewById(R.id.browser_webView);
                                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(w, (Object[]) null);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the result of WebView.requestFocusNodeHref for a long-pressed image. It is bound to
     * the thread that constructs it, the UI thread in the long-click listener, so the dialog is
     * built on that thread.
     */
    public static class ImageActionHandler extends Handler {

        /**
         * Address of the image itself, taken from the hit test when the handler was created. The
         * link address arrives separately in the message.
         */
        private String imageUrl = null;
        private Context context = null;
        private AppWindowBase window = null;

        public ImageActionHandler(AppWindowBase window, final Context context, final String imageUrl) {
            this.window = window;
            this.context = context;
            this.imageUrl = imageUrl;
        }

        @Override
        public void handleMessage(final Message msg) {
            // "url" is the href of a link around the image, or null for a plain image. A plain
            // image gets three image actions; a linked image gets two link actions first, then the
            // same three.
            final String url = (String) msg.getData().get("url");
            FaLog.debug("HANDLER-URL: {}", url);

            final List<AppListDialog.AppEntry> apps = new ArrayList<>();
            if (url == null) {
                final AppListDialog.AppEntry i1 = new AppListDialog.AppEntry("img_open_in_new", context.getString(R.string.app_browser_dialog_open_image_in_new), R.drawable.gic_action_arrow_right_gray);
                final AppListDialog.AppEntry i4 = new AppListDialog.AppEntry("img_download", context.getString(R.string.app_browser_dialog_download), R.drawable.gic_action_download_gray);
                final AppListDialog.AppEntry i5 = new AppListDialog.AppEntry("img_copy_link", context.getString(R.string.app_browser_dialog_copy_image_link), R.drawable.ic_action_copy_gray);
                apps.add(i1);
                apps.add(i4);
                apps.add(i5);
            } else {
                final AppListDialog.AppEntry j1 = new AppListDialog.AppEntry("url_open_in_new", context.getString(R.string.app_browser_dialog_open_in_new), R.drawable.gic_action_arrow_right_gray);
                final AppListDialog.AppEntry j2 = new AppListDialog.AppEntry("url_copy_link", context.getString(R.string.app_browser_dialog_copy_link), R.drawable.ic_action_copy_gray);
                final AppListDialog.AppEntry i1 = new AppListDialog.AppEntry("img_open_in_new", context.getString(R.string.app_browser_dialog_open_image_in_new), R.drawable.gic_action_arrow_right_gray);
                final AppListDialog.AppEntry i4 = new AppListDialog.AppEntry("img_download", context.getString(R.string.app_browser_dialog_download), R.drawable.gic_action_download_gray);
                final AppListDialog.AppEntry i5 = new AppListDialog.AppEntry("img_copy_link", context.getString(R.string.app_browser_dialog_copy_image_link), R.drawable.ic_action_copy_gray);
                apps.add(j1);
                apps.add(j2);
                apps.add(i1);
                apps.add(i4);
                apps.add(i5);
            }

            AppListDialog dialog = new AppListDialog(context, window, apps);
            dialog.setMessage(context.getString(R.string.app_browser_dialog_image_title));
            // Each key selects one action. The url_ actions use the link address and the img_
            // actions use the image address. Open actions start another floating browser through
            // FloatingService; copy failures are swallowed.
            dialog.setCallback(new ResultListener() {
                @Override
                public void onResult(Object value) {
                    if (value != null) {
                        if (value.equals("url_copy_link")) {
                            try {
                                android.text.ClipboardManager clip = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clip.setText(url);
                                Toast.makeText(context, context.getString(R.string.common_copied), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        }
                        if (value.equals("img_copy_link")) {
                            try {
                                android.text.ClipboardManager clip = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clip.setText(imageUrl);
                                Toast.makeText(context, context.getString(R.string.common_copied), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        }
                        if (value.equals("url_open_in_new")) {
                            Intent intent = new Intent(context, FloatingService.class);
                            intent.putExtra("APPID", "browser");
                            intent.putExtra("APPDATA", url);
                            context.startService(intent);
                        }
                        if (value.equals("img_open_in_new")) {
                            Intent intent = new Intent(context, FloatingService.class);
                            intent.putExtra("APPID", "browser");
                            intent.putExtra("APPDATA", imageUrl);
                            context.startService(intent);
                        }
                        if (value.equals("img_download")) {

                            // Image download runs on a new thread because network I/O is not
                            // allowed on the main thread. Its toasts are posted back through the
                            // window's view.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    File fileOut = null;

                                    try {
                                        FaLog.info("Downloading image: {}", imageUrl);
                                        URL u = new URL(imageUrl);
                                        HttpURLConnection c = (HttpURLConnection) u.openConnection();
                                        c.setRequestMethod("GET");
                                        c.setDoOutput(false);
                                        c.setDoInput(true);

                                        c.setConnectTimeout(60000);
                                        c.setReadTimeout(60000);

                                        String fName = u.getFile();
                                        int idx = fName.lastIndexOf("/");
                                        if (idx >= 0) {
                                            fName = fName.substring(idx);
                                        }

                                        fileOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Floating Apps Downloads/" + fName);
                                        if (!fileOut.getParentFile().exists()) {
                                            fileOut.getParentFile().mkdirs();
                                        }
                                        // An empty target file is created before the request is
                                        // read, so a failed transfer can leave a zero-length file
                                        // behind.
                                        if (!fileOut.exists()) {
                                            fileOut.createNewFile();
                                        }

                                        InputStream in = c.getInputStream();
                                        // The whole response is buffered in memory and written in
                                        // one go only after the stream ends. Memory use therefore
                                        // grows with the size of the image.
                                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                                        byte[] buf = new byte[4096];
                                        while (true) {
                                            int l = in.read(buf);
                                            if (l == -1) {
                                                break;
                                            }
                                            os.write(buf, 0, l);
                                        }
                                        in.close();

                                        FileOutputStream fos = new FileOutputStream(fileOut);
                                        fos.write(os.toByteArray());
                                        fos.close();

                                        // Toasts must be shown on the UI thread, so they are
                                        // posted to the floating window's view rather than shown
                                        // from this worker thread.
                                        window.getWindow().getView().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, context.getString(R.string.app_browser_downloaded), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        window.getWindow().getView().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, context.getString(R.string.app_browser_download_failed), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        // On failure the method returns here, so the media scan
                                        // below runs only for a file that was fully written.
                                        return;
                                    }
                                    try {
                                        // Make the saved picture visible to the media library
                                        MediaScannerConnection.scanFile(context, new String[]{fileOut.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });
                                    } catch (Exception e) {

                                    }
                                }
                            }).start();
                        }
                    }
                }
            });
            dialog.showDialog();
        }
    }

}
