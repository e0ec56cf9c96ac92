/*
 * Hosts the camera control page. On start it builds a ControlLoader through the activity's loader
 * manager. When the loader delivers a camera API, the fragment subscribes to camera events, starts
 * a LoadStatusThread to fill in volume, battery and exposure, and schedules itself on the handler
 * every 5 seconds to launch a ConnectionCheckThread. Camera calls run on short-lived helper
 * threads, which send their results back through handler posts. The exposure seek bar and
 * ExposureDialog share the exposure_compensation_value array, but the seek bar reads it in
 * reverse.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ControlSectionFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<PTPIPServiceStub>, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		PageSelectListener, AlertDialogListener, NoticeDialogListener,Runnable {
        	
	/**
	 * Host activity, cast in onAttach; told when a capture completes and when a new object is
	 * registered.
	 */
	private CaptureListener captureListener;
	/**
	 * Set by onLoadFinished and null until then or after a refused connection; helper threads read
	 * it directly.
	 */
	PTPIPServiceStub cameraApi;
	
	/**
	 * Receives every runnable posted from helper threads, and also this fragment's own 5-second
	 * check.
	 */
	Handler handler = new Handler();
	/**
	 * True only while the last position passed to onPageSelected equals this fragment's hashCode;
	 * ReconnectRunnable reconnects only then.
	 */
	boolean selected = false;
	private MessageListenerStub messageReceiver = new MessageListener(this);
	/**
	 * Non-null from startLoader until stopLoader.
	 */
	ControlLoader loader = null;
	/**
	 * True before onStart and after onStop; while it is set, run() stops rescheduling itself.
	 */
	private boolean paused = true;
	private PTPIPEventListenerStub eventListener = new ObjectEventListener(this);
	/**
	 * Last known exposure, written by LoadStatusThread from the camera and by
	 * onDialogPositiveClick; ExposureDialog starts from it.
	 */
	int exposure;
	/**
	 * Loaded in onViewCreated; seek bar position p reads entry 12 - p.
	 */
	private int[] exposureValues;
	/**
	 * Eleven icons for levels 0, 10, ..., 100, then the unknown icon; updateBatteryIcon indexes
	 * them by tens.
	 */
	private static int[] batteryIcons = {
		R.drawable.battery_c00,
		R.drawable.battery_c10,
		R.drawable.battery_c20,
		R.drawable.battery_c30,
		R.drawable.battery_c40,
		R.drawable.battery_c50,
		R.drawable.battery_c60,
		R.drawable.battery_c70,
		R.drawable.battery_c80,
		R.drawable.battery_c90,
		R.drawable.battery_c100,
		R.drawable.battery_c_unknown
	};
	
	/**
	 * Called by ObjectEventListener on event 0x400d. It refetches all object handles, stores them
	 * in the application and reports the first handle as the completed capture. Any failure,
	 * including an empty handle array or a missing activity, is printed and ignored.
	 */
	final void checkObjectUpdate() {
		Log.d("ThetaZero",String.format("0x%08x",hashCode())
				+": checkObjectUpdate: " + cameraApi);
		try {
			int[] objectHandles = cameraApi.getObjectHandles();
			ThetaApplication theta = ((ThetaApplication)getActivity().getApplication());
			theta.setObjectHandles(objectHandles);
			if (captureListener != null) {
				captureListener.onCaptureCompleted(objectHandles[0]);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes the event listener first, ignoring errors such as a still-null cameraApi. It then
	 * stops, disconnects and destroys loader id 0, so the next initLoader creates a fresh
	 * ControlLoader instead of reusing this one.
	 */
	private void stopLoader() {
		Log.d("ThetaZero", "ControlSectionFragment#stopLoader");
		if (loader != null) {
			try {
				cameraApi.removeEventListener(eventListener);
			} catch (Exception e) {}
			loader.stopLoading();
			loader.disconnect();
			getActivity().getSupportLoaderManager().destroyLoader(0);
			loader = null;
		}
	}
	/**
	 * Shows the progress bar and hides the controls until UpdateControlsRunnable reveals them
	 * again. Stopping any previous loader first means each call reconnects from scratch. Once the
	 * fragment has no activity, the call does nothing.
	 */
	final void startLoader() {
		Log.d("ThetaZero", "ControlSectionFragment#startLoader");
		FragmentActivity activity = getActivity();
		if (activity != null) {
			try {
				View pb = activity.findViewById(R.id.progress);
				pb.setVisibility(View.VISIBLE);
				View controller = activity.findViewById(R.id.controller);
				controller.setVisibility(View.GONE);
			} catch (Exception e) {}
			Bundle args = new Bundle();
			stopLoader();
			// Id 0 must match destroyLoader(0) in stopLoader; the cast relies on onCreateLoader
			// returning a ControlLoader.
			loader = (ControlLoader)activity.getSupportLoaderManager().initLoader(0,args,this);
		}
	}
	void updateBatteryIcon(int battery) {
		ImageView b = (ImageView)getActivity().findViewById(R.id.battery);
		int batteryIcon = R.drawable.battery_c_unknown;
		try {
			// For example a level of 57 picks index 5; a negative level or one of 120 throws and
			// keeps the unknown icon. Adding 10 first keeps levels -1 to -9 off index 0.
			batteryIcon = batteryIcons[(battery + 10) / 10 - 1];
		} catch (Exception e) {}
		b.setImageResource(batteryIcon);
	}
	/**
	 * Builds a "click" event from the view id and the camera serial number and passes it on. Any
	 * failure, such as a null loader or null device info, is printed, and the click still
	 * proceeds.
	 */
	private void reportClick(int viewId) {
		try {
			PTPIP_DeviceInfo deviceInfo = loader.getDeviceInfo();
			com.google.a.a.a.p.a((Context) getActivity())
				.a(com.google.a.a.a.au.a("click",String.valueOf(viewId), deviceInfo.serialNumber, 0L).a());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Position 0 reads the last entry and 12 the first; for example, progress 2 reads
	 * exposureValues[10]. An out-of-range position, or an array not yet loaded, is logged and
	 * gives 0.
	 */
	private int exposureProgressToValue(int progress) {
		int value = 0;
		try {
			Log.d("ThetaZero","exposureBarProgressToVaue: " + progress + " -> " + exposureValues[12 - progress]);
			value = exposureValues[12 - progress];
		} catch (Exception e) {
			Log.d("ThetaZero","exposureBarProgressToVaue: BAD progress value: " + progress);
		}
		return value;
	}
	/**
	 * Returns the first position p where the value at p - 1 is below the given value and the value
	 * at p is at least it. A value lying between the values at positions 3 and 4 therefore gives
	 * 4. A value at or below position 0's value gives 0.
	 */
	int exposureValueToProgress(int value) {
		int progress = 0;
		if (exposureProgressToValue(0) < value) {
			for (progress = 1; progress < exposureValues.length; progress++) {
				if (exposureProgressToValue(progress - 1) < value &&
						exposureProgressToValue(progress) >= value) {
					Log.d("ThetaZero","exposureBarValueToProgress: " + value + " -> " + progress);
					return progress;
				}
			}
			// No bracketing pair was found, so the top position is used.
			progress = 12;
			Log.d("ThetaZero","exposureBarValueToProgress: " + value + " -> " + progress);
			return 12;
		}
		Log.d("ThetaZero","exposureBarValueToProgress: " + value + " -> " + progress);
		return 0;	
	}
	/**
	 * Ignores id and args; the loader receives the same message listener that onViewCreated
	 * registers with the application.
	 */
	@Override
	public Loader<PTPIPServiceStub> onCreateLoader(int id, Bundle args) {
		Log.d("ThetaZero","onCreateLoader");
		return new ControlLoader(getActivity(),this.messageReceiver);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.control_section, container, false);
	}

	/**
	 * Compares the reported position with this fragment's hashCode, so selected is true only when
	 * the caller passes that hash as the position.
	 */
	@Override
	public void onPageSelected(int position) {
		selected  = position == this.hashCode();
		Log.d("ThetaZero",
			"Control#onPageSelected: "
			+String.format("0x%08x", position)
			+": "+String.format("0x%08x", this.hashCode())+": "
			+selected);	
	}
	/**
	 * Fails fast with ClassCastException if the host activity is not a CaptureListener.
	 */
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	this.captureListener = (CaptureListener)activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString()
        			+ " must implement CaptureListener");
        }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public void onLoaderReset(Loader<PTPIPServiceStub> loader) {
		Log.d("ThetaZero","onLoaderReset");
	}

	/**
	 * A null API gets the refused alert, and no periodic check is scheduled. Otherwise the
	 * fragment subscribes to camera events, starts the 5-second loop in run(), hides the progress
	 * bar and loads status on a background thread.
	 */
	@Override
    public void onLoadFinished(Loader<PTPIPServiceStub> loader, PTPIPServiceStub api) {
		Log.d("ThetaZero","onLoadFinished: " + api);
		cameraApi = api;
		if (cameraApi == null) {
			handler.post(new ConnectionRefusedRunnable(this));
		} else {
			try {
				cameraApi.addEventListener(eventListener);
			} catch (Exception e) {}
			// First tick of the reachability loop; onStop removes it.
			handler.postDelayed(this, 5000);
			View progressBar = getActivity().findViewById(R.id.progress);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		    new LoadStatusThread(this).start();
		}
	 }
	
	/**
	 * Dismissing an alert starts a new connection attempt.
	 */
	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		startLoader();
	}
	/**
	 * Shared by the exposure dialog result and the seek bar. It first moves the bar to the
	 * matching position; that code-driven change is not fromUser, so onProgressChanged does not
	 * call back in. Then, only if connected, it stores the value and sends it on a
	 * SetExposureThread.
	 */
	@Override
    public void onDialogPositiveClick(DialogFragment dialog, int value) {
    	try {
	    	SeekBar exposureBar = (SeekBar)getActivity().findViewById(R.id.exposure_bar);
	    	exposureBar.setProgress(exposureValueToProgress(value));
    	} catch (Exception e) {}
    	if (cameraApi != null) {
    		exposure = value;
    		Log.d("ThetaZero","onDialogPositiveClick: " + value);
	    	new SetExposureThread(this,value).start();
    	}
    }
	@Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }	
	/**
	 * Registers the message listener with the application, wires the three buttons and the seek
	 * bar to this fragment, loads exposureValues and restores the saved status text.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentActivity activity = getActivity();
		((ThetaApplication)activity.getApplication())
			.setMessageListener(messageReceiver);
		View shutterButton
			= view.findViewById(R.id.shutterButton);
		shutterButton.setOnClickListener(this);
		view.findViewById(R.id.exposure)
			.setOnClickListener(this);
		view.findViewById(R.id.volume)
			.setOnClickListener(this);
		SeekBar exposureBar = (SeekBar)view.findViewById(R.id.exposure_bar);
		exposureBar.setOnSeekBarChangeListener(this);
		// Gives 13 positions, matching the 12 - progress indexing and the dialog picker's 0 to 12
		// range.
		exposureBar.setMax(12);
		exposureValues = getActivity().getResources().
				getIntArray(R.array.exposure_compensation_value);
		if (savedInstanceState != null) {
			String message = savedInstanceState.getString("message");
			if (message != null) {
				TextView messageView
				= (TextView)activity.findViewById(R.id.message);
				messageView.setText(message);
			}
		}
	}
	/**
	 * Adds the handle to the application and fetches the object info from the camera only if none
	 * is cached. Only objects of format 0x3801 go further: a thumbnail is saved once, the media
	 * URI is cached and the host is notified. Any failure, such as a null cameraApi, is printed
	 * and stops registration at that step.
	 */
	public void registerObject(ThetaApplication theta, int objectHandle) {
		try {
			theta.addObjectHandle(objectHandle);
			PTPIP_ObjectInfo objectInfo = theta.getObjectInfo(objectHandle);
			if (objectInfo == null) {
				objectInfo = cameraApi.getObjectInfo(objectHandle); 
				theta.putObjectInfo(objectHandle,objectInfo);
			}
			if (objectInfo.objectFormat == 0x3801) {
				Log.d("ThetaZero","ControlSectionFragment#registerObject: "
					+objectInfo.filename+" "+objectInfo.thumbPixWidth
					+"x"
					+objectInfo.thumbPixHeight);
				if (theta.getThumbPath(objectHandle) == null) {
					theta.saveThumb(objectHandle,cameraApi.getObjectThumb(objectHandle));
				}
				theta.cacheMediaUri(objectHandle);
				if (captureListener != null) {
					captureListener.onObjectRegistered(objectHandle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onViewCreated after recreation; a page whose view is gone has none to save.
		TextView messageView = (TextView)getActivity().findViewById(R.id.message);
		if (messageView != null) {
			outState.putString("message", messageView.getText().toString());
		}
	}
	/**
	 * Clearing paused before startLoader lets the check loop run once the API arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("ThetaZero","ControlSectionFragment#onStart: " + selected);
		paused = false;
		startLoader();
	}
	
	/**
	 * Setting paused and removing the pending callback both end the check loop before the loader
	 * is torn down.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.d("ThetaZero","ControlSectionFragment#onStop");
		paused = true;
		handler.removeCallbacks(this);
		stopLoader();
	}

	/**
	 * Clicks are ignored until connected. Shutter and volume go to background threads because they
	 * call the camera. The exposure button opens ExposureDialog seeded with the current exposure.
	 */
	@Override
	public void onClick(View v) {
		if (cameraApi != null) {
			reportClick(v.getId());
			switch (v.getId()) {
				case R.id.shutterButton:
					new ShutterThread(this).start();
					break;
				case R.id.volume:
					ImageButton volBtn = (ImageButton)v;
					new VolumeToggleThread(this,volBtn).start();
					break;
				case R.id.exposure:
					Bundle exposure = new Bundle();
					exposure.putInt("exposure", this.exposure);
					DialogFragment exposureDialog = new ExposureDialog();
					exposureDialog.setArguments(exposure);
					exposureDialog.show(getActivity().getSupportFragmentManager(), "ExposureDialog");
			}
		}
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// A change by the user sends an exposure to the camera through the same path as the
		// dialog; changes set from code already come from that path or from the camera.
		if (fromUser) {
			onDialogPositiveClick(null, exposureProgressToValue(progress));
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * Each tick runs on the handler. While not paused, it starts a ConnectionCheckThread and
	 * reschedules itself 5 seconds later. Once paused, the chain ends, and only onLoadFinished
	 * starts it again.
	 */
	@Override
	public void run() {
		ThetaApplication theta = ((ThetaApplication)getActivity().getApplication());
		if (paused) {
			Log.w("ThetaZero","Lost connection: PAUSED");
		} else {
			new ConnectionCheckThread(this,theta).start();
			handler.postDelayed(this, 5000);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ThetaZero","ControlSectionFragment#onDestroy");
	}
}
