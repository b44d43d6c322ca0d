/*
 * Floating phone-dialer window: the keypad appends characters to one TextView, and the call, SMS
 * and add-contact actions read the number from it. getView assigns that view, so it has to run
 * before the menu handler, the description or any listener is used. Taps on keys and backspace
 * call ActiveWindowsApp.refresh(true), so the running-window list can pick up the number from
 * getCurrentDescription. Holding the back button keeps deleting characters from a Timer thread at
 * a shrinking interval until the touch ends.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.valejo.floatwindows.free.R;

import java.util.Timer;
import java.util.TimerTask;

public class DialerApp extends AppWindowBase {

	/**
	 * Assigned by getView; the menu handler, getCurrentDescription and every keypad listener read
	 * or change this view.
	 */
	private TextView display = null;
	
	@Override
	public WindowMenu getContextMenu() {

		WindowMenu menu = new WindowMenu( getContext(), this );

		// The built menu holds this single send-SMS entry, and processContextMenu recognises it by
		// its extra value 1.
		menu.addItem( new MenuItem2(6, getContext().getString(R.string.app_dialer_sendsms)).setExtra(1) );

		menu.buildItems(true);
		return menu;
		
	}	
	
	
	@Override
	public void processContextMenu( MenuItem2 item ) {

		// Items are told apart by their extra value: 0 passes the typed number to the floating
		// add-contact app through FloatingService, 1 opens an SMS to the number, and 2 opens the
		// floating contact search.
		if ( item.getExtra() == 0 ) {
			
			Intent intent = new Intent( getContext(), FloatingService.class );
			intent.putExtra("APPID", "addcontact");
			intent.putExtra("APPDATA", display.getText());
			
			getContext().startService(intent);

		}

		if ( item.getExtra() == 1 ) {
			
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("sms:" + display.getText() ) );
			// Android requires NEW_TASK when an activity is started from a context that is not an
			// Activity. The window closes once the messaging app is launched.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			getContext().startActivity( intent );
			closeWindow();
			
		}

		if ( item.getExtra() == 2 ) {
			
			Intent intent = new Intent( getContext(), FloatingService.class );
			intent.putExtra("APPID", "findcontact");
			getContext().startService(intent);
			
		}
		

		
	}
	
	
	// Provide a description for running window
	@Override
	public String getCurrentDescription() {
		
		// Empty or whitespace-only text gives null, meaning no description. Any other text is
		// returned untrimmed, so " 12 " stays " 12 ".
		if ( display.getText().toString().trim().length() == 0 ) {
			
			return( null );
			
		} else {
			
			return( display.getText().toString() );
			
		}
		
	}	
	
	
	@Override
	public View getView() {

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.app_03_dialer_view, null);
		
		display = (TextView) view.findViewById( R.id.app3_textView );
		// Returning false leaves the key event to the TextView's own handling; the listener only
		// makes the window list refresh as the user types.
		display.setOnKeyListener( new View.OnKeyListener() { @Override public boolean onKey(View v, int keyCode, KeyEvent event) { ActiveWindowsApp.refresh(true); return false; } } );
		
		Button number0 = (Button) view.findViewById( R.id.app3_button0 );
		number0.setOnClickListener( new DigitListener( "0", display ) );
		// A long press on 0 appends '+'. Returning true consumes the long press, so the 0 click
		// does not also fire.
		number0.setOnLongClickListener( new View.OnLongClickListener() { @Override public boolean onLongClick(View v) { display.setText( display.getText() + "+" ); ActiveWindowsApp.refresh(true); return true; } } );

		Button number1 = (Button) view.findViewById( R.id.app3_button1 );
		number1.setOnClickListener( new DigitListener( "1", display ) );

		Button number2 = (Button) view.findViewById( R.id.app3_button2 );
		number2.setOnClickListener( new DigitListener( "2", display ) );

		Button number3 = (Button) view.findViewById( R.id.app3_button3 );
		number3.setOnClickListener( new DigitListener( "3", display ) );

		Button number4 = (Button) view.findViewById( R.id.app3_button4 );
		number4.setOnClickListener( new DigitListener( "4", display ) );

		Button number5 = (Button) view.findViewById( R.id.app3_button5 );
		number5.setOnClickListener( new DigitListener( "5", display ) );

		Button number6 = (Button) view.findViewById( R.id.app3_button6 );
		number6.setOnClickListener( new DigitListener( "6", display ) );

		Button number7 = (Button) view.findViewById( R.id.app3_button7 );
		number7.setOnClickListener( new DigitListener( "7", display ) );

		Button number8 = (Button) view.findViewById( R.id.app3_button8 );
		number8.setOnClickListener( new DigitListener( "8", display ) );

		Button number9 = (Button) view.findViewById( R.id.app3_button9 );
		number9.setOnClickListener( new DigitListener( "9", display ) );

		Button numberSharp = (Button) view.findViewById( R.id.app3_buttonSharp );
		numberSharp.setOnClickListener( new DigitListener( "#", display ) );
		
		Button numberStar = (Button) view.findViewById( R.id.app3_buttonStar );
		numberStar.setOnClickListener( new DigitListener( "*", display ) );
		
		
		ImageButton callButton = (ImageButton) view.findViewById( R.id.app3_callButton );
		
		callButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				try {

					// Get number and make it url safe
					String number = display.getText().toString();
					// Encoding stops characters such as '#' from being read as a URI fragment:
					// "12#" becomes "12%23" before "tel:" is prepended.
					number = Uri.encode( number);
					
					// Dial
					Intent intent = new Intent( Intent.ACTION_CALL, Uri.parse( "tel:" + number ) );
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					// ACTION_CALL places the call directly and needs the CALL_PHONE permission. If
					// starting it throws, execution goes to the catch, which shows a toast and
					// leaves the window open.
					getContext().startActivity( intent );
					closeWindow();
					
				} catch (Exception e) {
					
					// On exception show this
	            	String action = getContext().getResources().getString(R.string.app_dialer_error_occured_while_dialing);
	            	Toast.makeText( getContext(), action, Toast.LENGTH_LONG ).show();
	            	e.printStackTrace();
	            	
				}

			}
			
		} );

		Button button = (Button)view.findViewById( R.id.app3_backButton );
		
		button.setOnClickListener( new View.OnClickListener() {

			// Back removes one digit
			@Override
			public void onClick(View v) {

				backspace( display );
				
			}
			
		});
		
		
		// Adds hold-to-repeat deletion on top of the click listener. onTouch returns false for
		// every event, so the button still does its normal click handling.
		button.setOnTouchListener( new View.OnTouchListener() {

		    private Timer timer = null;
		    private int longPressTimeout = ViewConfiguration.getLongPressTimeout();	// time before long press occurs
		    private int repeatDivisor = 3; // amount to decrease repeat delay by in each cycle
		    private int minDelay = 30;
		    // The delay starts at 30*3*3*3 = 810 ms and is divided by 3 after each repeat: 810,
		    // 270, 90, 30, then it stays at the 30 ms floor.
		    private int initialDelay = minDelay*repeatDivisor*repeatDivisor*repeatDivisor; // starting value of the repeat delay
		    private int currentDelay = initialDelay;

		    // Stops any pending repeat and restores the starting delay, so each new hold begins
		    // slowly again.
		    private void cancelHold() {
			      // timer cleanup
		    	if( timer != null ) {
		    		timer.cancel();
		    		timer = null;
		    	}
		    	currentDelay = initialDelay; // reset for next time
		    }

		    /**
		     * TimerTask that performs the repeat
		     *
		     */
		    
			class HoldRepeatTask extends TimerTask {
				@Override
				public void run() {
					
					// Remove last character
			        CharSequence tmp = display.getText( );
			        // This runs on the Timer thread. The shortened text is worked out here and
			        // applied through display.post on the UI thread; empty text is left as it is.
			        CharSequence tmp2 = (tmp.length()>0?tmp.subSequence(0, tmp.length() - 1):tmp);
					
					final String tmp3 = tmp2.toString();
					
					display.post( new Runnable() {
						@Override
						public void run() {
							
							// Set new value
							display.setText( tmp3 );
							
						}
					} );
					
					// Disable onclick event for button
					button.setOnClickListener( null );
					
					// Schedule next repeat, shortening the delay
					// until it reaches the minimum
					if( currentDelay > minDelay ) {
						currentDelay = currentDelay/repeatDivisor;
					}
					// The field is copied to a local because cancelHold on the UI thread can set
					// it to null at any time. Scheduling on a timer that was already cancelled
					// throws IllegalStateException, which ends the chain of repeats.
					Timer t = timer;
					if( t != null ) {
						try {
							t.schedule( new HoldRepeatTask(), currentDelay );
						} catch( IllegalStateException e ) {
							// Timer was cancelled meanwhile; stop repeating.
						}
					}
					
				}
			}

			
			// Handle touches
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()) {
				
					// when user touches the button, we set up the auto-repeat
					case MotionEvent.ACTION_DOWN:
						// A new press first clears any leftover timer. The first repeat waits for
						// the system long-press timeout, so a quick tap only runs the click
						// listener.
						cancelHold();
						timer = new Timer();
						timer.schedule( new HoldRepeatTask(), longPressTimeout );
					    break;
					
					// when user lifts finger or the touch is cancelled, we cancel
					// auto-repeat and reenable click event for the button
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						cancelHold();
						// A fresh click listener is attached on every release or cancel, undoing
						// the null that a repeat task sets.
						button.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								backspace( display );
							}
						});						
						break;
					
					default: 
						break;
			    }
				
				return( false );
				
			}

		});
		
		return view;
		
	}
	
	
	/**
	 * Removes the last character and leaves empty text unchanged; for example "123" becomes "12".
	 * It then refreshes the window list.
	 */
	private void backspace( TextView view ) {

        CharSequence tmp = view.getText( );
        CharSequence tmp2 = (tmp.length()>0?tmp.subSequence(0, tmp.length() - 1):tmp);
        view.setText( tmp2 );
        ActiveWindowsApp.refresh(true);		
		
	}
	
	
	@Override
	public WindowDefaults getSettings() {

		return( new WindowDefaults( true ) );

	}
	
	
	@Override
	public void destroy() {

		// Nothing to clean up.
		
	}	
	
	
	/**
	 * Listener for digits
	 *
	 */
	private class DigitListener implements View.OnClickListener {

		/**
		 * Set once in the constructor: the view to append to and the character this key adds.
		 */
		private TextView target;
		private String digit;		
		
		public DigitListener( String digit, TextView display ) {
			
			target = display;
			this.digit = digit;
			
		}
		
		@Override
		public void onClick(View v) {
			
			// Appends this key's character to the end of the current text, then refreshes the
			// window list.
			target.setText( target.getText() + this.digit );
			ActiveWindowsApp.refresh(true);
			
		}
		
	}
	
	
}
