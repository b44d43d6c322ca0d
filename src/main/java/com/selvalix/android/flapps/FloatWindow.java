/*
 * Puts one app view inside a floating overlay window drawn through the system WindowManager, with
 * a title header, buttons, drag and resize handles and a context menu. The constructor builds the
 * chrome in initViews, places the app's view in the content area and wires the touch listeners.
 * applyLayout registers the window with ActiveWindowsApp and shows it through show2. From then on,
 * touches drive showWindowInternal, which brings a window to the front and makes it focusable. It
 * also shifts every other registered window back to its non-focusable layout. The shared
 * stackIndex and blocked fields of all windows keep that ordering in step.
 */
package com.selvalix.android.flapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.android.flapps.apps.CameraApp;
import com.selvalix.android.flapps.apps.DiceApp;
import com.selvalix.android.flapps.apps.ActiveWindowsApp;
import com.selvalix.android.flapps.backup.DeleteTracker;
import com.selvalix.android.flapps.backup.StringDecoder;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.BoxedValue;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.tools.drawableview.DrawableView;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

public class FloatWindow {
		
	/**
	 * Committed geometry in pixels, changed only when a drag or resize ends or a layout action
	 * runs. While minimized, windowX is shifted 10000 pixels to the left so the window sits off
	 * screen.
	 */
	private int windowX = 100;
	private int windowY = 100;
	public int windowWidth = 200;
	public int windowHeight = 250;

