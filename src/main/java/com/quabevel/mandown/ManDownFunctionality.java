package com.quabevel.mandown;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @class ManDownFunctionality
 * Class that collects information from Acceleration and Gyroscope to determine the Man Down and Motionless Alarm Availability.
 */
public class ManDownFunctionality implements SensorEventListener{
	/**
	 * @param vecNum = 26 --> It is the number of elements on the Accelerometer's vector
	 */
	private static int vecNum=26;
	/**
	 * @param accVector = double[vecNum] --> Accelerometer vector
	 */
	private double  []accVector;
	/**
	 * Nanosecond gaps between accelerometer samples, kept slot for slot with accVector.
	 */
	private long [] timeVector;
	
	/** variables for the calculation of the average */
	private double oldAcc=0, newAcc, average=vecNum;
	private double ax, ay, az;
	/** declaration of variables  of the acceleration */
	private int index, isMaxPeak,impactMode;
	
	/** timer and timerTask used in order to see the that the device is in motionless position for some time */
	private Timer timerMotionLess=null;
	private TimerTask timerTaskMotionLess=null;
	/** timeMotionless = time that has to push the timer */
	private long timeMotionless;
	
	private List<ManDownListener> listeners = new ArrayList<ManDownListener>();
	/** Accelerometer sensor manager */
	private SensorManager sensorManager;
	
	/** variables for the detection of free falling of the device */
	private boolean couldBeImpact=false;
	private double timeAcc;
	private long timeStampForAcc;
	private LinkedList<Float> gyrX270=new LinkedList<Float>();
	private LinkedList<Float> gyrY270=new LinkedList<Float>();
	private LinkedList<Float> gyrZ270=new LinkedList<Float>();
	private LinkedList<Long> time270=new LinkedList<Long>();
	private long time;
	private boolean hasGyro;
	private long timestampForGyro;
	private boolean startGyro;
	private double angularX270, angularY270, angularZ270;

	
		
