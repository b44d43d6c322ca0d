/*
 * Floating note editor: a WebView runs the bundled note.html editor, while Note holds the page
 * texts, current page index and name, and saves them to a file. Java drives the page with
 * loadUrl("javascript:...") calls, and the page answers through alert() messages caught in
 * onJsAlert (INIT, CHANGE, STORE:, CUT: and clipboard bridge messages). Any action that needs the
 * current text goes through requestStore, which registers a PageAction under a random id and asks
 * the page to store; the STORE reply writes the text into the current page, saves, then runs that
 * action. Every save also refreshes open "notes" windows and the active-window list.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.activities.QLShareText;
import com.selvalix.android.flapps.apps.clipboard.ClipboardMenu;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.selvalix.android.flapps.apps.support.Note;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

public class App24_Note extends AppWindowBase {

	/**
	 * Keyed by the UUID sent with store(); an entry leaves when its STORE reply arrives or when
	 * sending the request throws.
	 */
	private HashMap<String, PageAction> pendingActions = new HashMap<>();

	public interface PageAction {

		/**
		 * Action to perform, after receiving store from page.
		 */
		void perform();
	}

	private String newNoteHint = null;
	private File noteFile = null;

	/**
	 * Set on CHANGE messages and local page edits, and cleared by saveNote and at the end of
	 * getView.
	 */
	private boolean dirty = false;

	private ClipboardMenu clipboardController = new ClipboardMenu();

	@Override
	public void destroy() {
		try { clipboardController.clear(); } catch (Exception ignored) { }
		if (editor == null) return;
		try {
			// Pauses the editor WebView when the window is destroyed; the early return covers a
			// window whose view was never built.
			Method method =  Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
			method.invoke(editor, (Object[])null);
		} catch (Exception ignored) {
			// ignore harmless exception
		}
	}

	private WebView editor = null;
	private EditText nameField = null;
	private TextView infoTextView = null;
	private Button bu_remove, bu_new, bu_next, bu_prev;

	private Note noteStore = null;
	
	@Override
	public String getCurrentDescription() {
		// Needs getView to have run first, since noteStore is null until then.
		return noteStore.getDisplayName(getContext());
	}

	@Override
	public WindowMenu getContextMenu() {

        // These type codes must match the local constants in processContextMenu.
        int MT_SHARE_TEXT = 5;
        int MT_NEW_WINDOW = 6;

		Context context = getContext();
		WindowMenu extras = new WindowMenu(context, this);
		clipboardController.addMenuItems(getContext(), extras, true);
		// Extra 0 shares the current page, extra 1 shares every page via serialize.
		extras.addItem(new MenuItem2(MT_SHARE_TEXT, getContext().getString(R.string.app_notes_share_page)).setExtra(0));
		extras.addItem(new MenuItem2(MT_SHARE_TEXT, getContext().getString(R.string.app_notes_share_all)).setExtra(1));
		extras.addItem(new MenuItem2(MT_NEW_WINDOW, getContext().getString(R.string.app_notes_show_notes)).setExtra(0));
		extras.buildItems(true);

		return extras;
	}

    /**
     * @param item menu item
     */
    @Override
    public void processContextMenu(final MenuItem2 item) {
    	// Clipboard items are handled first and end processing.
    	if (clipboardController.onMenuItemSelected(item)) return;
        int MT_SHARE_TEXT = 5;
        int MT_NEW_WINDOW = 6;
        if (item.getType() == MT_SHARE_TEXT){
            // Sharing waits for a store round trip so the shared text includes the latest edits
            // still held in the editor page.
            this.requestStore(new PageAction() {
                @Override
                public void perform() {
                    Intent intent = new Intent(getContext(), QLShareText.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (item.getExtra() == 0) intent.putExtra("text", noteStore.getPages().get(noteStore.getPage()));
                    if (item.getExtra() == 1) intent.putExtra("text", noteStore.serialize());
                    getContext().startActivity(intent);
                    getWindow().minimize();
                }
            }
            );
        }
        if (item.getType() == MT_NEW_WINDOW) {
			if (item.getExtra() == 0){
				Intent i = new Intent(getContext(), FloatingService.class);
				// Asks FloatingService to open the notes app window.
				i.putExtra("APPID", "notes");
				getContext().startService(i);
			}
		}
	}

	private void updatePageLabel() {
		// The index is zero-based, so page 0 of 3 shows as "1 / 3".
		infoTextView.setText((noteStore.getPage()+1) + " / " + noteStore.getPages().size());
	}

	private void showPage(final String page, final boolean toRight) {
		editor.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Backslashes are escaped first so the backslashes added for quotes and
					// newlines are not doubled; "it's" becomes it\'s inside the single-quoted
					// JavaScript literal.
					String txt = page.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
					editor.loadUrl("javascript:set(" + (toRight ? "true" : "false") + ", '" + txt + "')");
				} catch (Exception e) {
					FaLog.warn("Cannot send message to editor.", e);
				}
			}
		});
	}

	private void pasteText(final String text) {
		editor.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Same escaping as showPage, for the same single-quoted literal.
					String txt = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
					editor.loadUrl("javascript:paste('" + txt + "')");
				} catch (Exception e) {
					FaLog.warn("Cannot send message to editor.", e);
				}
			}
		});
	}

	private void requestStore(final PageAction todo) {
		final String id = UUID.randomUUID().toString();
		// The action is registered before the request is posted, so the page's reply can always
		// find it.
		pendingActions.put(id, todo);
		editor.post(new Runnable() {
			@Override
			public void run() {
				try {
					editor.loadUrl("javascript:store('" + id + "')");
				} catch (Exception e) {
					// Drops the action if the request could not be sent, so the map keeps no entry
					// that will never be answered.
					pendingActions.remove(id);
					FaLog.warn("Cannot send message to editor.", e);
				}
			}
		});
	}

	private void cutSelection() {
		editor.post(new Runnable() {
			@Override
			public void run() {
				try {
					editor.loadUrl("javascript:cut()");
				} catch (Exception e) {
					FaLog.warn("Cannot send message to editor.", e);
				}
			}
		});
	}

	/**
	 * Sends theme data to the editor.
	 * @param content background
	 * @param text text and lines color
	 * @param second second background color
	 */
	private void applyEditorTheme(final String content, final String text, final String second) {
		editor.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The three values go in unescaped; the only caller passes #rrggbb strings
					// built in the INIT handler.
					editor.loadUrl("javascript:settings('"+content+"', '"+text+"', '"+second+"')");
				} catch (Exception e) {
					FaLog.warn("Cannot send message to editor.", e);
				}
			}
		});
	}
	
	@Override
	public View getView() {
		// A window opened with a file path edits that note; otherwise Note creates a new note and
		// its own file.
		if (getWindowSettings().filePath != null) {
			noteFile = new File(getWindowSettings().filePath);
			noteStore = new Note(getContext(), noteFile);
		} else {
			noteStore = new Note(getContext());
			noteFile = noteStore.getFile();
		}
		newNoteHint = getContext().getString(R.string.app_notes_new_note);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View main = inflater.inflate(R.layout.app_24_note_view, null);


		nameField = (EditText)main.findViewById(R.id.app24_name);
		infoTextView = (TextView)main.findViewById(R.id.app24_pager);
		bu_remove = (Button)main.findViewById(R.id.app24_page_remove);
		bu_new = (Button)main.findViewById(R.id.app24_page_add);
		bu_next = (Button)main.findViewById(R.id.app24_page_next);
		bu_prev = (Button)main.findViewById(R.id.app24_page_prev);
		
		nameField.setHint(newNoteHint);
		// Only existing notes fill in their name; a new note shows the hint instead.
		if (getWindowSettings().filePath != null) {
			nameField.setText(noteStore.getName());
		}

		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Every name change triggers a full store and save round trip through the editor
				// page.
				noteStore.setName(nameField.getText().toString());
				dirty = true;
				requestStore(new PageAction() {
					@Override
					public void perform() {
						try {
							saveNote();
						} catch (Exception ignored) { }
					}
				});
			}
		});

		updatePageLabel();

		bu_new.setOnClickListener(addClickListener);
		bu_next.setOnClickListener(nextClickListener);
		bu_prev.setOnClickListener(prevClickListener);
		bu_remove.setOnClickListener(removeClickListener);


		editor = (WebView)main.findViewById(R.id.app24_ww);
		editor.getSettings().setJavaScriptEnabled(true);
		// The page loads asynchronously and announces it is ready with an INIT alert, which
		// applies the theme and the first page.
		editor.loadUrl("file:///android_asset/note/note.html");

		editor.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				FaLog.info("Javascript [{}:{}]: {}",consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Clipboard bridge messages are consumed and confirmed before any other message is
				// checked.
				if (clipboardController.handleBridgeMessage(message)) { result.confirm(); return true; }
				if (message.equals("INIT")) {
					TypedValue val = new TypedValue();
					Resources.Theme theme = FloatingService.getThemedContext(getContext()).getTheme();
					theme.resolveAttribute(R.attr.appContent, val, true);
					// Masking drops alpha so the format gives six hex digits; 0xFF202020 becomes
					// "#202020".
					int appContent = val.data & 0x00FFFFFF;
					theme.resolveAttribute(R.attr.appText, val, true);
					int appText = val.data & 0x00FFFFFF;
					theme.resolveAttribute(R.attr.appSecond, val, true);
					int appSecond = val.data & 0x00FFFFFF;

                    String content = String.format("#%06x", appContent);
                    String text = String.format("#%06x", appText);
                    String second = String.format("#%06x", appSecond);
					applyEditorTheme(content, text, second);

					// Only an existing note pushes its current page; a new note keeps the editor's
					// initial empty content.
					if (getWindowSettings().filePath != null) {
						showPage(noteStore.getPages().get(noteStore.getPage()), true);
					}
				}
				if (message.equals("CHANGE")) {
					dirty = true;
				}

				if (message.startsWith("STORE:")) {
					// Format is STORE:<id>:<text>, split at the first colon after the prefix, so
					// the text may itself hold colons; "STORE:abc:x:y" gives id abc and text
					// "x:y".
					String txt = message.substring(6);
					int id = txt.indexOf(":");
					if (id != -1) {
						String storeId = txt.substring(0, id);
						String note = txt.substring(id + 1);
						noteStore.getPages().set(noteStore.getPage(), note);

						// The name is read from the field through post, which runs the read on the
						// field's UI thread.
						nameField.post(new Runnable() {
							@Override
							public void run() {
								String newName = nameField.getText().toString();
								noteStore.setName(newName);
								ActiveWindowsApp.refresh(true);
							}
						});
						try {
							saveNote();
						} catch (Exception ignored) { }
						// Replies with an unknown id still store and save; only the pending action
						// is skipped.
						PageAction todo = pendingActions.get(storeId);
						pendingActions.remove(storeId);
						if (todo != null) {
							todo.perform();
						}
					}
				}

                if (message.startsWith("CUT:")) {
                    ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    try {
                        // Strips one surrounding double quote on each side and turns literal \n
                        // sequences back into newlines, so "a\nb" in quotes becomes two lines.
                        String text = message.substring(4);
	                    if (text.startsWith("\"")) text = text.substring(1);
	                    if (text.endsWith("\"")) text = text.substring(0, text.length() - 1);
	                    text = text.replace("\\n", "\n");
                        clipboardManager.setText(text);
						if (getContext() != null) Toast.makeText(getContext(), getContext().getString(R.string.common_copied), Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) { }
                }

				// Every message is answered here: the default alert dialog needs an Activity.
				result.confirm();
				return true;
			}

		});

		clipboardController.setWebView(editor);

		EditTextMenu.attachLongClickMenu(nameField, this, this.getContext());

		// Clears any dirty flag raised while the view was being set up.
		dirty = false;

		clipboardController.setListener(new ClipboardMenu.ClipboardListener() {
			@Override
			public void onPaste() {
				try {
					ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					CharSequence clip = clipboardManager.getText();
					// The clipboard may hold no text, which shows a toast instead of pasting.
					String text = clip == null ? null : clip.toString();
					if (text == null) {
						Toast.makeText(getContext(), R.string.common_clipboard_no_text, Toast.LENGTH_SHORT).show();
					} else {
						pasteText(text);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCut() {
				cutSelection();
			}
		}) ;

		return main;
	}

	/**
	 * After storing the current text, appends an empty page, moves to it and shows it with toRight
	 * false.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			requestStore(new PageAction() {
				@Override
				public void perform() {
					noteStore.getPages().add("");
					noteStore.setPage(noteStore.getPages().size() - 1);
					showPage(noteStore.getPages().get(noteStore.getPage()), false);
					updatePageLabel();
					dirty = true;
					try {
						saveNote();
					} catch (Exception ignored) {	}
				}
			});
		}
	};

	private View.OnClickListener prevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			requestStore(new PageAction() {
				@Override
				public void perform() {
					// Already on the first page, the index stays put; the page is still redrawn
					// and saved.
					if(noteStore.getPage() > 0) noteStore.setPage(noteStore.getPage() - 1);
					showPage(noteStore.getPages().get(noteStore.getPage()), true);
					updatePageLabel();
					try {
						saveNote();
					} catch (Exception ignored) { }
				}
			});
		}
	};

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			requestStore(new PageAction() {
				@Override
				public void perform() {
					// Already on the last page, the index stays put.
					if(noteStore.getPage() < noteStore.getPages().size() - 1) noteStore.setPage(noteStore.getPage() + 1);
					showPage(noteStore.getPages().get(noteStore.getPage()), true);
					updatePageLabel();
					try {
						saveNote();
					} catch (Exception ignored) { }
				}
			});
		}
	};

	private View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The last remaining page can never be removed.
			if (noteStore.getPages().size() == 1) return;
			// Removal happens at once without a store request, since the current page's text is
			// discarded anyway.
			noteStore.getPages().remove(noteStore.getPage());
			while (noteStore.getPage() > noteStore.getPages().size()-1) noteStore.setPage(noteStore.getPage()-1);
			showPage(noteStore.getPages().get(noteStore.getPage()), true);
			updatePageLabel();
			dirty = true;
			try {
				saveNote();
			} catch (Exception ignored) { }
		}
	};

	/**
	 * Saves the note, then makes every open "notes" window reload its list and refreshes the
	 * active-window list.
	 */
	private void saveNote() {
		noteStore.save();
		ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
			@Override
			public void visit(FloatWindow win) {
				if (win.window.listener.getHeader().getAppId().equals("notes")) {
					((App25_Notes) win.window.listener).refreshNotes();
				}
			}
		});
		ActiveWindowsApp.refresh(true);
		dirty = false;
	}

    /**
     * @return true/false
     */
	@Override
    public boolean canClose() {
        return true;
    }

    /**
     * @return defaults
     */
    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(250, 250, true);
    }

    /**
     * Null until getView has run.
     */
    public File getNoteFile() {
        return noteFile;
    }

}