	/**
	 * Layout used while the window is inactive. It carries FLAG_NOT_FOCUSABLE, so keys and the
	 * keyboard go to whatever is behind it.
	 */
	private LayoutParams layoutParams = new LayoutParams(windowWidth, windowHeight, windowX, windowY, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	/**
	 * Same as layoutParams but without FLAG_NOT_FOCUSABLE. showWindowInternal applies it to the
	 * front window so that window can take focus, and restoreLayout swaps back to layoutParams.
	 */
	private LayoutParams altLayoutParams = new LayoutParams(windowWidth, windowHeight, windowX, windowY, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
	/**
	 * Layout of the outline overlay that follows the finger while resizing; the real window only
	 * takes the new size on release.
	 */
	private LayoutParams resizeLayoutParams = new LayoutParams(windowWidth, windowHeight, windowX, windowY, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	
	public WindowManager windowManager = null;
	public WindowState window = null;
	
	private View rootView = null;
	private View resizeView = null;
	
	private boolean translucent = false;
	
	/**
	 * Despite its name, this flag only decides whether applyLayout adds FLAG_HARDWARE_ACCELERATED.
	 * The constructor always sets it true.
	 */
	private boolean useNoLimitsFlag = false;
	private boolean enabled = false;
	/**
	 * With enabled, decides whether the focus-swapping path of showWindowInternal runs. For the
	 * camera, barcode-reader, video_player, youtube and vimeo apps, the result is ANDed with this
	 * value, which the constructor sets false.
	 */
	private boolean flag2 = false;
	private boolean maximizeAllowed = false;
	/**
	 * Set in initViews when the context menu has an item of type 2 or 8. It gates the maximize
	 * button, double-tap maximize and the restore call at the start of splitScreen.
	 */
	private boolean maximizeAvailable = false;
	public boolean minimized = false;
	public boolean maximized = false;
	
	private WindowMenu contextMenu = null;
	
	private boolean headerMinimized = false;
	
	/**
	 * Uptime at construction. close subtracts it to report how long the window was open.
	 */
	private long openTime = 0;
	
	/**
	 * Scratch values for an ongoing gesture: the candidate position and size from onTouchMove, and
	 * the raw screen point where the gesture began. onTouchUp commits them to the window fields.
	 */
	private double dragX = 0;
	private double dragY = 0;
	private double resizeWidth = 0;
	private double resizeHeight = 0;
	private double touchStartX = 0;
	private double touchStartY = 0;
	private boolean moved = false;
	private boolean closeOnRelease = false;
	private boolean resizing = false;
	private boolean dragging = false;
	/**
	 * When set, this window forwards show2 to that window and ignores its own header, close,
	 * minimize and maximize actions.
	 */
	private FloatWindow owner = null;
	
	/**
	 * Stored as the percentage from setOpacity plus 10. getOpacity subtracts the 10 again.
	 */
	private int opacityValue = 100;
	
	/**
	 * True while the geometry comes from the user or from maximize and restore. splitScreen clears
	 * it so reapplySplit can redo the split with lastSplitFlag, and rescalePosition only runs
	 * while it is true.
	 */
	private boolean positionSaved = true;
	private boolean lastSplitFlag = true;

	private long lastTapTime = 0;
	private boolean touching = false;
	/**
	 * Raw point of the last header press, used to detect a double tap. It is set to -1 once the
	 * finger travels more than 10dp or a tap is not followed soon enough, and -1 stops that press
	 * from counting as a tap.
	 */
	private int downX = 0;
	private int downY = 0;
	private int prevX = 0;
	private int prevY = 0;
	
	/**
	 * True after showWindowInternal has made this window the front one (or for any app other than
	 * allapps). restoreLayout, minimize and close clear it.
	 */
	public boolean active = false;
	
	public boolean addedToWindow = false;
	
	private int savedX = 0;
	private int savedY = 0;
	private int savedWidth = 0;
	private int savedHeight = 0;
	
	private int paddingLeft = 0;
	private int paddingRight = 0;
	private int paddingTop = 0;
	private int paddingBottom = 0;
	
	private View.OnTouchListener NOOP_TOUCH = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};
	
	/**
	 * viewAdded marks that this window already holds the focusable layout. blocked stops
	 * showWindowInternal from redoing the bring-to-front work until another window's activation
	 * clears it.
	 */
	private boolean viewAdded = false;
	
	private boolean blocked = false;
	
	/**
	 * Z order among registered windows, with 0 being the front one. Activating a window increments
	 * every other window's index.
	 */
	private int stackIndex = 0;
			
	public FloatWindow(WindowState ws) {
		this.window = ws;
		
		// The WindowManager must be set before initViews, which reads display metrics through it.
		windowManager = (WindowManager)ws.context.getSystemService(Context.WINDOW_SERVICE);
		
		useNoLimitsFlag = true;
		translucent = AppSettings.getInstance().isWinsetSemitrans();
		enabled = true;
		flag2 = false;
		maximizeAllowed = AppSettings.getInstance().isWinsetMaxicon();
		
		// The video player always opens fully opaque, whatever the semi-transparency setting says.
		if(ws.listener.getHeader().getAppId().equals("video_player")) {
			translucent = false;
		}
		
		openTime = SystemClock.uptimeMillis();

		// Opening an app is reported to the app-events logger under the app's name, except for
		// names starting with "widget_". Any failure is swallowed so logging can never block the
		// window from opening.
		try {
			if(!ws.listener.getHeader().getName().toLowerCase().startsWith("widget_")) {
				com.facebook.appevents.AppEventsLogger.newLogger(ws.context).logEvent(ws.listener.getHeader().getName(), 1.0);
			}
		} catch (Throwable e) {
			
		}
		
		// The order matters here. initViews creates rootView, the app view is then placed in its
		// content area, and only then are the touch listeners attached, so the recursive walk also
		// reaches the app's own views.
		initViews();
		LinearLayout wcl = (LinearLayout)rootView.findViewById(R.id.window_content);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ws.view.setLayoutParams(lp);
		wcl.addView(ws.view);
		
		setupTouchListeners();
	}
	
	public View getView() {
		return rootView;
	}
	
	
	/**
	 * Returns width and height in density-independent units but x and y in raw pixels. For
	 * example, a 600px-wide window at density 2 reports a width of 300.
	 */
	public int[] getBounds() {
		int[] ibounds = new int[4];
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		
		ibounds[0] = (int)(layoutParams.width/displaymetrics.density);
		ibounds[1] = (int)(layoutParams.height/displaymetrics.density);
		ibounds[2] = layoutParams.x;
		ibounds[3] = layoutParams.y;
		
		return ibounds;
	}
	
	/**
	 * Inflates a fresh window frame into rootView and computes the starting geometry from the
	 * WindowState. It also wires the header buttons and context menu, and hides buttons the app
	 * does not allow. showWindowInternal calls it again to rebuild the frame when it re-adds the
	 * window, so everything here must be safe to repeat. Each call also registers this window with
	 * the listener once more.
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) window.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.window_view, null);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		
		// The stored size is in dp and becomes pixels here. For example, 200dp at density 3 gives
		// 600px.
		windowWidth = (int)((float)window.width*displaymetrics.density);
		windowHeight = (int)((float)window.height*displaymetrics.density);
		
		// Centers the window by default. On a 1080px-wide screen, a 600px window gets x =
		// (1080-600)>>1 = 240.
		windowX = (displaymetrics.widthPixels - windowWidth)>>1;
		windowY = (displaymetrics.heightPixels - windowHeight)>>1;
		
		// A saved position of -1 means no position, so the centered one is kept. Otherwise the
		// saved x and y, in pixels, are used.
		if(window.posX!=-1) {
			windowX = window.posX;
			windowY = window.posY;
		}
		
		// Oversized windows are shrunk to fit. Height is capped at the screen height minus 25dp,
		// so at 1920px and density 3 the cap is 1845px, and a clamped window snaps to that edge.
		if(windowWidth>displaymetrics.widthPixels) {
			windowWidth = displaymetrics.widthPixels;
			windowX = 0;
		}
		if(windowHeight>displaymetrics.heightPixels-25f*displaymetrics.density) {
			windowHeight = (int)(displaymetrics.heightPixels-25f*displaymetrics.density);
			windowY = 0;
		}
		
		if(windowX<0) {
			windowX = 0;
		}
		
		// A pinned window fills the screen. From here on, layoutParams and altLayoutParams are the
		// same focusable object.
		if(window.pinned) {
			windowX = 0;
			windowY = 0;
			windowWidth = 0;
			windowHeight = 0;
			altLayoutParams.width = layoutParams.width = layoutParams.height = altLayoutParams.height = LayoutParams.MATCH_PARENT;
			layoutParams = altLayoutParams;
		}		

		 // Window title
		TextView titleView = (TextView)rootView.findViewById(R.id.window_header_title);
		titleView.setText(window.title);
		
		OnClickListener closeTouch = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Child windows ignore their own close and minimize buttons while an owner is set.
				// The app can also refuse to close through canClose.
				if(owner==null) {
					if(window.listener.canClose()) {
						close();
					}
				}
			}
		};
			
		rootView.findViewById(R.id.window_close).setOnClickListener(closeTouch);
		rootView.findViewById(R.id.window_close_min).setOnClickListener(closeTouch);
		
		rootView.findViewById(R.id.window_minimize_min).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(owner==null) {
					minimize();
				}
			}
		});
		rootView.findViewById(R.id.window_minimize).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(owner==null) {
					minimize();
				}
			}
		});
		
		window.listener.registerWindow(this);
		
		// Any menu item of type 2 or 8 makes maximizing available, which later decides whether the
		// maximize button stays visible.
		contextMenu = window.listener.getContextMenu();
		if(contextMenu!=null) {
			if(maximized) {
				contextMenu.switchToUnmaximize();
			}
			for(MenuItem2 menu: contextMenu.getItems()) {
				if(menu.getType()==2 || menu.getType()==8) {
					maximizeAvailable = true;
				}
			}
			
			OnClickListener clickSettings = new OnClickListener() {
				@Override
				public void onClick(View v) {
					DisplayMetrics displaymetrics = new DisplayMetrics();
					windowManager.getDefaultDisplay().getMetrics(displaymetrics);
					// Drops the menu just under the settings button: the window x plus the
					// button's left edge plus 4dp, and the window y plus the current header height
					// minus 2dp.
					int mx = layoutParams.x+rootView.findViewById(R.id.window_settings).getLeft()+(int)(4f*displaymetrics.density);
					int my = (int)(layoutParams.y+(headerMinimized?rootView.findViewById(R.id.window_header_min).getHeight():rootView.findViewById(R.id.window_header).getHeight())-2f*displaymetrics.density);
					// The menu may use two thirds of the screen when maximized. Otherwise it gets
					// the window height less 24dp.
					int maxHeight = maximized?displaymetrics.heightPixels*2/3:layoutParams.height-(int)(24f*displaymetrics.density);
					if(owner==null) {
						// An inactive window is brought forward before its menu opens.
						if(!active) {
							unminimize();
						}
						contextMenu.show(mx, my, maxHeight);
					}					
				}
			};
			rootView.findViewById(R.id.window_settings).setOnClickListener(clickSettings);
			((ImageButton)rootView.findViewById(R.id.window_settings)).setAlpha(255);
			
			rootView.findViewById(R.id.window_settings_min).setOnClickListener(clickSettings);
		}
		else {
			((ImageButton)rootView.findViewById(R.id.window_settings)).setAlpha(70);
			rootView.findViewById(R.id.window_settings).setClickable(false);
			rootView.findViewById(R.id.window_settings_min).setClickable(false);
			rootView.findViewById(R.id.window_settings_min).setAlpha(0.7f);
		}
		
		// The active-windows list and pinned popups never offer minimize; other apps offer it only
		// if the listener allows.
		if(window.listener.getHeader().getAppId().equals("actives") || window.pinned) {
			rootView.findViewById(R.id.window_minimize).setVisibility(View.GONE);
			rootView.findViewById(R.id.window_minimize_min).setVisibility(View.GONE);
		}
		else if(!window.listener.getIsMinimize()) {
			rootView.findViewById(R.id.window_minimize).setVisibility(View.GONE);
			rootView.findViewById(R.id.window_minimize_min).setVisibility(View.GONE);
		}
		
		if(!window.listener.getIsSettingsButton()) {
			rootView.findViewById(R.id.window_settings).setVisibility(View.GONE);				
			rootView.findViewById(R.id.window_settings_min).setVisibility(View.GONE);
		}
		
		// A window that is not enabled gets neither the resize handle nor maximize. Maximize also
		// needs both the user setting and a menu item that supports it.
		if(!window.enabled) {
			rootView.findViewById(R.id.window_resize).setVisibility(View.GONE);
			rootView.findViewById(R.id.window_maximize).setVisibility(View.GONE);
		}
		if(!maximizeAllowed) {
			rootView.findViewById(R.id.window_maximize).setVisibility(View.GONE);
		}
		if(!maximizeAvailable) {
			rootView.findViewById(R.id.window_maximize).setVisibility(View.GONE);
		}
		rootView.findViewById(R.id.window_maximize).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(maximized) {
					restore();
				}
				else {
					maximize();
				}
			}
		});
		
		if(!window.listener.getIsClose()) {
			rootView.findViewById(R.id.window_close).setVisibility(View.GONE);
			rootView.findViewById(R.id.window_close_min).setVisibility(View.GONE);
		}
		
		// pinned popups cannot be moved or resized
		if(window.pinned) {
			rootView.findViewById(R.id.window_header).setVisibility(View.GONE);
			rootView.findViewById(R.id.window_header_min).setVisibility(View.GONE);
			rootView.setBackgroundColor(0xff000000);
		}
		
		// Custom part 1
		final AppWindowBase.CustomPart custom1 = window.listener.getCustom1();
		if(custom1!=null) {
			ImageButton ib = ((ImageButton)rootView.findViewById(R.id.window_custom_1));
			ib.setVisibility(View.VISIBLE);
			ib.setImageDrawable(custom1.icon);
			if(custom1.action!=null) {
				ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						custom1.action.execute();
					}
				}); 
			}
		}
		
		// Apps that open each other share one "open minimal" preference group. For example, a
		// quicknote window reads the flags for both "notes" and "quicknote". If any flag in the
		// group is set, the header starts collapsed.
		String[] names = new String[3];
		names[0] = window.listener.getHeader().getAppId();
		if(names[0].equals("video_selector") || names[0].equals("video_player")) {
			names[0] = "video_selector";
			names[1] = "video_player";
		}
		if(names[0].equals("image_selector")  || names[0].equals("image_viewer")) {
			names[0] = "image_selector";
			names[1] = "image_viewer";
		}
		if(names[0].equals("pdf_selector") || names[0].equals("pdfviewer") || names[0].equals("textviewer")) {
			names[0] = "pdf_selector";
			names[1] = "pdfviewer";
			names[2] = "textviewer";
		}
		if(names[0].equals("music_selector") || names[0].equals("music_player")) {
			names[0] = "music_selector";
			names[1] = "music_player";
		}
		if(names[0].equals("quicknote")) {
			names[0] = "notes";
			names[1] = "quicknote";
		}
		if(names[0].equals("addcontact")) {
			names[0] = "findcontact";
			names[1] = "addcontact";
		}
		SharedPreferences sp = FileSharedPreferences.getInstance(window.context, "General");
		boolean minimal = false;
		for(int i=0; i<names.length; i++) {
			if(names[i]!=null) {
				minimal |= sp.getBoolean("OPEN_MINIMAL_"+names[i], false);
			}
		}
		// Posted so it runs after layout, when minimizeHeader can measure the real header height.
		if(minimal) {
			rootView.post(new Runnable() {
				@Override
				public void run() {
					minimizeHeader();
				}
			});
		}
		
		// bind back button
		window.listener.bindBackButton(rootView);
		
		// A hidden window's stored height covers only the content. After layout, the measured
		// header height is added so the content keeps its size.
		if(window.hidden) {
			rootView.post(new Runnable() {
				@Override
				public void run() {
					windowHeight += (headerMinimized?rootView.findViewById(R.id.window_header_min).getHeight():rootView.findViewById(R.id.window_header).getHeight());
					layoutParams.height = altLayoutParams.height = windowHeight;
					updateLayout();
				}
			});						
		}		
	}
	
	public boolean isMenuOpen() {
		if(contextMenu==null) {
			return false;
		}
		return contextMenu.isShowing();
	}
	public void dismissMenu() {
		if(contextMenu!=null) {
			contextMenu.hide();
		}
	}
	
	/**
	 * A null or blank title falls back to the window's own title.
	 */
	public void setTitle(String title) {
		if(title==null) {
			title = window.title;
		}
		if(title.trim().length()==0) {
			title = window.title;
		}
		TextView tv = (TextView)rootView.findViewById(R.id.window_header_title);
		tv.setText(title);
	}
	
	/**
	 * Applies the computed geometry to both layouts with a top-left gravity, so x and y are
	 * measured from the screen's top-left corner. It then sets the alpha, registers the window
	 * with ActiveWindowsApp and shows it. It must run once after construction, before the window
	 * is on screen.
	 */
	@SuppressWarnings("deprecation")
	public void applyLayout() {
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		altLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		layoutParams.width = windowWidth;
		layoutParams.height = windowHeight;
		altLayoutParams.width = windowWidth;
		altLayoutParams.height = windowHeight;
		
		layoutParams.x = windowX;
		layoutParams.y = windowY;
		altLayoutParams.x = windowX;
		altLayoutParams.y = windowY;

		if(useNoLimitsFlag) {
			layoutParams.flags |= LayoutParams.FLAG_HARDWARE_ACCELERATED;
			altLayoutParams.flags |= LayoutParams.FLAG_HARDWARE_ACCELERATED;
		}
		
		// Only the inactive layout is dimmed to 80%. A locked window uses 93% in both layouts,
		// whatever the translucency setting.
		if(translucent) {
			layoutParams.alpha = 0.8f;
		}
		else {
			layoutParams.alpha = 1f;
		}
		
		if(window.locked) {
			layoutParams.alpha = 0.93f;
			altLayoutParams.alpha = 0.93f;
		}
		
		// Repeats the pinned setup from initViews, because the assignments above would otherwise
		// overwrite its MATCH_PARENT sizes.
		if(window.pinned) {
			windowX = 0;
			windowY = 0;
			windowWidth = 0;
			windowHeight = 0;
			altLayoutParams.height = LayoutParams.MATCH_PARENT;
			layoutParams.width = altLayoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = altLayoutParams.height = LayoutParams.MATCH_PARENT;
			layoutParams = altLayoutParams;			
		}		
		
		ActiveWindowsApp.addWindow(this);
		
		show2();
	}
	
	/**
	 * Reverses minimize by adding back the 10000-pixel offset. A maximized window goes straight to
	 * x = 0. It always ends in show2, so the window also comes to the front.
	 */
	public void unminimize() {
		if(this.minimized) {
			this.minimized = false;
			
			// moves the window back on screen
			FloatingLauncher.updateNotify();
			this.windowX += 10000;
			if(maximized) {
				layoutParams.x = 0;
				altLayoutParams.x = 0;
			}
			else {
				layoutParams.x = this.windowX;
				altLayoutParams.x = this.windowX;
			}
		}
		show2();
	}
	
	/**
	 * Walks the content tree and gives each view a listener that brings the window forward on a
	 * press. The listener returns false, so the view's own handling still runs. A view holds only
	 * one OnTouchListener, so the dice board and the camera preview are skipped to keep their own
	 * listeners. A DrawableView gets the hook through its alternative-touch slot instead.
	 */
	private void attachTouchListeners(View view) {
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for(int i=0;i<group.getChildCount();i++) {
				attachTouchListeners(group.getChildAt(i));
			}
		}
		if(view instanceof DrawableView) {
			final DrawableView test = ((DrawableView)view);
			test.setAlternativeOnTouch(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						show2();
					}
					return false;
				}
			});
		}
		else if(view instanceof DiceApp.DiceBoardView) {
			// the dice board keeps its own touch handling
		}
		else if(window.listener instanceof CameraApp && view instanceof TextureView) {
			// the camera preview keeps its own touch handling
		}
		else {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						show2();
					}
					return false;
				}
			});
		}
	}
	/**
	 * Undoes attachTouchListeners over the same tree. Every non-DrawableView gets NOOP_TOUCH.
	 */
	private void detachTouchListeners(View view) {
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for(int i=0;i<group.getChildCount();i++) {
				detachTouchListeners(group.getChildAt(i));
			}
		}
		if(view instanceof DrawableView) {
			((DrawableView)view).setAlternativeOnTouch(null);
		}
		else {
			view.setOnTouchListener(NOOP_TOUCH);
		}
	}
	/**
	 * Makes a frame that is about to be replaced inert, so touches on it during the swap animation
	 * do not drive this window.
	 */
	private void clearTouchListeners() {
		detachTouchListeners(rootView.findViewById(R.id.window_content));
		
		rootView.setOnTouchListener(NOOP_TOUCH);
		rootView.findViewById(R.id.window_resize).setOnTouchListener(NOOP_TOUCH);
		rootView.findViewById(R.id.window_header).setOnTouchListener(NOOP_TOUCH);
		rootView.findViewById(R.id.window_header_min).setOnTouchListener(NOOP_TOUCH);
	}
	/**
	 * Touch wiring. The root listener turns move, up and outside events into onTouchMove,
	 * onTouchUp and onTouchOutside. The headers only start a drag, while the resize handle both
	 * starts a resize and forwards its own move and up events.
	 */
	private void setupTouchListeners() {
		attachTouchListeners(rootView.findViewById(R.id.window_content));
		
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE) {
					onTouchOutside(v, event);
				}
				if(event.getAction()==MotionEvent.ACTION_MOVE) {
					onTouchMove(v, event);
				}
				if(event.getAction()==MotionEvent.ACTION_UP) {
					onTouchUp(v, event);
				}
				return false;
			}
		});		
		
		// A header press records the press point for double-tap detection. If the window is not
		// maximized, it also brings the window forward and starts a drag. A maximized window
		// cannot be dragged, but it still counts taps.
		OnTouchListener moveTouch = new OnTouchListener() {
			// When maximized, we can restore the window by double tap.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(owner==null) {
						touching = true;
						downX = (int)event.getRawX();
						downY = (int)event.getRawY();
						
						if(!maximized) {
							// Pinned windows consume the press so nothing behind them reacts, and
							// they never start a drag.
							if(window.pinned) {
								return true;
							}
							else {
								show2();
								touchStartX = event.getRawX();
								touchStartY = event.getRawY();
								dragging = true;
								resizing = false;
								moved = false;
							}
						}
					}
				}
				return false;
			}			
		};
		View wh = rootView.findViewById(R.id.window_header);
		wh.setOnTouchListener(moveTouch);
		rootView.findViewById(R.id.window_header_min).setOnTouchListener(moveTouch);
		
		// Returns true only for a press it accepts, so the handle keeps receiving that gesture's
		// events.
		OnTouchListener resizeTouch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = true;
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE) {
					onTouchOutside(v, event);
				}
				if(event.getAction()==MotionEvent.ACTION_MOVE) {
					onTouchMove(v, event);
				}
				if(event.getAction()==MotionEvent.ACTION_UP) {
					onTouchUp(v, event);
				}
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// The resize only starts if show2 returns true. It returns false when the
					// window was just added or rebuilt to come to the front, so a press that only
					// activates a window does not resize it.
					if(!maximized && owner==null && !window.pinned && show2()) {
						dragging = false;
						resizing = false;
						moved = false;
						touchStartX = event.getRawX();
						touchStartY = event.getRawY();
						resizing = true;
						// The outline overlay is created once per gesture with the current
						// geometry, then resized by onTouchMove and removed on release or outside
						// touch.
						if(resizeView == null) {
							resizeView = new TextView(window.context);
							resizeView.setBackgroundResource(R.drawable.common_window_resize);
							resizeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
							resizeLayoutParams.x = windowX;
							resizeLayoutParams.y = windowY;
							resizeLayoutParams.width = windowWidth;
							resizeLayoutParams.height = windowHeight;
							windowManager.addView(resizeView, resizeLayoutParams);
						}
					}
				}
				else {
					flag = false;
				}
				return flag;
			}			
		};
		rootView.findViewById(R.id.window_resize).setOnTouchListener(resizeTouch);
	}
	
	/**
	 * A touch outside this window means another window is being used, so this one drops back to
	 * its non-focusable layout and any resize outline is removed.
	 */
	private void onTouchOutside(View v, MotionEvent event) {
		restoreLayout();
		removeResizeOverlay();
	}
	
	private void onTouchMove(View v, MotionEvent event) {
		if(touching) {
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			// Moving more than 10dp from the press point, for example more than 30px at density 3,
			// cancels the press as a tap.
			int dst = (int)Math.max(Math.abs((float)event.getRawX() - (float)downX), Math.abs((float)event.getRawY() - (float)downY));
			if(dst>10f*dm.density) {
				downX = -1;
				downY = -1;
			}
		}
		moved = true;
		if(dragging) {
			// The new position is the committed position plus the finger's travel since the press.
			// Both layouts move together, so the window follows the finger without a focus change.
			dragX = (double)windowX + ((double)event.getRawX() - touchStartX);
			dragY = (double)windowY + ((double)event.getRawY() - touchStartY);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displaymetrics);
			// At least a third of the window must stay on screen horizontally and half of it
			// vertically, and the top never goes above 0. For a 600px width on a 1080px screen, x
			// stays between -400 and 880.
			if(dragX<-(windowWidth*2/3)) {
				dragX = -(windowWidth*2/3);
			}
			if(dragY<0) {
				dragY = 0;
			}
			if(dragX>displaymetrics.widthPixels-(windowWidth/3)) {
				dragX = displaymetrics.widthPixels-(windowWidth/3);
			}
			if(dragY>displaymetrics.heightPixels-(windowHeight/2)) {
				dragY = displaymetrics.heightPixels-(windowHeight/2);
			}
			layoutParams.x = (int)dragX;
			layoutParams.y = (int)dragY;
			altLayoutParams.x = (int)dragX;
			altLayoutParams.y = (int)dragY;
			altLayoutParams.dimAmount = 0.5f;
			showWindow(false);
			removeResizeOverlay();
		}
		if(resizing) {
			// The size grows with the finger's travel from the press, with a minimum of 150 by 70
			// pixels. Only the outline changes here; the window takes the size in onTouchUp.
			resizeWidth = (double)windowWidth-((double)touchStartX - (double)event.getRawX());
			resizeHeight = (double)windowHeight-((double)touchStartY - (double)event.getRawY());
			if(resizeWidth<150) {
				resizeWidth = 150;
			}
			if(resizeHeight<70) {
				resizeHeight = 70;
			}
			resizeLayoutParams.width = (int)resizeWidth;
			resizeLayoutParams.height = (int)resizeHeight;
			updateResizeOverlay();
		}
	}
	
	/**
	 * Ends a gesture: commits the dragged position or the resized size and checks for a double
	 * tap. It then resets every gesture flag, so the next gesture starts clean.
	 */
	private void onTouchUp(View v, MotionEvent event) {
		if(closeOnRelease && !moved) {
			close();
		}
		if(moved) {
			if(dragging) {
				positionSaved = true;
				windowX = (int)dragX;
				windowY = (int)dragY;
			}
			if(resizing) {
				positionSaved = true;
				windowWidth = (int)resizeWidth;
				windowHeight = (int)resizeHeight;
				layoutParams.width = windowWidth;
				layoutParams.height = windowHeight;
				altLayoutParams.width = windowWidth;
				altLayoutParams.height = windowHeight;					
				show2();
			}
		}
		// Double-tap check on the header. The press must be a tap, with downX not -1, and land
		// within 11dp of the previous tap. A second tap within 700ms toggles maximize. A slower
		// one clears downX so it cannot pair with the next tap.
		if(touching) {
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			long newTime = System.currentTimeMillis();
			int dst = (int)Math.max(Math.abs((float)prevX - (float)downX), Math.abs((float)prevY - (float)downY));
			if(downX!=-1 && dst<11f*dm.density) {
				if(System.currentTimeMillis()-lastTapTime<700) {
					if(maximizeAvailable) {
						if(maximized) {
							restore();
						}
						else {
							maximize();
						}
						// After a toggle the last-tap time becomes -1, so a third quick tap cannot
						// toggle again.
						newTime = -1;
					}
				}
				else {
					downX = -1;
				}
			}
			// This tap becomes the previous tap for the next check. It is stored as -1 when the
			// tap was cancelled.
			prevX = downX;
			prevY = downY;
			lastTapTime = newTime;
			
		}
		removeResizeOverlay();
		this.closeOnRelease = false;
		this.dragging = false;
		this.resizing = false;
		this.moved = false;
		this.touching = false;
	}
	
	@SuppressWarnings("deprecation")
	private void updateResizeOverlay() {
		try {
			windowManager.updateViewLayout(resizeView, resizeLayoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removing the overlay is allowed at any time. When there is no overlay, or the removal fails,
	 * nothing happens.
	 */
	private void removeResizeOverlay() {
		try {
			if(resizeView!=null) {
				windowManager.removeView(resizeView);
				resizeView = null;
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Brings the window to the front and refreshes the active-windows list.
	 */
	@SuppressWarnings("deprecation")
	public boolean show2() {
		return showWindowInternal(true, false);
	}
	@SuppressWarnings("deprecation")
	public boolean showWindow(boolean refreshWS) {
		return showWindowInternal(refreshWS, false);
	}	
	/**
	 * Core activation. For an allapps window it only attempts to add the view. A child window
	 * activates its owner instead. Otherwise this window takes focus and every other window
	 * reverts to the non-focusable layout. If another window is in front, this one is rebuilt and
	 * re-added, because a newly added view lands on top. The result is false when the window was
	 * added, rebuilt, delegated or is an allapps window, and true when an existing view was just
	 * updated.
	 */
	@SuppressWarnings("deprecation")
	public boolean showWindowInternal(boolean refreshWS, boolean test) {
		try {
			
			String header_name = window.listener.getHeader().getAppId();
			
			if(header_name.equals("allapps") || header_name.equals("allapps2")) {
				try {
					windowManager.addView(rootView, layoutParams);
				} catch (Exception e) {
					
				}
				return false;
			}
			else {
				active = true;
			}
			
			// Child windows pass activation to their owner unless the test flag is set.
			if(owner!=null && !test) {
				owner.show2();
				ActiveWindowsApp.refresh(refreshWS);
				return false;
			}
			
			// For the listed media and camera apps, the focus-swapping path depends also on flag2.
			// When it is false, they take the simpler path below that adds the view once with the
			// focusable layout.
			boolean enableFlag = enabled;
			if(window.listener.getHeader().getAppId().equals("camera")) {
				enableFlag &= flag2;
			}
			if(window.listener.getHeader().getAppId().equals("barcode-reader")) {
				enableFlag &= flag2;
			}
			if(window.listener.getHeader().getAppId().equals("video_player")) {
				enableFlag &= flag2;
			}
			if(window.listener.getHeader().getAppId().equals("youtube")) {
				enableFlag &= flag2;
			}
			if(window.listener.getHeader().getAppId().equals("vimeo")) {
				enableFlag &= flag2;
			}
			
			if(enableFlag) {
				// Runs once per activation. blocked stays set until another window's activation
				// clears it, so repeated presses on the front window skip the work.
				if(!viewAdded && !blocked) {
					// Checks whether any visible window has a lower stack index, which means it is
					// in front of this one.
					final BoxedValue windowBelow = new BoxedValue(false);
					ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
						@Override
						public void visit(FloatWindow fw) {
							if(fw!=FloatWindow.this) {
								if(!fw.minimized) {
									if(fw.stackIndex<stackIndex) {
										windowBelow.setBoolean(true);
									}
								}
							}
						}
					});
					
					// Sends every other window back to the non-focusable layout and removes its
					// resize outline. Their blocked flag is cleared so they can be activated
					// again, except for this window's children, which stay blocked.
					ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
						@Override
						public void visit(FloatWindow fw) {
							if(fw!=FloatWindow.this) {
								fw.restoreLayout();
								if(fw.owner!=FloatWindow.this) {
									fw.blocked = false;
								}
								fw.removeResizeOverlay();
							}
						}								
					});
					
					blocked = true;
					viewAdded = true;
					
					// the window is (re)added on top only when it is not added yet or another window is in front of it
					if(!addedToWindow || windowBelow.getBoolean()) {
						
						// This window moves to index 0 and every other window moves one step back.
						ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
							@Override
							public void visit(FloatWindow fw) {
								if(fw!=FloatWindow.this) {
									fw.stackIndex++;
								}
							}												
						});
						
						stackIndex = 0;
						
						if(!addedToWindow) {
							addedToWindow = true;
							try {
								// On the first show, the view is added with the non-focusable
								// layout and then switched to the focusable one. Focus is
								// requested after the view is attached.
								windowManager.addView(rootView, layoutParams);
								windowManager.updateViewLayout(rootView, altLayoutParams);
								rootView.post(new Runnable() {
									@Override
									public void run() {
										rootView.requestFocus();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							ActiveWindowsApp.refresh(refreshWS);
							return false;
						}
						
						ImageView iv = null;
						LinearLayout.LayoutParams lp = null;
						if(addedToWindow) {
							try {
								// Draws the current content into a bitmap and shows it in the old
								// frame. The old frame keeps showing the last image while the live
								// view moves to the new frame. If this fails, the old frame is
								// just left empty.
								Bitmap bitmapCache = Bitmap.createBitmap(window.view.getWidth(), window.view.getHeight(), Bitmap.Config.ARGB_8888);
						    	Canvas canvasCache = new Canvas(bitmapCache);
								window.view.draw(canvasCache);
					    		
					    		iv = new ImageView(window.context);
					    		iv.setImageBitmap(bitmapCache);
					    		iv.setScaleType(ScaleType.FIT_XY);
					    		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
						
						LinearLayout wcl = (LinearLayout)rootView.findViewById(R.id.window_content);
						wcl.removeAllViews();
						if(iv!=null) {
							wcl.addView(iv, lp);
						}
						
						// The old frame is made inert before initViews replaces rootView. The old
						// frame is kept as ov for the delayed removal.
						clearTouchListeners();
						
						final View ov = rootView;
						// initViews recomputes the geometry from the WindowState. The 50ms task
						// below copies it back from altLayoutParams, so the rebuilt window keeps
						// its current position and size.
						initViews();
						wcl = (LinearLayout)rootView.findViewById(R.id.window_content);
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						window.view.setLayoutParams(lp2);
						wcl.addView(window.view);

						if(headerMinimized) {
							minimizeHeader();
						}
						
						// The new frame stays invisible until its content has been laid out, so
						// the swap does not flicker.
						rootView.getBackground().setAlpha(0);
						
						// Adds the new frame after the current frame work, so it lands above every
						// other window. 50ms later it restores touch handling, clears gesture
						// state, syncs the geometry and swaps which frame's background is visible.
						ov.post(new Runnable() {
							@Override
							public void run() {
								try {
									windowManager.addView(rootView, layoutParams);
									windowManager.updateViewLayout(rootView, altLayoutParams);
									rootView.post(new Runnable() {
										@Override
										public void run() {
											rootView.requestFocus();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
								rootView.postDelayed(new Runnable() {
									@Override
									public void run() {
										setupTouchListeners();
										dragging = false;
										resizing = false;
										closeOnRelease = false;
										moved = false;
										dragX = 0;
										dragY = 0;
										layoutParams.x = altLayoutParams.x;
										layoutParams.y = altLayoutParams.y;	
										windowX = altLayoutParams.x;
										windowY = altLayoutParams.y;	
										windowHeight = altLayoutParams.height;
										windowWidth = altLayoutParams.width;
										ov.getBackground().setAlpha(0);
										rootView.getBackground().setAlpha(255);
										
									}
								}, 50);
							}
						});
						// The old frame is removed 200ms later, after the new frame is already
						// showing, so there is never a moment with no window on screen.
						rootView.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									windowManager.removeView(ov);
								} catch (Exception e) {
									
								}
							}
						}, 200);
						
						ActiveWindowsApp.refresh(refreshWS);
						return false;
					}
				}
			}
			else {
				// Windows without the focus swap are added once with the focusable layout.
				if(!viewAdded) {
					windowManager.addView(rootView, altLayoutParams);
					viewAdded = true;
				}
			}
			
			// Reached when the window was already present, or right after the simple add. It
			// reapplies the focusable layout.
			windowManager.updateViewLayout(rootView, altLayoutParams);
			
		} catch (Exception e) {
			FaLog.warn("Exception when adding window.", e);
		}
		ActiveWindowsApp.refresh(refreshWS);
		return true;
	}
	
	/**
	 * Tears down the window: records the usage time, removes the view, destroys the app listener,
	 * unregisters the window and starts the background update. The removal, destroy and unregister
	 * steps each have their own try, so one failing does not skip the others.
	 */
	public void close() {
		try {
			StringDecoder.logUsage(window.context, window.listener.getHeader().getName(), SystemClock.uptimeMillis()-openTime);
			active = false;
			try {
				windowManager.removeView(rootView);
			} catch (Exception e0) {
			}
			try {
				if(window.listener!=null) {
					window.listener.destroy();
					window.listener.destroyHolders(rootView);
				}
			} catch (Exception e1) {
				
			}
			try {
				ActiveWindowsApp.removeWindow(this);
			} catch (Exception e2) {
				
			}
			DeleteTracker.startBackgroundUpdate(window.context, true);
		} catch (Exception e3) {
			
		}
		try {
			System.gc();
		} catch (Exception e4) {
			
		}
	}
	
	/**
	 * Returns the window to its inactive state with the non-focusable layoutParams. For windows
	 * that use the focus swap, it also clears viewAdded so the next show2 does the full activation
	 * again.
	 */
	@SuppressWarnings("deprecation")
	private void restoreLayout() {
		active = false;
		boolean enableFlag = enabled;
		if(window.listener.getHeader().getAppId().equals("camera")) {
			enableFlag &= flag2;
		}
		if(window.listener.getHeader().getAppId().equals("barcode-reader")) {
			enableFlag &= flag2;
		}
		if(window.listener.getHeader().getAppId().equals("video_player")) {
			enableFlag &= flag2;
		}
		if(window.listener.getHeader().getAppId().equals("vimeo")) {
			enableFlag &= flag2;
		}
		if(window.listener.getHeader().getAppId().equals("youtube")) {
			enableFlag &= flag2;
		}		
		if(enableFlag) {
			viewAdded = false;
		}		
		try {
			windowManager.updateViewLayout(rootView, layoutParams);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Minimizing keeps the view attached and moves it 10000 pixels to the left, off screen.
	 * unminimize and rescalePosition undo that offset. A notification is shown, and child windows
	 * cannot be minimized.
	 */
	public void minimize() {
		if(owner==null && !minimized) {
			active = false;
			FloatingLauncher.showNotification();
			this.windowX -= 10000;
			layoutParams.x = this.windowX;
			altLayoutParams.x = this.windowX;
			this.minimized = true;
			try {
				windowManager.updateViewLayout(rootView, layoutParams);
			} catch (Exception e) {
				
			}
			ActiveWindowsApp.refresh(true);
		}
	}
	
	/**
	 * Saves the frame padding and the current geometry, then fills the screen with no padding or
	 * shadow and hides the resize handle. restore puts back exactly what was saved here.
	 */
	@SuppressWarnings("deprecation")
	public void maximize() {
		if(owner==null && !maximized) {
			int[] attrs = new int[] { R.attr.appIconMaximizeN };
			TypedArray ta = window.context.obtainStyledAttributes(attrs);
			((ImageButton)rootView.findViewById(R.id.window_maximize)).setImageDrawable(ta.getDrawable(0));
			ta.recycle();				
			
			View window_main = (View)rootView.findViewById(R.id.window_main);
			
			paddingLeft = window_main.getPaddingLeft();
			paddingRight = window_main.getPaddingRight();
			paddingTop = window_main.getPaddingTop();
			paddingBottom = window_main.getPaddingBottom();			
		    window_main.setPadding(0,0,0,0);
		    window_main.setBackgroundResource(R.drawable.common_window_main_noshadow);
		    
		    if(window.enabled) {
				rootView.findViewById(R.id.window_resize).setVisibility(View.GONE);
			}
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displaymetrics);
			
			if(contextMenu != null) {
				contextMenu.switchToUnmaximize();
			}
			
			// Saved from altLayoutParams because both layouts hold the same geometry at this
			// point.
			savedX = altLayoutParams.x;
			savedY = altLayoutParams.y;
			savedWidth = altLayoutParams.width;
			savedHeight = altLayoutParams.height;
			
			altLayoutParams.x = layoutParams.x = 0;
			altLayoutParams.y = layoutParams.y = 0;
			altLayoutParams.width = layoutParams.width = LayoutParams.MATCH_PARENT;
			altLayoutParams.height = layoutParams.height = LayoutParams.MATCH_PARENT;
			
			this.maximized = true;
			show2();
		}		
	}
	/**
	 * Undoes maximize by putting back the saved padding and geometry and syncing the committed
	 * fields. The resize handle only comes back when the header is not collapsed.
	 */
	@SuppressWarnings("deprecation")
	public void restore() {
		if(owner==null && maximized) {
			int[] attrs = new int[] { R.attr.appIconMaximize };
			TypedArray ta = window.context.obtainStyledAttributes(attrs);
			((ImageButton)rootView.findViewById(R.id.window_maximize)).setImageDrawable(ta.getDrawable(0));
			ta.recycle();				
						
			View window_main = (View)rootView.findViewById(R.id.window_main);
			window_main.setBackgroundResource(R.drawable.common_window_main);
		    window_main.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		    if(window.enabled && headerMinimized==false) {
				rootView.findViewById(R.id.window_resize).setVisibility(View.VISIBLE);
			}
			
			if(contextMenu != null) {
				contextMenu.switchToMaximize();
			}
			
			altLayoutParams.x = layoutParams.x = savedX;
			altLayoutParams.y = layoutParams.y = savedY;
			altLayoutParams.width = layoutParams.width = savedWidth;
			altLayoutParams.height = layoutParams.height = savedHeight;
			
			maximized = false;
			windowX = altLayoutParams.x;
			windowY = altLayoutParams.y;
			windowHeight = altLayoutParams.height;
			windowWidth = altLayoutParams.width;			
			
			positionSaved = true;
				
			show2();
		}		
	}
	
	/**
	 * Keeps a user-placed window at the same relative spot after the display size changes. A
	 * minimized window's offset is removed before scaling and added again afterwards, so the 10000
	 * pixels are not scaled.
	 */
	public void rescalePosition() {
		if(positionSaved && !maximized) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displaymetrics);
			if(minimized) {
				this.windowX += 10000;
				layoutParams.x = altLayoutParams.x = this.windowX;
			}
		    double scaleX = (double)layoutParams.x / (double)displaymetrics.heightPixels;
		    double scaleY = (double)layoutParams.y / (double)displaymetrics.widthPixels;
		    layoutParams.x = altLayoutParams.x = this.windowX = (int)((double)displaymetrics.widthPixels * scaleX);
		    layoutParams.y = altLayoutParams.y = this.windowY = (int)((double)displaymetrics.heightPixels * scaleY);
		    if(minimized) {
				this.windowX -= 10000;
				layoutParams.x = altLayoutParams.x = this.windowX;
			}
		    updateLayout();
		}
	}	
	
	/**
	 * Places the window in half of the screen, less 25dp of height. In portrait it takes the top
	 * half, or the bottom half when the flag is true. In landscape it takes the left half, or the
	 * right half when the flag is true. On a 1080x1920 screen at density 3, the bottom half starts
	 * at y = 922 and is 925px tall, because the flag also adds 1dp.
	 */
	public void splitScreen(boolean fullscreen) {
		if(maximizeAvailable) {
			restore();
		}
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		if(displaymetrics.widthPixels<displaymetrics.heightPixels) {
			altLayoutParams.x = layoutParams.x = 0;
			if(fullscreen) {
				altLayoutParams.y = layoutParams.y = ((displaymetrics.heightPixels-(int)(25f*displaymetrics.density))>>1);
			}
			else {
				altLayoutParams.y = layoutParams.y = 0;
			}
			altLayoutParams.width = layoutParams.width = displaymetrics.widthPixels;
			altLayoutParams.height = layoutParams.height = ((displaymetrics.heightPixels-(int)(25f*displaymetrics.density))>>1)+(fullscreen?(int)(1f*displaymetrics.density):0);
			windowX = altLayoutParams.x;
			windowY = altLayoutParams.y;
			windowHeight = altLayoutParams.height;
			windowWidth = altLayoutParams.width;
		}
		else {
			altLayoutParams.y = layoutParams.y = 0;
			if(fullscreen) {
				altLayoutParams.x = layoutParams.x = (displaymetrics.widthPixels>>1);
			}
			else {
				altLayoutParams.x = layoutParams.x = 0;
			}
			altLayoutParams.width = layoutParams.width = (displaymetrics.widthPixels>>1)+(fullscreen?(int)(1f*displaymetrics.density):0);
			altLayoutParams.height = layoutParams.height = displaymetrics.heightPixels-(int)(25f*displaymetrics.density);
			windowX = altLayoutParams.x;
			windowY = altLayoutParams.y;
			windowHeight = altLayoutParams.height;
			windowWidth = altLayoutParams.width;
		}
		// A minimized window gets its new geometry but stays off screen.
		if(this.minimized) {
			this.windowX -= 10000;
			layoutParams.x = altLayoutParams.x = this.windowX;
		}
		maximized = false;

		// Marks the geometry as a split, so reapplySplit recomputes it and rescalePosition leaves
		// it alone.
		positionSaved = false;
		lastSplitFlag = fullscreen;
		
		contextMenu.switchToMaximize();
		updateLayout();
	}
	
	public void reapplySplit() {
		if(!positionSaved) {
			splitScreen(lastSplitFlag);
		}
	}
	
	/**
	 * Pushes altLayoutParams to the window, the layout the shown geometry changes are applied to.
	 * Failures, such as the view not being attached, are ignored.
	 */
	private void updateLayout() {
		try {
			windowManager.updateViewLayout(rootView, altLayoutParams);
		} catch (Exception e) {
			
		}
	}
	
	public void setOwner(FloatWindow owner) {
		this.owner = owner;
	}

	public void addChild(FloatWindow child) { setOwner(child); }
	public void activate() { show2(); }
	public void focus() { show2(); }
	public int getPositionX() { return getX(); }
	public int getPositionY() { return getY(); }
	public void resizeToAspectRatio(double aspect) { setAspectRatio(aspect); }

	public int getX() {
		return layoutParams.x;
	}

	public int getY() {
		return layoutParams.y;
	}
	
	public WindowManager getWindowManager() {
		return windowManager;
	}
	
	/**
	 * Reverses the +10 stored by setOpacity, so getOpacity returns the value last passed in.
	 */
	public int getOpacity() {
		return opacityValue-10;
	}
	
	/**
	 * The alpha is the base value times (percents + 10) / 100. For example, 60 on a translucent
	 * window gives 0.8 × 0.7 = 0.56 when inactive and 0.7 when active.
	 */
	public void setOpacity(int percents) {
		opacityValue = percents + 10;
		
		altLayoutParams.alpha = 1f;
		
		if(translucent) {
			layoutParams.alpha = 0.8f;			
		}
		else {
			layoutParams.alpha = 1f;			
		}
		layoutParams.alpha *= ((float)opacityValue)/100f;
		altLayoutParams.alpha *= ((float)opacityValue)/100f;
		updateLayout();
	}
	
	/**
	 * Swaps the full header for the compact one and shrinks the window so the content keeps its
	 * height. A maximized window only shows a message.
	 */
	public void minimizeHeader() {
		if(maximized) {
			Toast.makeText(window.context, window.context.getString(R.string.context_cannot_mini_maximed), Toast.LENGTH_LONG).show();
		}
		else {
			if(!headerMinimized) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(displaymetrics);
				// The height drops by the full header height less 8dp. Only the first collapse
				// changes the size, so calling this twice does not shrink the window twice.
				windowHeight = (int)(windowHeight - (rootView.findViewById(R.id.window_header).getHeight() - 8f*displaymetrics.density));
				layoutParams.height = altLayoutParams.height = windowHeight;
				updateLayout();
			}
			rootView.findViewById(R.id.window_header).setVisibility(View.GONE);
			rootView.findViewById(R.id.window_header_min).setVisibility(View.VISIBLE);
	
			headerMinimized = true;
			contextMenu.refreshBorderLabels();
		}
	}
	
	public void restoreHeader() {
		if(maximized) {
			Toast.makeText(window.context, window.context.getString(R.string.context_cannot_mini_maximed), Toast.LENGTH_LONG).show();
		}
		else {
			if(headerMinimized) {
				// The height grows by the difference between the two measured header heights, and
				// only when the header was collapsed.
				windowHeight += rootView.findViewById(R.id.window_header).getHeight()-rootView.findViewById(R.id.window_header_min).getHeight();
				layoutParams.height = altLayoutParams.height = windowHeight;
				updateLayout();
			}
			rootView.findViewById(R.id.window_header).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.window_header_min).setVisibility(View.GONE);
			
			headerMinimized = false;
			contextMenu.refreshBorderLabels();
		}
	}
	
	// Sets the new aspect ratio for this window
	public void setAspectRatio(double aspect) {
		// Keeps the width and fits the content to the ratio, then adds the current header height.
		// For example, a 600px width with aspect 1.5 gives 400px of content plus the header.
		double bmw = windowWidth;
		double bmh = bmw / aspect;
		windowHeight = (int)bmh+(headerMinimized?rootView.findViewById(R.id.window_header_min).getHeight():rootView.findViewById(R.id.window_header).getHeight());
		layoutParams.height = altLayoutParams.height = windowHeight;
		updateLayout();
	}
	
	/**
	 * Sets the size in pixels. With addHeader, h is treated as the content height and the current
	 * header height is added to it.
	 */
	public void setSize(int w, int h, boolean addHeader) {
		if(addHeader) {
			h += (headerMinimized?rootView.findViewById(R.id.window_header_min).getHeight():rootView.findViewById(R.id.window_header).getHeight());
		}
		windowHeight = h;
		windowWidth = w;
		layoutParams.width = altLayoutParams.width = windowWidth;
		layoutParams.height = altLayoutParams.height = windowHeight;
		updateLayout();
	}
	
	public boolean isHeaderMinimized() {
		return headerMinimized;
	}
	
	public boolean isChildOpen() {
		return owner!=null;
	}
	
	public void collapseMenu() {
		if(contextMenu!=null) {
			contextMenu.hide();
		}
	}
	
	/**
	 * Optional task stored for other code to trigger through runCallback. Nothing runs while it is
	 * null.
	 */
	private Runnable callback = null;
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}
	public void runCallback() {
		if(callback!=null) {
			callback.run();
		}
	}
}