	/** Constructor with Default parameters - tolerance of average and time average */
	public ManDownFunctionality(Context context) throws InvalidParameterException, Exception
	{
		if(context == null)
		{
			throw new InvalidParameterException("context shoud no be null");
		}
		if(!checkForSensors(context))
		{
			throw new Exception("Sensors does not exist on this device");
		}
		/** initialize the vector of the accelerometer */
		initAccelerometerStaticVectors();
		// 15 minutes is 900000 ms.
		timeMotionless=1000*60*15; // Motionless for 15 minutes
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
	/** Constructor with parameters - tolerance of average and time average */
	public ManDownFunctionality(Context context,long timeMotionless,int vectorSize) throws InvalidParameterException,Exception
	{
		if(context == null)
		{
			throw new InvalidParameterException("context shoud no be null");
		}
		if(!checkForSensors(context))
		{
			throw new Exception("Sensors does not exist on this device");
		}
		// Caps the value at 36000000 ms; there is no lower bound.
		if(timeMotionless>1000*60*60*10)
		{
			throw new InvalidParameterException("The time parameters should not exceed 36000000 miliseconds (10 hours)");
		}		
		// vecNum is static, so this size is shared by every instance.
		vecNum = vectorSize;
		// Must be set before the vectors are filled, because each slot is seeded with average.
		this.average = vectorSize;
		/** initialize the vector of the accelerometer */
		initAccelerometerStaticVectors();
		this.timeMotionless = timeMotionless;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
	private boolean checkForSensors(Context context)
	{
		// Only the accelerometer is required; the gyroscope is optional and is detected in
		// start().
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
	}
	/** initialize the vector of the accelerometer */
	private void initAccelerometerStaticVectors()
	{
		accVector=new double[vecNum];
		timeVector=new long[vecNum];
		for(int i=0;i<vecNum;i++){
			accVector[i]=average;
			timeVector[i]=0;
		}
	}
	/** @method: start() --> It starts the algorithm */
	public void start() {
		// A start after stop() takes a new gyroscope baseline instead of integrating over the gap.
		startGyro=false;
		gyrX270.clear();
		gyrY270.clear();
		gyrZ270.clear();
		time270.clear();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),	SensorManager.SENSOR_DELAY_GAME);
		// registerListener returns false when there is no gyroscope, and gyroscope events are then
		// ignored.
		hasGyro=sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),	SensorManager.SENSOR_DELAY_GAME);
		scheduleMotionless();
	}
	/** Necesario implementar por el SensorEventListener, se dispara cuando el valor de precision cambia */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	/**
	 * @class SensorEvent
	 * It can either be a Acceleroemeter sensor or a Gyroscope sensor
	 */
	@Override
	synchronized public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			computeAcceleration(event);
		}else if(hasGyro && event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
			computeGyroscope(event);
		}
	}
	/**
	 * It is used if event is Acceleration
	 * @param event
	 */
	private void computeAcceleration(SensorEvent event) {
		/** axis x, y, z */
		ax=event.values[0];
		ay=event.values[1];
		az=event.values[2];
		/** calculate modulus of the vector and evaluate if earth gravity */
		newAcc = Math.abs(Math.sqrt(ax*ax+ay*ay+az*az));
		// Distance of the magnitude from 10 m/s². For example, 11.5 gives 1.5, which counts as
		// movement and restarts the motionless countdown.
		double newAccWithoutGravity=Math.abs(Math.abs(Math.sqrt(ax*ax+ay*ay+az*az))-10.0);
		
		// An unchanged magnitude is skipped entirely, including the impact counter.
		if(Double.compare(newAcc, oldAcc) != 0 ){
			if(newAccWithoutGravity>1){
				scheduleMotionless();
			}
			if(couldBeImpact==false){
				/** new code for impact detection */
				if(average<3.0 && newAcc<3.0){
					couldBeImpact=true;
					impactMode=0;
				}else{
					// Rolling mean: drop the oldest slot's share and add the new one. With vecNum
					// 26, replacing 26 by 0 lowers average by 1.
					average=average-(accVector[index]/vecNum)+(newAcc/vecNum);
				}
				/** code for implementing timeStamp */
				accVector[index]=newAcc;
				// After a reset there is no previous timestamp, so no gap is recorded.
				if(timeStampForAcc!=0){
					timeAcc=timeAcc-timeVector[index]+Math.abs(event.timestamp-timeStampForAcc);
					timeVector[index]=Math.abs(event.timestamp-timeStampForAcc);
				}
				timeStampForAcc=event.timestamp;
				index=(index+1)%vecNum;
				
			}else{
				/** Possible impact, waiting for the acceleration to recover */
				impactMode++;
				if(oldAcc<newAcc){
					// While the magnitude is rising, a reading of 35 or more cancels the
					// candidate.
					if(newAcc<35){
						
					}else{
						couldBeImpact=false;
						initAccVector();
					}
				}else{
					// On the first falling sample, a peak below 35 and a current value above 3
					// confirm the fall.
					if(oldAcc<35 && newAcc>3){
						couldBeImpact=false;
						initAccVector();
						FireFalling();
					}
				}
				
				// After 30 samples with no verdict, the candidate is dropped.
				if(impactMode>30){
					couldBeImpact=false;
					initAccVector();
				}
			}
			oldAcc = newAcc;
		}
	}
	/**
	 * It is used if event is Gyroscope
	 * @param event
	 */
	private void computeGyroscope(SensorEvent event) {
		if(!startGyro){
			// The first event only sets the baseline time.
			timestampForGyro=event.timestamp;
			time=0;
			startGyro=true;
			angularX270=0;
			angularY270=0;
			angularZ270=0;
		}else{
			float axisX = event.values[0];
			float axisY = event.values[1];
			float axisZ = event.values[2];
			
			time=time+(event.timestamp-timestampForGyro);
			long timeInNano=Math.abs(event.timestamp-timestampForGyro);
			double timeInSeconds=timeInNano/1000000000.0;
			// Integrates rad/s over seconds into radians; 3.28 rad is about 188 degrees.
			angularX270=angularX270+(axisX*timeInSeconds);
			angularY270=angularY270+(axisY*timeInSeconds);
			angularZ270=angularZ270+(axisZ*timeInSeconds);
			
			gyrX270.add(axisX);
			gyrY270.add(axisY);
			gyrZ270.add(axisZ);
			time270.add(timeInNano);
			
			// Once the window exceeds 0.7 s, it either fires or drops the oldest sample, so the
			// sums slide.
			if(time/1000000000.0>0.7){
				if(Math.abs(angularX270)>=3.28 || Math.abs(angularY270)>=3.28 || Math.abs(angularZ270)>=3.28){
					// Clearing startGyro makes the next event re-baseline with zeroed sums.
					startGyro=false;
					gyrX270.clear();
					gyrY270.clear();
					gyrZ270.clear();
					time270.clear();
					FireFalling();
					
					System.out.println("GYROOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
					
					return;
				}else{
					// The oldest sample's own duration removes exactly what it added.
					long lastTime=time270.removeFirst();
					double t=lastTime/1000000000.0;
					angularX270=angularX270-gyrX270.removeFirst()*t;
					angularY270=angularY270-gyrY270.removeFirst()*t;
					angularZ270=angularZ270-gyrZ270.removeFirst()*t;
					time=time-lastTime;
				}
			}
			timestampForGyro=event.timestamp;
		}
	}
	/** Initialize the accelerometer's vectors again with 100s*/
	private void initAccVector(){
		// Seeding with 100 keeps average far above 3, so free fall cannot retrigger at once.
		oldAcc=100;
		newAcc=100;
		isMaxPeak=0;
		average=100;
		timeStampForAcc=0;
		timeAcc=0;
		for(int i=0;i<vecNum;i++){
			accVector[i]=100;
			timeVector[i]=0;
		}
	}
	/**
	 * Method scheduler for the motionless alarm
	 */
	private void scheduleMotionless(){
		try{
			if(timerMotionLess!=null){
				timerTaskMotionLess.cancel();
				// A cancelled Timer cannot be reused, so a new one is created each time.
				timerMotionLess.cancel();
			}
			timerTaskMotionLess=new TimerTask(){
				@Override
				public void run() {
					FireMotionLess();
				}
			};
			timerMotionLess=new Timer();
			// One-shot: it fires only once per quiet period of timeMotionless ms.
			timerMotionLess.schedule(timerTaskMotionLess, timeMotionless);
		}catch(Exception ex){

		}
	}
	/** @param addListener --> Adds a listener from outside the class */
	synchronized public void addListener(ManDownListener l) {
		listeners.add(l);
	}
	/** @param removeListener --> Remove a listener from outside the class */
	synchronized public void removeListener(ManDownListener l) {
		listeners.remove(l);
	}
	/** @method: FireFalling() --> It fires the alarm that has detect Man Down */
	private synchronized void FireFalling() {
		for (Iterator<ManDownListener> iter = listeners.iterator(); iter.hasNext();) {
				iter.next().onFalling();
		}
	}
	/** @method: FireMotionLess() --> It fires the alarm that the device is in Motionless state */
	private synchronized void FireMotionLess() {
		// Runs on the timer thread; synchronized guards against concurrent listener changes.
		for (Iterator<ManDownListener> iter = listeners.iterator(); iter.hasNext();) {
			iter.next().onMotionless();
		}
	}
	
	public void stop() 
	{
		//kill all task
		sensorManager.unregisterListener(this);
		if (timerMotionLess != null)
		{
			timerMotionLess.cancel();
		}
	}
	public long getTimeMotionless() {
		return timeMotionless;
	}
	public void setTimeMotionless(long timeMotionless) {
		// Takes effect at the next reschedule.
		this.timeMotionless = timeMotionless;
	}
}
