/*
 * Base for every floating app: a subclass supplies the content view and a WindowDefaults, and this
 * class turns them into a FloatWindow. The caller first calls init with a context and header, then
 * createWindow, which loads the saved size and position for the header's app id and fills a
 * WindowState with this object as its listener. The window is later handed back through
 * registerWindow. bindBackButton wires the back key on the window's views to a configured action:
 * close, minimize, or go back in the last WebView found. The remaining methods are hooks with
 * default answers that subclasses override.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selvalix.android.flapps.apps.browser.FABrowser;
import com.selvalix.android.flapps.apps.browser.FaCustomWebView;
import com.selvalix.android.flapps.apps.browser.FullscreenVideoHolder;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.List;

public abstract class AppWindowBase {

    private static final Class[] clickableTypes = new Class[] { Button.class, ImageButton.class };
    private static final int[] settingsButtonIds = new int[] {
            R.id.window_settings,
            R.id.window_settings_min,
            R.id.window_close,
            R.id.window_close_min,
            R.id.window_minimize,
            R.id.window_minimize_min,
            R.id.window_maximize,
            R.id.window_custom_1
    };

    /**
     * context and header are set only by init, so getContext and getHeader return null before it
     * has been called.
     */
    private Context context = null;
    private AppItem header = null;
    /**
     * Set by registerWindow. closeWindow and the back key listener read it, so the back key
     * handling assumes a window has been registered.
     */
    private FloatWindow window = null;
    /**
     * Replaced with a new WindowState on every createWindow call.
     */
    private WindowState windowSettings = null;
    /**
     * Null until registerOnDestroy is called; destroyHolders hands it to FABrowser as is.
     */
    private FullscreenVideoHolder destroyListener = null;

    public void init(Context context, AppItem header) {
        this.header = header;
        this.context = context;
    }

    public AppItem getHeader() {
        return header;
    }

    public Context getContext() {
        return context;
    }

    public abstract View getView();

    public FloatWindow getWindow() {
        return window;
    }

    /**
     * Does nothing when no window has been registered. After closing,
     * FloatingLauncher.updateNotify runs so the launcher notification follows the change.
     */
    public void closeWindow() {
        if (window != null) {

            window.close();
            FloatingLauncher.updateNotify();
        }
    }

    /**
     * The window is stored before the windowRegistered hook runs, so an override can already use
     * getWindow.
     */
    public void registerWindow(FloatWindow window) {
        this.window = window;
        windowRegistered(window);
    }

    public WindowState getWindowSettings() {
        return windowSettings;
    }

    public abstract WindowDefaults getSettings();
    public FloatWindow createWindow(String appData) {
        // Uses FloatingService.instance rather than this object's context, so the service must
        // have been created before any window is built.
        WindowState tmpState = getSettings().loadSettings(FloatingService.instance, getHeader().getAppId());
        windowSettings = tmpState;
        windowSettings.context = getContext();
        windowSettings.listener = this;
        windowSettings.title = getHeader().getName();

        // Four app ids get a localized title from string resources instead of the header name;
        // every other id keeps getName.
        if (getHeader().getAppId().equals("video_selector")) {
            windowSettings.title = getContext().getString(R.string.dialog_select_video);
        }

        if (getHeader().getAppId().equals("image_selector")) {
            windowSettings.title = getContext().getString(R.string.dialog_select_image);
        }

        if (getHeader().getAppId().equals("pdf_selector")) {
            windowSettings.title = getContext().getString(R.string.dialog_select_docs);
        }

        if (getHeader().getAppId().equals("quicknote")) {
            windowSettings.title = getContext().getString(R.string.dialog_notes_one);
        }

        // flags receives the header's icon resource id.
        windowSettings.flags = getHeader().getIconRes();
        // The single appData string is copied into five fields, so every reader sees the same
        // value. It is null when the window is opened through openAppWindow or openHeaderWindow.
        windowSettings.label = windowSettings.appData = windowSettings.filePath = windowSettings.param = windowSettings.url = appData;
        windowSettings.view = getView();

        // getView is called once per createWindow. A null view yields null and no FloatWindow, and
        // callers check for that before applyLayout.
        if (windowSettings.view != null) {
            FloatWindow window = new FloatWindow(windowSettings);

            return window;
        }

        return null;
    }

    /**
     * Hook defaults: getIsDialog is false, getDialogParent is null, and getIsSettingsButton,
     * getIsClose, getIsMinimize and canClose are all true.
     */
    public boolean getIsDialog() {
        return false;
    }
    public AppWindowBase getDialogParent() { return null; };
    public abstract void destroy();
    public boolean getIsSettingsButton() { return true; };
    public boolean getIsClose() { return true; };

    public interface Callback {
        void execute();
    }

    public String getCurrentDescription() { return null; }

    public WindowMenu getContextMenu() {
        return null;
    }

    public void processContextMenu(MenuItem2 item) {

    }

    public boolean getIsMinimize() { return true; }

    public boolean canClose() { return true; }
    public void windowRegistered(FloatWindow window) {}

    public void registerOnDestroy(FullscreenVideoHolder holder) {
        destroyListener = holder;
    }
    /**
     * Passes the root view, and the holder from registerOnDestroy (which may be null), to
     * FABrowser.onHideCustomViewImpl.
     */
    public void destroyHolders(View rootView) {
        FABrowser.onHideCustomViewImpl(rootView, destroyListener);
    }


    /**
     * A non-static inner class, so each instance is created through an AppWindowBase instance.
     */
    public class CustomPart {
        public Drawable icon = null;
        public AppWindowBase.Callback action = null;
    }

    /**
     * Returns null by default; a subclass may return an icon paired with a callback.
     */
    public CustomPart getCustom1() {
        return null;
    }

    public List<String> getBackButtonExtraActions() { return null; }

    public String getOverrideBackButtonAction() {
        return null;
    }
    public String getInternalForBackButton() {
        return null;
    }

    /**
     * The override string wins if present. Otherwise the action is read from the "General"
     * preference ALLAPPS_BACKBUTTON_ followed by getInternalForBackButton, or by the app id when
     * that is null, with "nothing" as the default. For app id "notes" with no override, the key is
     * ALLAPPS_BACKBUTTON_notes.
     */
    public void bindBackButton(final View rootView) {


        final String overrideAction = getOverrideBackButtonAction();
        final String internalName_ = getInternalForBackButton();

        String action = overrideAction;
        if (action == null) {

            String internalName = internalName_;
            if (internalName == null) {

                // finally
                internalName = getHeader().getAppId();
            }

            action = FileSharedPreferences.getInstance(rootView.getContext(), "General").getString("ALLAPPS_BACKBUTTON_" + internalName, "nothing");

            // Guards against a stored null so that action.equals below cannot throw.
            if (action == null) {
                action = "nothing";
            }
        }

        // With "nothing", no listener is attached and the back key keeps its normal handling.
        if (!action.equals("nothing")) {

            final String action_ = action;

            // Deferred with post, so the walk runs on the UI thread after the current message,
            // over whatever hierarchy exists at that time.
            rootView.post(new Runnable() {

                // Recurses into children before testing the view itself. Matching views are the
                // window_content and window_main ids, EditText, WebView and FaCustomWebView; each
                // is made focusable in touch mode so it can receive key events.
                private void attachKeyListeners(View view) {
                    if (view instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup)view;
                        for (int i=0;i<vg.getChildCount();i++) {
                            attachKeyListeners(vg.getChildAt(i));
                        }
                    }

                    boolean attach = false;

                    if (view.getId() == R.id.window_content) {
                        attach = true;
                    }
                    if (view.getId() == R.id.window_main) {
                        attach = true;
                    }
                    if (view instanceof EditText) {
                        attach = true;
                    }
                    if (view instanceof WebView) {
                        attach = true;
                    }
                    if (view instanceof FaCustomWebView) {
                        attach = true;
                    }

                    if (attach) {
                        view.setFocusableInTouchMode(true);
                        view.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Only the first ACTION_DOWN of the back key acts and returns
                                // true. Key up, repeats and all other keys return false and pass
                                // on.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                                    // An open window menu takes priority: back dismisses it, and
                                    // the configured action waits for the next press.
                                    if (getWindow().isMenuOpen()) {
                                        getWindow().dismissMenu();
                                    } else {
                                        // An action string other than close, minimize or go_back
                                        // does nothing, but the event is still consumed.
                                        switch (action_) {
                                            case "close":
                                                closeWindow();
                                                break;
                                            case "minimize":
                                                getWindow().minimize();
                                                break;
                                            case "go_back":
                                                goBackInWebView(rootView);
                                                break;
                                        }
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }

                @Override
                public void run() {
                    attachKeyListeners(rootView);
                }
            });
        }
    }

    /**
     * Scratch result of findWebView, reset at the start of every goBackInWebView call.
     */
    private WebView backWebView = null;
    /**
     * If no WebView exists under the view, the press has no effect.
     */
    private void goBackInWebView(View view) {
        backWebView = null;
        findWebView(view);
        if (backWebView != null) {
            backWebView.goBack();
        }
    }
    /**
     * Depth-first walk in which children are visited before their parent and later matches
     * overwrite earlier ones, so the result is the last WebView in traversal order.
     */
    private void findWebView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i=0;i<vg.getChildCount();i++) {
                findWebView(vg.getChildAt(i));
            }
        }
        if (view instanceof WebView) {
            backWebView = (WebView)view;
        } else if (view instanceof FaCustomWebView) {
            backWebView = (WebView)view;
        }
    }
}
