/*
 * Shows a floating window that lists live device readings: clock, date, network throughput,
 * battery, connection type, internal and external storage, RAM and the clock speed of each CPU
 * core. getView builds a ListView backed by InfoAdapter, whose rows come from buildItems and are
 * ordered by a numeric type code. A Timer then fires refresh every 500 ms; refresh moves to the UI
 * thread, recomputes each row's value by its type and redraws the list. The type codes tie the
 * parts together: buildItems assigns them, refresh uses them to pick the recompute method, and the
 * adapter uses them to pick an icon, with CPU rows coded as 1000 plus the core index. Battery text
 * arrives through a broadcast receiver, throughput comes from byte counters saved between calls,
 * and destroy unregisters the receiver and stops the timer.
 */
package com.selvalix.android.flapps.apps;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

public class SystemInfoApp extends AppWindowBase {

	/**
	 * Created in getView and cancelled in destroy; its background thread drives refresh.
	 */
	private Timer refreshTimer = null;
	private ListView listView;
	private TextView titleView = null;
	private TextView summaryView = null;
	private TextView detailView = null;
	private TextView footerView = null;
	/**
	 * The four counters use -1 to mean no baseline sample yet, so the first speed call only
	 * records a starting point.
	 */
	private long lastRxTime = -1;
	private long lastRxBytes = -1;
	private long lastTxTime = -1;
	private long lastTxBytes = -1;
	/**
	 * Battery label shown in the list; written by batteryReceiver and read by batteryInfo, so the
	 * row shows whatever the last broadcast produced.
	 */
	private String batteryText = "";
	/**
	 * Tracks whether batteryReceiver was registered, so batteryInfo registers it at most once and
	 * destroy knows whether to unregister.
	 */
	private boolean receiverRegistered = false;
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Unregisters on the first broadcast, so each registration yields one battery
				// reading rather than a stream of updates.
				context.unregisterReceiver(this);
				
