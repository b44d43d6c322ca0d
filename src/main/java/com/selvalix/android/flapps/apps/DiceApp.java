/*
 * Floating dice-and-coin window drawn on one custom view, with the outer mode field choosing
 * between four screens: a chooser, a coin toss, a dice-count picker and a dice roller. getView
 * starts a java.util.Timer that calls DiceBoardView.tick every 15 ms and posts an invalidate to
 * the UI thread. The touch listener switches modes and restarts rolls or flips. Each Die recolours
 * the board's shared Paint fields just before drawing, so the dice are drawn one after another.
 * destroy cancels the timer that drives the animation.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DiceApp extends AppWindowBase {

	/**
	 * Assigned in getView; refreshBoard and every Die reach the board's paints through this field.
	 */
	private DiceBoardView board = null;
	
	// MODES
	// 0 - deciding about view mode
	// 1 - rolling dice mode - each tap rolls dice
	// 2 - tossing coins mode - each tap flips a coin
	// 3 - settings mode - number of dice to roll is set
	private int mode = 0;
	
	/**
	 * Created together with the app and scheduled in getView. Its tasks run on a separate thread,
	 * so tick reads mode and the animation state off the UI thread.
	 */
	private Timer timer = new Timer();
	private DisplayMetrics metrics = new DisplayMetrics();
	private WindowManager windowManager = null;
	/**
	 * Position of the last ACTION_DOWN in modes 0 and 3. It is used both for shading the touched
	 * area and for picking the dice count.
	 */
	private float touchX = 0;
	private float touchY = 0;
	/**
	 * Set on ACTION_DOWN in modes 0 and 3 and cleared when the finger drifts more than 20 dp or
	 * lifts. A release counts as a choice only while it is set, and the draw methods shade the
	 * touched area only while it is set.
	 */
	private boolean moved = false;
	/**
	 * Kept so setMode can change the back item later; it stays null until getContextMenu has run.
	 */
	private MenuItem2 menuItem = null;
	
	@Override
	public WindowMenu getContextMenu() {
		
		WindowMenu menu = new WindowMenu( getContext(), this );
		// Extra 99 is the item that returns to the chooser. It is disabled while in the chooser.
		menuItem = new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(99).setDisabled(mode == 0);
		menu.addItem( menuItem );
		
		menu.buildItems(true);
		return menu;
		
	}
	
	/**
	 * Keeps the back item disabled exactly while the chooser (mode 0) is shown. The null check
	 * covers calls made before the menu exists, such as the one at the end of getView.
	 */
	private void setMode(int mode) {
		
		if ( menuItem != null ) {
			
			if ( mode == 0 ) {
				
				menuItem.setDisabled(true);
				
			} else {
				
				menuItem.setDisabled(false);
				
			}
			
		}
		
		this.mode = mode;
		
	}
	
	@Override
	public void processContextMenu( MenuItem2 item ) {
		
		// The back item returns to the chooser from any other mode.
		if ( item.getExtra() == 99 ) {
			
			setMode(0);
			
		}
		
	}
	
	/**
	 * Called from the timer thread, so the invalidate is posted to the board's UI thread instead
	 * of being called directly.
	 */
	private void refreshBoard() {
		
		if ( board != null ) {
			board.post( new Runnable() {
				
				@Override
				public void run() {
					
					board.invalidate();
					
				}
				
			} );
		}
	}
	
	
	@Override
	public View getView() {

		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		// Create view
		board = new DiceBoardView( getContext() );

		TimerTask timerMethod = new TimerTask() {
			@Override
	    	public void run() {
		        board.tick();
		        refreshBoard();
	    	}
	    };
	    
	    // Starts after 15 ms and repeats every 15 ms, about 66 ticks a second. Only modes 1 and 2
	    // animate, but every tick requests a redraw.
	    this.timer.schedule(timerMethod, 15, 15);		
		
		board.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {

				boolean ret = true;
				
				// Head/Tails mode
				if ( mode == 2 ) {
					
					// In the coin and dice modes every touch event restarts the toss or the roll.
					// These modes then reach the final else and return false.
					board.resetFlips();
					
				}
				
				// Rolling dice mode
				if ( mode == 1 ) {
				
					board.resetDice();
					
				}
				
				// Select dice count
				if ( mode == 3 ) {
					
					if ( e.getAction() == MotionEvent.ACTION_DOWN ) {
					
			    		getWindow().activate();
			    		
						// Records the start point; moved now marks the touch as still counting as
						// a tap.
						touchX = e.getX();
						touchY = e.getY();
						
						moved = true;
						
						refreshBoard();
						
					}
					
					if ( e.getAction() == MotionEvent.ACTION_MOVE ) {
					
						// The tap is cancelled once the larger of the two distances exceeds 20 dp;
						// for example 21 px at density 1 or 41 px at density 2.
						if ( Math.max( Math.abs( touchX-e.getX()), Math.abs( touchY-e.getY()) ) > 20*metrics.density ) {
							
							moved = false;
							
						}
						
						refreshBoard();
					}

					if ( e.getAction() == MotionEvent.ACTION_UP ) {
					
						if ( moved ) { 
						
							// Takes the count from the cell where the touch began, gives the new
							// dice fresh rolls and switches to rolling.
							board.selectDiceCount( e.getX(), e.getY() );
							board.resetDice();
							
							setMode( 1 );
							
						}
						
						moved = false;
						
						refreshBoard();

					}
					
				// Change mode
				} else if ( mode == 0 ) {
						
					if ( e.getAction() == MotionEvent.ACTION_DOWN ) {
						
			    		getWindow().activate();
			    		
						touchX = e.getX();
						touchY = e.getY();
						
						moved = true;
						
						refreshBoard();
						
					}
					
					
					if ( e.getAction() == MotionEvent.ACTION_MOVE ) {
					
						if ( Math.max( Math.abs( touchX-e.getX()), Math.abs( touchY-e.getY()) ) > 20*metrics.density ) {
							
							moved = false;
							
						}

						refreshBoard();
						
					}
					
					
					if ( e.getAction() == MotionEvent.ACTION_UP ) {
					
						if ( moved ) {
							
							// The left half leads to the dice-count picker and the right half to
							// the coin, matching the layout in drawCoinAndDice. The coin gets
							// fresh flips at once.
							if ( e.getX() < board.getWidth()/2 ) {
								
								setMode(3);
								
							} else {
								
								setMode(2);
								board.resetFlips();
								
							}
							
						}
						
						moved = false;
						
						refreshBoard();
						
					}
					
				} else {
					
					// Modes 1 and 2 leave the event unconsumed.
					ret = false;
				}
								
				return ret; 
				
			}

		});		

		
		// Each new view opens in the chooser.
		setMode( 0 );
		
		return board;
		
	}
	
	
	@Override
	public WindowDefaults getSettings() {

		return(new WindowDefaults( 220, 220, true ));

	}
	
	
	public class DiceBoardView extends View {

		private Bitmap coinFront = null;
		private Bitmap coinBack = null;
		private Bitmap diceBitmap = null;
		
		private Paint bitmapPaint = new Paint();
		
		/**
		 * Coin animation state: flipProgress goes from 0 to 0.95 and back, flipUp gives the
		 * direction, showingHeads picks the bitmap, and flipsLeft counts the face changes still to
		 * come.
		 */
		private float flipProgress = 0f;		
		private boolean flipUp = true;
		
		private boolean showingHeads = false;
		private int flipsLeft = 3;
		
		/**
		 * Package-visible so each Die can recolour them before drawing; Die.applyColors overwrites
		 * the colours set here.
		 */
		Paint fillPaint = new Paint();
		Paint whitePaint = new Paint();
		Paint strokePaint = new Paint();
		
		private ArrayList<Die> dice = null;
		/**
		 * Countdown between dice roll steps; see rollDice.
		 */
		private int rollFrames = 10;
		
		
		public DiceBoardView(Context context) {

			super( context );

			fillPaint.setStyle( Paint.Style.FILL );
			fillPaint.setColor( 0xFFCC4040 );
			fillPaint.setAntiAlias( true );
			
			whitePaint.setStyle( Paint.Style.FILL );
			whitePaint.setColor( 0xFFFFFFFF );
			whitePaint.setAntiAlias( true );
			
			strokePaint.setStyle( Paint.Style.STROKE );
			strokePaint.setColor( 0xFFFFAAAA );
			strokePaint.setStrokeWidth( 3*metrics.density );
			strokePaint.setAntiAlias( true );
			
			coinFront = BitmapFactory.decodeResource( getContext().getResources(), R.drawable.app_dice_coin1 );
			coinBack = BitmapFactory.decodeResource( getContext().getResources(), R.drawable.app_dice_coin2 );
			diceBitmap = BitmapFactory.decodeResource( getContext().getResources(), R.drawable.app_dice_dice );			
			
		}
				
		
		/**
		 * Runs on the timer thread every 15 ms; modes 0 and 3 have nothing to animate.
		 */
		public void tick() {
			
			if ( mode == 2 ) {
				
				animateFlip();

			}

			if ( mode == 1 ) {
				
				rollDice();

			}
						
		}
		
		
		/**
		 * Rolls only on every 11th tick: rollFrames counts down from 10 to 0, and on the tick it
		 * reaches 0 every die rolls and the count goes back to 10, about one step per 165 ms. A
		 * die with no rolls left ignores the step, so the roll settles by itself.
		 */
		private void rollDice() {
			
			if ( dice == null || dice.size() == 0 ) {
				return;
			}
			
			if ( rollFrames == 0 ) {
				
				Random r = new Random();
				
				for ( Die die : dice ) {
					
					die.roll( r );
					
				}
				
				rollFrames = 10;
				
			} else {
				
				rollFrames--;
				
			}
			
		}
		
		
		/**
		 * Update animation state
		 */
		
		private void animateFlip() {
			
			// Each tick moves progress by 0.2. It rises through 0.2, 0.4, 0.6, 0.8 and about 1.0,
			// which is clamped to 0.95 as the face swaps and one flip is used. It then falls
			// through 0.75 down to -0.05, which is clamped to 0, so each flip takes ten ticks. The
			// final face is the starting face toggled flipsLeft times, and at 0 the coin rests at
			// full width.
			if ( flipsLeft == 0 ) {
				
				flipProgress = 0f;
				
			} else {

				flipProgress += ( flipUp ? 0.2 : -0.2 ); 
				
				if ( flipUp ) {
					
					if ( (double)flipProgress>=0.95 ) {
						flipProgress=0.95f;
						flipUp = false;
						showingHeads = !showingHeads;
						flipsLeft--;
					}
					
				} else {
					
					if ( flipProgress<=0f ) {
						flipProgress=0f;
						flipUp = true;
					}
					
				}
				
			}
			
		}
		
		
		/**
		 * Draw current state
		 */
		
		@Override
		protected void onDraw(Canvas canvas) {

			if ( mode == 2 ) {
				
				drawCoin( canvas );
				
			}

			if ( mode == 1 ) {
				
				drawDice( canvas );
				
			}
			
			if ( mode == 0 ) {
				
				drawCoinAndDice( canvas );
				
			}
			
			if ( mode == 3 ) {
				
				drawMultipliers( canvas );
				
			}
			
		}
		
		
		private void drawCoin( Canvas canvas ) {
			
			int w = this.getWidth();
			int h = this.getHeight();

			int s = Math.min( w, h );			
			// The shift applies after the subtraction, so insetX is half of what the scaled width
			// leaves. With a 200 px square view, s*7/10 = 140, so insetX is 30 at progress 0 and
			// 65 at progress 0.5. The coin narrows to suggest a turn while its height stays fixed.
			int insetX = w - ((int)(((float)(s*7/10))*(1-flipProgress)))>>1;
			int insetY = h - s*7/10>>1;

			Bitmap bitmap = this.coinFront;
			if ( showingHeads ) {
				bitmap = this.coinBack;
			}			
			
			canvas.drawBitmap( bitmap, 
					new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() ), 
					new Rect( insetX, insetY, w-insetX, h-insetY ), 
					bitmapPaint );
			
		}

		
		private void drawDice( Canvas canvas ) {

			if ( dice != null ) {
				
				for ( Die d : dice ) {
					
					// Each die lays itself out from the current view size on every frame, so
					// resizing the window needs no extra step.
					d.draw( canvas, getWidth(), getHeight() );
					
				}
				
			}
			
		}

		private void drawMultipliers( Canvas canvas ) {
			
			int w = this.getWidth();
			int h = this.getHeight();

			// Same 3 by 2 grid as selectDiceCount: the labels read 1x to 3x on the top row and 4x
			// to 6x below. The text height is half the smaller cell side.
			int us = w/3;
			int vs = h/2;

			int ms = Math.min( us, vs );
			int ts = ms*5/10;

			Paint p = new Paint();
			p.setColor( ThemeUtils.resolveColor(getContext(), R.attr.appText ) );
			p.setTextSize(ts);
			
			Paint.FontMetrics fm = p.getFontMetrics();

			if ( moved ) {
				
				Paint highlight = new Paint();
				highlight.setColor( 0x44000000 );
				highlight.setStyle( Paint.Style.FILL );
				
				// Shades the cell that contains the touch-down point.
				int i = (int)(touchX/us);
				int j = (int)(touchY/vs);
				
				RectF rect = new RectF( i*us, j*vs, (i+1)*us, (j+1)*vs );
				canvas.drawRect( rect, highlight );
				
			}
			
			
			for ( int i=0; i<3; i++ ) {

				for ( int j=0; j<2; j++ ) {
				
					int mul = 1 + j*3 + i;
					float width = p.measureText(mul + "x");

					// Centred horizontally by measured width. The vertical term puts the baseline
					// near the middle of the cell; for example vs=100 and ts=40 give vs*j + 40 +
					// 30 minus the font bottom.
					canvas.drawText( mul + "x", us*i + (us-width)/2, vs*j + ts + (vs-ts>>1) - fm.bottom, p );

				}
				
			}
			
		}
			

		private void drawCoinAndDice( Canvas canvas ) {
			
			// w is half the width: the dice image is centred in the left half and the coin in the
			// right half, each 70% of the smaller of half-width and height.
			int w = this.getWidth()>>1;
			int h = this.getHeight();
			
			int s = Math.min( w, h )*7/10;
			int diceInsetX = w >> 1;
			int insetY = h>>1;
						
			if ( moved ) {

				Paint paint = new Paint();
				paint.setColor( 0x44000000 );
				paint.setStyle( Paint.Style.FILL );

				// Shades whichever half the touch went down in, using the same split as the touch
				// listener.
				if ( touchX < w ) {
	
					RectF rect = new RectF( 0, 0, w, h );
					canvas.drawRect( rect, paint );
					
				} else {

					RectF rect = new RectF( w, 0, this.getWidth(), h );
					canvas.drawRect( rect, paint );
					
				}
				
			}

			canvas.drawBitmap( coinFront, 
					new Rect( 0, 0, coinFront.getWidth(), coinFront.getHeight() ), 
					new Rect( 
							w+diceInsetX-(s>>1), 
							insetY-(s>>1), 
							w+diceInsetX-(s>>1)+s, 
							insetY-(s>>1)+s ), 
					bitmapPaint );
			
			canvas.drawBitmap( diceBitmap, 
					new Rect( 0, 0, diceBitmap.getWidth(), diceBitmap.getHeight() ), 
					new Rect( 
							diceInsetX-(s>>1), 
							insetY-(s>>1), 
							diceInsetX-(s>>1)+s, 
							insetY-(s>>1)+s ), 
					bitmapPaint );
			
		}

		
		public void resetFlips() {
			
			Random r = new Random();
			// Picks between 4 and 14 face changes.
			flipsLeft = r.nextInt(11)+4;
			
		}

		
		public void resetDice() {
			
			if ( dice != null ) {
				
				for ( Die d : dice ) {
					
					d.resetRolls();
					
				}
				
			}
			
		}
		
		
		/**
		 * Replaces any previous dice. Each Die gets its index and the total so it can find its own
		 * cell and colour.
		 */
		public void setDiceCount( int count ) {
		
			this.dice = new ArrayList<Die>();
			for ( int i=0; i<count; i++ ) {
				
				this.dice.add( new Die(i,count,metrics) );
				
			}
						
		}		

		
		/**
		 * Maps the touch-down point, read from touchX/touchY rather than from x and y, to a cell
		 * of the 3 by 2 grid: selection = 1 + column + 3*row. For example, a 300 by 200 view has
		 * 100 by 100 cells, and a touch at (250,150) is column 2, row 1, giving 6 dice.
		 */
		public void selectDiceCount( float x, float y ) {
			
			int w = this.getWidth();
			int h = this.getHeight();

			int us = w/3;
			int vs = h/2;

			int i = (int)(touchX/us);
			int j = (int)(touchY/vs);

			int selection = 1+i+j*3;
			
			setDiceCount( selection );
			
		}

		
	}
	
	
	public class Die {
		
		/**
		 * Top-left corner, dot spacing, dot radius and side length, recomputed by layout and
		 * applyOffset on every draw.
		 */
		private int dotSpacing = 0;
		private int originX = 0;
		private int originY = 0;
		private int dotRadius = 0;
		/**
		 * Rotation in degrees, advanced by each roll and kept below 360.
		 */
		private int angle = 0;		
		
		private int index = 0;
		private int total = 0;
		private int cellWidth = 0;
		private int cellHeight = 0;
		private int dotPaint = 0;
		private int strokePaint = 0;
		
		/**
		 * A new die starts at face 6 with no rolls left, so it shows six and stays still until
		 * resetRolls is called.
		 */
		private int face = 6;
		private int rollsLeft = 0;
		private int size = 0;
		private DisplayMetrics metrics = null;
		
		public Die( int index, int total, DisplayMetrics metrics ) {
			
			this.index = index;
			this.total = total;
			this.metrics = metrics;
			
		}
		
		
		/**
		 * Chooses the cell size from the dice count: one cell for 1, two side by side for 2, a 2
		 * by 2 grid for 3 and 4, and a 3 by 2 grid for 5 and 6. Other totals keep the previous
		 * cell size. The die is 70% of the cell's shorter side and is centred in the first cell.
		 * For example, 6 dice in a 300 by 200 view give 100 by 100 cells, size 70, origin (15,15),
		 * dot spacing 17 and radius 5.
		 */
		private void layout( int viewWidth, int viewHeight ) {
			
			if ( total == 1 ) {
				
				cellWidth = viewWidth;
				cellHeight = viewHeight;
				
			}
			
			if ( total == 2 ) {
				
				cellWidth = viewWidth/2;
				cellHeight = viewHeight;
				
			}
			
			if ( total == 3 ) {
				
				cellWidth = viewWidth/2;
				cellHeight = viewHeight/2;
				
			}
			
			if ( total == 4 ) {
				
				cellWidth = viewWidth/2;
				cellHeight = viewHeight/2;
				
			}
			
			if ( total == 5 ) {
				
				cellWidth = viewWidth/3;
				cellHeight = viewHeight/2;
				
			}
			
			if ( total == 6 ) {
				
				cellWidth = viewWidth/3;
				cellHeight = viewHeight/2;
				
			}
			
			int CELL = Math.min( cellWidth, cellHeight );
			dotSpacing = CELL*7/10/4;
			dotRadius = CELL/17;		
			size = CELL*7/10;
			
			originX = (cellWidth-size>>1);
			originY = (cellHeight-size>>1);

			
		}
		
		
		/**
		 * Moves the centred origin into this die's own cell. It adds to the values layout has just
		 * set, so layout must run first on every draw or the offsets would build up. With 3 or 5
		 * dice the lower row moves half a cell so it sits centred under the upper row.
		 */
		private void applyOffset() {
			
			if ( total == 2 ) {

				if ( this.index == 1 ) {
					originX += cellWidth;
				};
				
			}
			
			if ( total == 3 ) {
				
				if ( this.index == 1 ) {
					originX += cellWidth;
				};
				
				if ( this.index == 2 ) {
					originX += cellWidth/2;
					originY += cellHeight;
				};
				
			}
			
			if ( total == 4 ) {
				
				if ( this.index == 1 ) {
					originX += cellWidth;
				}
				
				if ( this.index == 2 ) {
					originY += cellHeight;
				}
				
				if ( this.index == 3 ) {
					originY += cellHeight;
					originX += cellWidth;
				}
				
			}
			
			if ( total == 5 ) {

				if ( this.index == 1 ) {
					originX += cellWidth;
				};

				if ( this.index == 2 ) {
					originX += cellWidth*2;
				};
				
				if ( this.index == 3 ) {
					originY += cellHeight;
					originX += cellWidth/2;
				};
				
				if ( this.index == 4 ) {
					originY += cellHeight;
					originX += cellWidth/2 + cellWidth;
				};
				
			}
			
			if ( total == 6 ) {

				if ( this.index == 1 ) {
					originX += cellWidth;
				};

				if ( this.index == 2 ) {
					originX += cellWidth*2;
				};
				
				if ( this.index == 3 ) {
					originY += cellHeight;
				};
				
				if ( this.index == 4 ) {
					originY += cellHeight;
					originX += cellWidth;
				};

				if ( this.index == 5 ) {
					originY += cellHeight;
					originX += cellWidth*2;
				};
				
			}
			
		}
		
		
		/**
		 * Recolours the board's shared paints for this die. Only indexes 0 to 5 have colours; any
		 * other index keeps the previous die's colours.
		 */
		private void applyColors() {
			
			switch( index ) {
				case 0:
					board.fillPaint.setColor( 0xFF40CC40 );
					board.strokePaint.setColor( 0xFFAAFFAA );
					break;
				case 1:
					board.fillPaint.setColor( 0xFFCC4040 );
					board.strokePaint.setColor( 0xFFFFAAAA );
					break;
				case 2:
					board.fillPaint.setColor( 0xFF3040EE );
					board.strokePaint.setColor( 0xFF88AAFF );
					break;
				case 3:
					board.fillPaint.setColor( 0xFFE3A137 );
					board.strokePaint.setColor( 0xFFEEEEAA );
					break;
				case 4:
					board.fillPaint.setColor( 0xFF701FCC );
					board.strokePaint.setColor( 0xFFBE74FF );
					break;
				case 5:
					board.fillPaint.setColor( 0xFF707070 );
					board.strokePaint.setColor( 0xFFAAAAAA );
					break;
			}
						
		}

		
		public void draw(Canvas canvas, int viewWidth, int viewHeight) {

			layout( viewWidth, viewHeight );
			applyOffset();
			applyColors();
			
			// Rotates the canvas around the die's centre; the matching rotate by -angle at the end
			// restores it for the next die.
			canvas.rotate( angle, originX+size/2, originY+size/2 );
			
			canvas.drawRoundRect( new RectF( originX, 
						originY, 
						originX+size, 
						originY+size ),
					10*metrics.density,
					10*metrics.density, 
					board.fillPaint );

			// The width is set here on every draw because drawDot changes the same shared paint.
			board.strokePaint.setStrokeWidth( 2*metrics.density );
			
			canvas.drawRoundRect( new RectF( originX+3*metrics.density, 
						originY+3*metrics.density, 
						originX+size-3*metrics.density, 
						originY+size-3*metrics.density ),
					10*metrics.density,
					10*metrics.density, 
					board.strokePaint );
			
			
			// draw dots
			switch (this.face) {

				// Odd faces fall through: 3 is the centre dot plus face 2's diagonal, and 5 is the
				// centre dot plus face 4's corners. Grid positions 1 to 3 sit at a quarter, a half
				// and three quarters of the die's side.
				case 1:
					drawDot( canvas, 2, 2 );
					break;
					
				case 3:
					drawDot( canvas, 2, 2 );
					
				case 2:
					drawDot( canvas, 1, 1 );
					drawDot( canvas, 3, 3 );
					break;
					
				case 5:
					drawDot( canvas, 2, 2 );
						
				case 4:
					drawDot( canvas, 1, 1 );
					drawDot( canvas, 1, 3 );

					drawDot( canvas, 3, 1 );
					drawDot( canvas, 3, 3 );
					break;
					
				case 6:
					drawDot( canvas, 1, 1 );
					drawDot( canvas, 1, 2 );
					drawDot( canvas, 1, 3 );

					drawDot( canvas, 3, 1 );
					drawDot( canvas, 3, 2 );
					drawDot( canvas, 3, 3 );
					break;
					
			}	
			
			canvas.rotate( -angle, originX+size/2, originY+size/2 );

			
		}
	

		/**
		 * Fills a white dot at grid point (i,j), counted in dotSpacing steps from the origin, then
		 * rings it in the die's stroke colour.
		 */
		private void drawDot( Canvas canvas, int i, int j ) {

			canvas.drawCircle(
					originX+dotSpacing*i, 
					originY+dotSpacing*j, 
					dotRadius, board.whitePaint );

			board.strokePaint.setStrokeWidth( 1.5f*metrics.density );
			
			canvas.drawCircle(
					originX+dotSpacing*i, 
					originY+dotSpacing*j, 
					dotRadius, board.strokePaint );				
			
		}
	
		
		/**
		 * A step acts only while rollsLeft is positive: it sets a new face from 1 to 6 and turns
		 * the die by 10 to 19 degrees, wrapped to stay below 360.
		 */
		public void roll( Random random ) {
				
			if ( rollsLeft > 0 ) {

				face = random.nextInt(6)+1;
				angle += random.nextInt(10)+10;
				angle %= 360;
				rollsLeft--;
				
			}
			
		}

		
		public void resetRolls() {
			
			// Gives between 4 and 14 roll steps, the same range as the coin's flip count.
			rollsLeft = new Random().nextInt(11)+4;
			
		}
		
	}
	

	
	@Override
	public void destroy() {

		// Stops the 15 ms ticks; any exception thrown while cancelling is ignored.
		try {
			this.timer.cancel();
			this.timer = null;
		} catch ( Exception e ) {}
		
	}	

}
