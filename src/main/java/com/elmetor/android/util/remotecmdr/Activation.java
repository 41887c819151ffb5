package com.elmetor.android.util.remotecmdr;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.ui.AbstractPebbleActivity;
import com.elmetor.android.util.PebbleUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responsible for the activation procedure that starts the Pebble Commander
 * (private HTTP server) once a "magic gesture" has been recognized.
 * 
 * The gesture consists of 7 touch-down points: points 0-2 roughly vertical,
 * points 2-4 roughly horizontal and points 4-6 roughly vertical.
 */
public class Activation
{
	// --------------------------------------------------------------------------------------------
	// Nested Classes

	/**
	 * This class represents a state machine to recognize and collect gestures
	 * for the sole purpose of recognizing a specific activation gesture.
	 * 
	 */
	public static class ActivationGestureRecognition
	{
		private final AtomicIntegerArray magicXPoints = new AtomicIntegerArray(7);
		private final AtomicIntegerArray magicYPoints = new AtomicIntegerArray(7);
		private final AtomicInteger magicPointIndex = new AtomicInteger(0);
		private final AtomicReference<Timer> magicTimeout = new AtomicReference<Timer>(new Timer());
		
		/**
		 * Clear the "magic activation gesture" state by resetting the index pointing
		 * to the location for the next point.
		 * 
		 * @param attemptFailed If true, the timeout timer is also purged of
		 *        cancelled tasks.
		 */
		private void clearMagic(boolean attemptFailed)
		{
			magicPointIndex.set(0);
			if (attemptFailed)
			{
				magicTimeout.get().purge();
			}
		}

		/**
		 * Checks the collected points against the magic gesture once all 7 points
		 * have been collected. The collected state is cleared in either case.
		 * 
		 * @return true if the collected points form the magic gesture
		 */
		private boolean validateMagicGesture(boolean attemptResultValue)
		{
			boolean magicIsGoodValue = false;
			if (magicPointIndex.intValue() >= 7)
			{
				do
				{
					if (!PebbleUtils.MoreMath.areTheyRoughlyVertical(magicXPoints, magicYPoints, 0, 2))
					{
						clearMagic(attemptResultValue);
						break;
					}
					
					if (!PebbleUtils.MoreMath.areTheyRoughlyVertical(magicXPoints, magicYPoints, 4, 6))
					{
						clearMagic(attemptResultValue);
						break;
					}

					if (!PebbleUtils.MoreMath.areTheyRoughlyHorizontal(magicXPoints, magicYPoints, 2, 4))
					{
						clearMagic(attemptResultValue);
						break;
					}
					
					// All three segments matched.
					clearMagic(attemptResultValue);
					magicIsGoodValue = true;	
				} while (false);
			}
			return magicIsGoodValue;
		}
		
		public boolean recognizedOnTouchEvent(MotionEvent event)
		{
			int eventAction = MotionEventCompat.getActionMasked(event);
			switch (eventAction)
			{
				case MotionEvent.ACTION_DOWN:
					// If we are just starting, schedule a timer to discard any partial
					// gesture that has not been completed within 10 seconds.
					if (magicPointIndex.get() == 0)
					{
						magicTimeout.get().schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								// Only a started but incomplete gesture is discarded.
								if (( magicPointIndex.intValue() != 0 ) && 
									( magicPointIndex.intValue() < 7 ))
								{	
									clearMagic(true);
								}
							}
						}, 10000);
					}
					try
					{
						magicXPoints.set(magicPointIndex.get(), (int) event.getX());
						magicYPoints.set(magicPointIndex.getAndIncrement(), (int) event.getY());
					}
					catch (Exception ignored)
					{}
					if (magicPointIndex.intValue() >= 7)
					{
						if (validateMagicGesture(false))
						{
							return true;
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					// terminate this activation gesture gathering attempt
					clearMagic(false);
					break;
			}
			return false;
		}
	}
	
	
	// --------------------------------------------------------------------------------------------
	// State Data Members
	
	public static ActivationGestureRecognition activationGestureRecognition =
		new ActivationGestureRecognition();

	
	// --------------------------------------------------------------------------------------------
	// Static Helper Methods
	
	public static void onTouchEventGlobal(MotionEvent event)
	{
		onTouchEventGlobal(event, null);
	}
	
	public static void onTouchEventGlobal(MotionEvent event, Context proxyForToast)
	{
		boolean gestureDetected = false;
		try
		{
			gestureDetected = activationGestureRecognition.recognizedOnTouchEvent(event);
			if (gestureDetected)
			{
				// Creates (or fetches) the Pebble Commander instance.
				PebbleApplication.getPebbleCmdrInstanceCreate();
				if (proxyForToast instanceof AbstractPebbleActivity)
				{
					((AbstractPebbleActivity) proxyForToast).displayToastNotificationProxy(
						new String("Pebble Commander at your service!"));
				}
			}
		}
		catch (Exception ignored)
		{
		}
		return;
	}
}