				// USB and AC charging are checked before the level, so while plugged in the row
				// shows the charging source instead of a percentage.
				boolean usb = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)==BatteryManager.BATTERY_PLUGGED_USB;
				boolean charger = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)==BatteryManager.BATTERY_PLUGGED_AC;
				if (usb) batteryText = getContext().getString(R.string.app_systeminfo_charging_usb);
				else if (charger) batteryText = getContext().getString(R.string.app_systeminfo_charging_charger);
				else {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					int percent = -1;
					// Scales the raw level to a percentage, e.g. level 45 with scale 50 gives 90;
					// if either extra is missing, percent stays -1 and the row reads "-1%".
					if (level >= 0 && scale > 0) percent = (level * 100) / scale;
					batteryText = getContext().getString(R.string.app_systeminfo_remaining)+": "+percent+"%";
				}
			} catch (Exception e) {
				// Any failure while reading the intent falls back to the unknown label rather than
				// leaving the previous text.
				batteryText = getContext().getString(R.string.app_systeminfo_unknown);
			}
			
		}
	};
	
	@Override
	public void destroy() {

		// The try absorbs the exception thrown when the receiver has already unregistered itself
		// in onReceive while the flag is still true.
		if (receiverRegistered) {
			try {
				getContext().unregisterReceiver(batteryReceiver);
				receiverRegistered = false;
			} catch (Exception e) { };
		}

		// Stops the 500 ms refresh ticks so no more work is posted to the list after the window
		// closes.
		refreshTimer.cancel();
		
	}

	@Override
	public WindowMenu getContextMenu() {
		WindowMenu menu = new WindowMenu(getContext(), this);
		menu.buildItems(true);
		return menu;
	}

	@Override
	public View getView() {

		// Set before the adapter is built, so the battery row shows the measuring label until the
		// first broadcast arrives.
		batteryText = getContext().getString(R.string.app_systeminfo_measuring);
		listView = new ListView(getContext());
		refreshTimer = new Timer();
		// The first tick comes after 500 ms and then every 500 ms; refresh runs on the timer
		// thread and so must post its work to the view.
		refreshTimer.scheduleAtFixedRate(new TimerTask() {			
			@Override
			public void run() {
				refresh();		
			}
		}, 500, 500);
		listView.setDivider(null);
		listView.setBackgroundColor(ThemeUtils.resolveColor(getContext(), R.attr.appContent));
		// listView is assigned before the adapter is created because InfoAdapter's constructor
		// sorts the rows and calls listView.setSelection.
		try {
			InfoAdapter aa = new InfoAdapter(getContext());
			listView.setAdapter(aa);
		} catch (Exception e) { e.printStackTrace(); };

		return listView;
	}
	
	public void refresh() {
		
		// Row values are changed and the list is redrawn on the UI thread, because views may only
		// be touched there.
		listView.post(new Runnable() {

			@SuppressWarnings("rawtypes")
			@Override
			public void run() {
				@SuppressWarnings("unchecked")
				Vector cpuF = cpuFrequencies();
				// The timer can fire before the adapter is set or after its creation failed, so
				// rows are only updated when an adapter exists.
				if (listView.getAdapter()!=null) {
					for(int i = 0; i < listView.getAdapter().getCount(); i++) {
						InfoItem ii = (InfoItem)listView.getAdapter().getItem(i);
						if (ii.type==0) ii.value = currentTime();
						if (ii.type==1) ii.value = currentDate();
						if (ii.type==100) ii.value = downloadSpeed();
						if (ii.type==101) ii.value = uploadSpeed();
						if (ii.type==201) ii.value = networkName();
						if (ii.type==499) ii.value = internalStorageInfo();
						if (ii.type==500) ii.value = externalStorageInfo();
						if (ii.type==200) ii.value = batteryInfo();
						if (ii.type==700) {
							String n = memoryInfo();
							// A null memory reading leaves the previous value in place instead of
							// blanking the row.
							if (n!=null) ii.value = n;
						}
						if (ii.type>=1000 && ii.type<=1100) {
							try {
								// The CPU row's type minus 1000 is the core index, which matches
								// the vector position because cpuFrequencies adds cores in order
								// from 0. Errors such as a missing core are swallowed, so that row
								// keeps its old value.
								String[] nr = ((String)(cpuF.get(ii.type-1000))).split("\\:\\:");
								// Same formatting as buildItems: only current known gives "cur
								// MHz", only max known gives "max MHz", both give e.g. "1200 /
								// 1800 MHz".
								String value = (nr[1].equals("-1") ? nr[2]+" MHz" : (nr[2].equals("-1") ? nr[1]+" MHz" : nr[1]+" / "+nr[2]+" MHz" ));
								if (nr[1].equals("-1") && nr[2].equals("-1")) value = (String)(getContext().getString(R.string.app_systeminfo_status_unavailable));
								ii.value = value;
							} catch (Exception e) {
							}
						}
					}
				}
				
				// invalidateViews makes the list rebind every visible row through the adapter's
				// getView, which picks up the new values.
				listView.invalidateViews();
				listView.invalidate();
			}
			
		});
		
	}
	
	/**
	 * Builds one row per reading, each tagged with its type code; the insertion order here does
	 * not matter because InfoAdapter sorts the rows by type afterwards.
	 */
	public List<InfoItem> buildItems() {
		List<InfoItem> items = new LinkedList<InfoItem>();

		items.add(new InfoItem(0, currentTime(), getContext().getString(R.string.app_systeminfo_time)));
		items.add(new InfoItem(1, currentDate(), getContext().getString(R.string.app_systeminfo_date)));
		
		items.add(new InfoItem(100, downloadSpeed(), getContext().getString(R.string.app_systeminfo_download)));
		items.add(new InfoItem(101, uploadSpeed(), getContext().getString(R.string.app_systeminfo_upload)));
		items.add(new InfoItem(200, batteryInfo(), getContext().getString(R.string.app_systeminfo_battery)));
		items.add(new InfoItem(201, networkName(), getContext().getString(R.string.app_systeminfo_network)));
		
		items.add(new InfoItem(499, internalStorageInfo(), getContext().getString(R.string.app_systeminfo_istorage)));
		items.add(new InfoItem(500, externalStorageInfo(), getContext().getString(R.string.app_systeminfo_estorage)));
		
		// The RAM row is added only when /proc/meminfo could be read, so refresh may find no
		// type-700 row.
		String n = memoryInfo();
		if (n!=null) items.add(new InfoItem(700, n, getContext().getString(R.string.app_systeminfo_ram)));

		Vector<String> cpuDe = cpuFrequencies();
		if (cpuDe!=null) {
			for(String cpuDesc: cpuDe) {
				String[] res = cpuDesc.split("\\:\\:");
				// A descriptor such as "2::1200::1800" gives "1200 / 1800 MHz", "2::-1::1800"
				// gives "1800 MHz", and "2::-1::-1" gives the unavailable label on the next line.
				String value = (res[1].equals("-1") ? res[2]+" MHz" : (res[2].equals("-1") ? res[1]+" MHz" : res[1]+" / "+res[2]+" MHz" ));
				if (res[1].equals("-1") && res[2].equals("-1")) value = (String)(getContext().getString(R.string.app_systeminfo_status_unavailable));
				
				int core = Integer.parseInt(res[0]);
				// The core index is added to 1000, so core 0 becomes type 1000 and the rows sort
				// after all other readings.
				items.add(new InfoItem(1000+core, value, getContext().getString(R.string.app_systeminfo_cpu)+" "+core));
			}
		}
		
		return items;
	}


	/**
	 * Free space counts only the blocks available to the app, multiplied by the block size; the
	 * total uses every block of the data partition.
	 */
	private String internalStorageInfo() {
		
	    String unknown = getContext().getString(R.string.app_systeminfo_unknown);
	    try {
		    File path = Environment.getDataDirectory();
		    StatFs stat = new StatFs(path.getAbsolutePath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    long freeSize = availableBlocks * blockSize;
		    long blocks = stat.getBlockCount();
		    long size = blocks * blockSize;
	    	// Rendered as "free-label free / total", with both sizes through formatBytes.
	    	return formatBytes(freeSize)+" "+getContext().getString(R.string.app_systeminfo_free)+" / "+formatBytes(size);
	    } catch (Exception e) {
	    	return unknown;
	    }

	}

	/**
	 * Same calculation as internalStorageInfo but for the external storage directory; any failure,
	 * such as an unmounted volume, yields the not-available label.
	 */
	private String externalStorageInfo() {
		
	    String notAvailable = getContext().getString(R.string.app_systeminfo_not_available);
	    try {
	    	File path = Environment.getExternalStorageDirectory();
	    	StatFs stat = new StatFs(path.getAbsolutePath());
	    	long blockSize = stat.getBlockSize();
	    	long availableBlocks = stat.getAvailableBlocks();
	    	long freeSize = availableBlocks * blockSize;
	    	long blocks = stat.getBlockCount();
	    	long size = blocks * blockSize;
	    	return formatBytes(freeSize)+" "+getContext().getString(R.string.app_systeminfo_free)+" / "+formatBytes(size);
	    } catch (Exception e) {
	    	return notAvailable;
	    }
		
	}

	private String currentTime() {
		Calendar c = Calendar.getInstance();
		// Hour, minute and second are each zero-padded, e.g. 9:05:03 becomes "09:05:03".
		String h = formatTwoDigits(c.get(Calendar.HOUR_OF_DAY));
		String m = formatTwoDigits(c.get(Calendar.MINUTE));
		String s = formatTwoDigits(c.get(Calendar.SECOND));

		return h+":"+m+":"+s;
	}

	private String currentDate() {
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence the +1. The result is ordered month/day/year;
		// four-digit years pass through formatTwoDigits unchanged.
		String d = formatTwoDigits(c.get(Calendar.MONTH)+1);
		String m = formatTwoDigits(c.get(Calendar.DAY_OF_MONTH));
		String y = formatTwoDigits(c.get(Calendar.YEAR));

		return d+"/"+m+"/"+y;		
	}

	
	
	/**
	 * Averages received bytes over the time since the previous call. With calls every 500 ms,
	 * 51200 new bytes give 102400 B/s, which formatSpeed shows as "100.00 kB/s".
	 */
	private String downloadSpeed() {
		long tDiff = 0;
		long tRxByte = 0;
        double speed = 0.0;
		try {
			// The first call only records the baseline and reports 0.
			if (lastRxBytes==-1) {
				lastRxTime = System.currentTimeMillis();
				lastRxBytes = TrafficStats.getTotalRxBytes();
			} else {
				tDiff = System.currentTimeMillis() - lastRxTime;				
				tRxByte= TrafficStats.getTotalRxBytes() - lastRxBytes;
				speed = (tRxByte / (tDiff / (double)1000));
				// The baseline moves to now, so each reading covers only the interval since the
				// last call.
				lastRxTime = System.currentTimeMillis();
				lastRxBytes = TrafficStats.getTotalRxBytes();
			}
		} catch (Exception e) { }
		
        return formatSpeed(speed);
	}

	/**
	 * Mirrors downloadSpeed using the transmitted-byte counter and its own baseline fields.
	 */
	private String uploadSpeed() {
		long tDiff = 0;
		long tTxByte = 0;
        double speed = 0.0;
		try {

			if (lastTxBytes==-1) {
				lastTxTime = System.currentTimeMillis();
				lastTxBytes = TrafficStats.getTotalTxBytes();
			} else {
				tDiff = System.currentTimeMillis() - lastTxTime;				
				tTxByte = TrafficStats.getTotalTxBytes() - lastTxBytes;
				speed = (tTxByte / (tDiff / (double)1000));
				lastTxTime = System.currentTimeMillis();
				lastTxBytes = TrafficStats.getTotalTxBytes();
			}
		} catch (Exception e) { }

        return formatSpeed(speed);
	}

	
	@SuppressLint("NewApi")
	private String memoryInfo() {
		
		RandomAccessFile reader;
		String load = null;
		String memTitle = null;
		String memFree = null;
		try {
			// Reads the first two lines of /proc/meminfo. Each value is taken by cutting a
			// 13-character prefix and the 3-character unit suffix, and is then parsed as kB.
			reader = new RandomAccessFile("/proc/meminfo", "r");
			memTitle = reader.readLine().trim();
			memFree = reader.readLine().trim();
			String title = memTitle.substring(13, memTitle.length() - 3).trim();
			String free = memFree.substring(13, memFree.length() - 3).trim();

			reader.close();
			
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);

			// Both values are divided by 1024 for MB, with the second line's value shown first,
			// e.g. 524288 and 2097152 give "512 / 2048 MB". A failure returns null, and callers
			// then skip or keep the RAM row.
			load = (Integer.parseInt(free) / 1024)+" / "+(Integer.parseInt(title)/ 1024)+" MB";

		} catch (IOException e) {
			e.printStackTrace();
		}

		return load;
	}

	/**
	 * Maps the active connection type to a label and starts from unknown, so any type not listed
	 * below keeps the unknown label.
	 */
	private String networkName() {
        String sState = getContext().getString(R.string.app_systeminfo_unknown);
		try {
			ConnectivityManager cm = ((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        // No active network means the device is offline, so it gets the not-connected label.
	        if (networkInfo==null) {
	        	sState=getContext().getString(R.string.app_systeminfo_not_connected);
	        } else {
		        int nType= networkInfo.getType();
		        if (nType== ConnectivityManager.TYPE_BLUETOOTH) sState = getContext().getString(R.string.app_systeminfo_bluetooth);
		        if (nType== ConnectivityManager.TYPE_MOBILE) sState = getContext().getString(R.string.app_systeminfo_mobile);
		        if (nType== ConnectivityManager.TYPE_MOBILE_DUN) sState = getContext().getString(R.string.app_systeminfo_mobile);
		        if (nType== ConnectivityManager.TYPE_MOBILE_HIPRI) sState = getContext().getString(R.string.app_systeminfo_mobile);
		        if (nType== ConnectivityManager.TYPE_MOBILE_MMS) sState = getContext().getString(R.string.app_systeminfo_mobile);
		        if (nType== ConnectivityManager.TYPE_MOBILE_SUPL) sState = getContext().getString(R.string.app_systeminfo_mobile);
		        if (nType==ConnectivityManager.TYPE_ETHERNET) sState = getContext().getString(R.string.app_systeminfo_ethernet);
		        if (nType== ConnectivityManager.TYPE_DUMMY) sState = getContext().getString(R.string.app_systeminfo_unknown);
		        if (nType== ConnectivityManager.TYPE_WIFI) sState = getContext().getString(R.string.app_systeminfo_wifi);
		        if (nType== ConnectivityManager.TYPE_WIMAX) sState = getContext().getString(R.string.app_systeminfo_wimax);
	        }
	        
	        // Only mobile connections are refined, matched by comparing against the mobile label
	        // string; the radio technology is then appended in parentheses, e.g. "(LTE)".
	        if (sState.equals(getContext().getString(R.string.app_systeminfo_mobile))) {
	        	try {
			        TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
			        int networkType = tm.getNetworkType();
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_1xRTT ? getContext().getString(R.string.app_systeminfo_mobile)+" (1xRTT)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_CDMA ? getContext().getString(R.string.app_systeminfo_mobile)+" (CDMA)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_EDGE ? getContext().getString(R.string.app_systeminfo_mobile)+" (EDGE)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_EHRPD ? getContext().getString(R.string.app_systeminfo_mobile)+" (eHRPD)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_EVDO_0 ? getContext().getString(R.string.app_systeminfo_mobile)+" (EVDO 0)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_EVDO_A ? getContext().getString(R.string.app_systeminfo_mobile)+" (EVDO A)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_EVDO_B ? getContext().getString(R.string.app_systeminfo_mobile)+" (EVDO B)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_GPRS ? getContext().getString(R.string.app_systeminfo_mobile)+" (GPRS)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_HSDPA ? getContext().getString(R.string.app_systeminfo_mobile)+" (HSDPA)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_HSPA ? getContext().getString(R.string.app_systeminfo_mobile)+" (HSPA)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_HSPAP ? getContext().getString(R.string.app_systeminfo_mobile)+" (HSPA+)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_HSUPA ? getContext().getString(R.string.app_systeminfo_mobile)+" (HSUPA)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_IDEN ? getContext().getString(R.string.app_systeminfo_mobile)+" (iDen)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_LTE ? getContext().getString(R.string.app_systeminfo_mobile)+" (LTE)" : sState);
			        sState = (networkType==TelephonyManager.NETWORK_TYPE_UMTS ? getContext().getString(R.string.app_systeminfo_mobile)+" (UMTS)" : sState);
		        } catch(Exception e) { 
			        // If the telephony lookup fails, the row falls back to the plain mobile label.
			        sState = getContext().getString(R.string.app_systeminfo_mobile);
		        }
	        }
		} catch (Exception e) {
	        sState = getContext().getString(R.string.app_systeminfo_unknown);
		}
		
		return sState;
	}
	
	private String batteryInfo() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
		// soon after. This method returns the stored text immediately, which is the measuring
		// label on the first call.
		if (!receiverRegistered) {
			try {
				IntentFilter ifi = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				getContext().registerReceiver(batteryReceiver, ifi);
				receiverRegistered = true;
			} catch (Exception e) { };
		}

		return batteryText;
	}

	/* return:
	 *		0: core number
	 *		1: current clock speed
	 *		2: maximum clock speed
	 * 
	 */
	@SuppressWarnings("unchecked")
	private Vector<String> cpuFrequencies() {

		// Each entry has the form "core::currentMHz::maxMHz", with -1 for any value that could not
		// be read.
		Vector<String> cpuData = null;
		try {
			File cpu = new File("/sys/devices/system/cpu");
			cpuData = new Vector<String>();
			for(int i = 0; i < 100; i++) { // check at most 100 processors
				File f = new File(cpu, "cpu"+i);
				// Enumeration stops at the first missing cpuN directory, so cores are assumed to
				// be numbered without gaps from 0.
				if(!f.exists()) return cpuData;
				File max = new File(f, "cpufreq/cpuinfo_max_freq");
				File cur = new File(f, "cpufreq/scaling_cur_freq");
				
				int temp_cpuMax = -1;
				int temp_cpuCur = -1;

				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					FileInputStream fis = new FileInputStream(max);
					int b = -1;
					while((b=fis.read())!=-1) baos.write(b);
					fis.close();
					// The cpufreq files hold kHz, so dividing by 1000 gives MHz; an unreadable or
					// unparsable file leaves -1.
					temp_cpuMax = Integer.parseInt(new String(baos.toByteArray()).trim())/1000;
				} catch (Exception e) { }
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					FileInputStream fis = new FileInputStream(cur);
					int b = -1;
					while((b=fis.read())!=-1) baos.write(b);
					fis.close();
					temp_cpuCur = Integer.parseInt(new String(baos.toByteArray()).trim())/1000;
				} catch (Exception e) { }
				
				cpuData.add(i+"::"+temp_cpuCur+"::"+temp_cpuMax);
				
			}
		} catch (Exception e) { e.printStackTrace(); return null; }
		return cpuData;
	}
	
	/**
	 * In order to ensure sorting order of retrieved items we have to create a container
	 * class in which we store value (usually retrieved from other methods in this 
	 * object) and more importantly type variable which is used to sort the list.
	 */
	private class InfoItem {
		/**
		 * Type code that selects both the refresh method and the icon, and sets the sort position.
		 */
		public int type = 0;
		public String value = null;
		public String hint = null;
		public String label = null;
		public InfoItem(int type, String value, String label) {
			this.type = type;
			this.value = value;
			this.label = label;
		}
		
		public int compareWith(InfoItem item) {
			// Never returns 0, so the TreeSet in sortItems keeps items that share a type instead
			// of dropping them as duplicates.
			return type < item.type ? -1 : 1;
		}
	}

	/**
	 * Standard adapter which displays title and subtitle
	 */
	private class InfoAdapter extends ArrayAdapter<InfoItem> {

		public InfoAdapter(Context context) {
			// Rows come from buildItems at construction and are then reordered by sortItems.
			super(context, android.R.layout.simple_list_item_1, buildItems());
			sortItems();
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			InfoItem item = getItem(position);
			View v = convertView;
			// Recycled row views are reused; a new row is inflated only when none is offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.app_21_actives_oneapp, null);
			} 

			TextView title2 = (TextView) v.findViewById(R.id.app1_name2);
			title2.setText(item.value);

			ImageView iv = (ImageView) v.findViewById(R.id.app1_icon);
			// The icon is chosen by type code, with CPU rows matched by the 1000 to 1100 range;
			// any other code gets the default note icon.
			if (item.type==0) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isClock));
			else if (item.type==1) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isDate));
			else if (item.type==100) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isDlSpeed));
			else if (item.type==101) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isUpSpeed));
			else if (item.type==700) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isMemory));
			else if (item.type==200) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isBattery));
			else if (item.type==201) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isNetwork));
			else if (item.type==499) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isDiskIntern));
			else if (item.type==500) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isDiskExtern));
			else if (item.type>=1000 && item.type<=1100) iv.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), R.attr.isProcessor));
			else iv.setImageResource( R.drawable.ico_note );

			TextView desc = (TextView) v.findViewById(R.id.app1_desc);
			desc.setText(item.label);
			desc.setVisibility(View.VISIBLE);

			// The shared row layout is adapted by hiding the delete control and first name field
			// and showing the second name area.
			v.findViewById(R.id.app1_delete).setVisibility(View.GONE);
			v.findViewById(R.id.app1_name1).setVisibility(View.GONE);
			v.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);
			
			return v;
		}
		
		private void sortItems() {
		    TreeSet<InfoItem> ts = new TreeSet<InfoItem>(
		            new Comparator<InfoItem>() {
		                @Override
		                public int compare(InfoItem o1, InfoItem o2) {
		                    return o1.compareWith(o2);
		                }
		            }
		    );

			// Copies all rows into a TreeSet ordered by type, then replaces the adapter's contents
			// with them in ascending order.
			for(int i = 0; i < getCount(); i ++) ts.add(this.getItem(i));
			notifyDataSetChanged();
			this.clear();
			for(InfoItem ii: ts) this.add(ii);
			notifyDataSetInvalidated();
			// Scrolls back to the first row, which is the time row because type 0 sorts first.
			listView.setSelection(0);

		}


	}

	@Override
	public WindowDefaults getSettings() {
		// The window's default settings; the three values are passed straight to WindowDefaults.
		return new WindowDefaults(180, 250, true);
	}
	
	private String formatTwoDigits(int i) {
		String tmp = String.valueOf(i);
		// Pads single-digit values with a leading zero, e.g. 7 becomes "07"; longer values are
		// returned unchanged.
		return (tmp.length()==1 ? "0"+tmp : tmp);
	}
	
	private String formatSpeed(double tTx) {
        String s = " B/s";
        // Divides by 1024 at each step while the value exceeds 1024, up to GB. For example, 1536
        // B/s becomes 1.5 kB/s.
        if (tTx>1024) { tTx/=1024; s = " kB/s"; }
        if (tTx>1024) { tTx/=1024; s = " MB/s"; }
        if (tTx>1024) { tTx/=1024; s = " GB/s"; }
        int tFull = (int)Math.floor(tTx);
        // The two decimals are truncated rather than rounded, so 1.5 becomes "1.50 kB/s" and 1.999
        // becomes "1.99".
        int tRest = (int)(tTx * 100) % 100;
        return tFull+"."+formatTwoDigits(tRest)+s;		
	}
	
	private String formatBytes(long size) {
		double tSize = size;
        String s = " B";
        // Uses the same 1024 steps as formatSpeed but keeps one truncated decimal, e.g. 1610612736
        // bytes becomes 1.5 GB, shown as "1.5 GB".
        if (tSize>1024) { tSize/=1024; s = " kB"; }
        if (tSize>1024) { tSize/=1024; s = " MB"; }
        if (tSize>1024) { tSize/=1024; s = " GB"; }
        int tFull = (int)Math.floor(tSize);
        int tRest = (int)(tSize * 10) % 10;
        return tFull+"."+tRest+s;		
	}
	

}
