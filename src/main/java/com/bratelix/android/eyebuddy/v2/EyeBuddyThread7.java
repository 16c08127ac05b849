/*
 * Runs a repeating face-scan cycle on its own thread: each tick may open the front camera, pass
 * preview frames through face and eye detection, and on a found face report user activity and
 * manage a screen wake lock. startBuddyThread starts two threads, the loop in run() and a
 * BuddyWorker looper; onPreviewFrame forwards each camera frame to that looper, which calls
 * onGotFrame and processFrame2. The loop sleeps on commonWaitLock, and the first frame, the end of
 * a scan, a stop request, a touch or an uncovered proximity sensor each notify it to cut a wait
 * short. runStage, read and written under runStageLock, records where the cycle is and picks both
 * the branch of later steps and the length of the wait between ticks. With a preview handler set,
 * frames are drawn onto a bitmap and sent to that handler and the between-tick wait is skipped;
 * without one, results go out as app notifications and state callback messages.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.bratelix.android.eyebuddy.support.EyeBuddyCameraUtils;
import com.bratelix.android.eyebuddy.support.EyeBuddyCascadesHolder;
import com.bratelix.android.eyebuddy.support.EyeBuddyFrameProcessor;
import com.bratelix.android.eyebuddy.support.EyeBuddyLogger;

import java.io.IOException;
import java.util.List;

/**
 * Acting as its own Runnable, preview callback, surface callback, sensor listener and touch
 * callback lets every event source reach the same locks and state fields directly;
 * startBuddyThread returns early while a previous loop thread is alive, so it starts at most one
 * loop at a time.
 */
public class EyeBuddyThread7 implements Runnable, Camera.PreviewCallback, SurfaceHolder.Callback, SensorEventListener, EyeBuddyTouchDetector.DetectorTouchCallback
{
  /**
   * Each stage value is also the index of its name in runStageNames, which setRunStage logs, so
   * the two lists must keep the same order and length; a value with no name throws
   * ArrayIndexOutOfBoundsException in setRunStage.
   */
  public static final int
    RUN_STAGE_STOPPED = 0,
    RUN_STAGE_WAITING_FRAMES = 1,
    RUN_STAGE_CAMERA_OPENED = 2,
    RUN_STAGE_CAMERA_BUSY = 3,
    RUN_STAGE_CAMERA_TUNED = 4,
    RUN_STAGE_CAMERA_SETUP_ERROR = 5,
    RUN_STAGE_CAMERA_START_PREVIEW_FAILED = 6,
    RUN_STAGE_WAITING_FIRST_FRAME = 7,
    RUN_STAGE_APP_DISABLED = 8,
    RUN_STAGE_SURFACE_CREATION_FAILED = 9,
    RUN_STAGE_SCREEN_ON = 10,
    RUN_STAGE_PROX_CLOSED = 11,
    RUN_STAGE_DONE = 12,
    RUN_STAGE_TOUCH = 13,
    RUN_STAGE_MAIN_WAIT = 14,
    RUN_STAGE_MAIN_WAIT_TOUCH = 15,
    RUN_STAGE_MAIN_WAIT_DONE = 16,
    RUN_STAGE_WAITING_FIRST_FRAME_ERROR = 17,
    RUN_STAGE_DEMO_ENDED = 18,
    RUN_STAGE_START_BY_USER = 19;
  /**
   * UNKNOWN is set when the proximity listener is registered or removed and lasts until the first
   * reading; isProxSensorClosed treats it as not closed.
   */
  public static final int
    SENSOR_PROX_STATE_OPENED = 0,
    SENSOR_PROX_STATE_CLOSED = 1,
    SENSOR_PROX_STATE_UNKNOWN = -1;
  private static final String powerLockTag = "HoldScreenOnPowerLock";
  /**
   * Used only to log stage changes; entry order follows the RUN_STAGE_ values from 0 to 19.
   */
  private static final String[] runStageNames =
    {
      "RUN_STAGE_STOPPED",
      "RUN_STAGE_WAITING_FRAMES",
      "RUN_STAGE_CAMERA_OPENED",
      "RUN_STAGE_CAMERA_BUSY",
      "RUN_STAGE_CAMERA_TUNED",
      "RUN_STAGE_CAMERA_SETUP_ERROR",
      "RUN_STAGE_CAMERA_START_PREVIEW_FAILED",
      "RUN_STAGE_WAITING_FIRST_FRAME",
      "RUN_STAGE_APP_DISABLED",
      "RUN_STAGE_SURFACE_CREATION_FAILED",
      "RUN_STAGE_SCREEN_ON",
      "RUN_STAGE_PROX_CLOSED",
      "RUN_STAGE_DONE",
      "RUN_STAGE_TOUCH",
      "RUN_STAGE_MAIN_WAIT",
      "RUN_STAGE_MAIN_WAIT_TOUCH",
      "RUN_STAGE_MAIN_WAIT_DONE",
      "RUN_STAGE_WAITING_FIRST_FRAME_ERROR",
      "RUN_STAGE_DEMO_ENDED",
      "RUN_STAGE_START_BY_USER"
    };

  /**
   * buddyThread is read and replaced under buddyThreadLock, buddyWorkerThread under
   * buddyWorkerLock; each thread sets its own reference to null as it exits, which is how
   * isBuddyThreadRunning and onPreviewFrame see that it has ended.
   */
  private Thread
    buddyThread,
    buddyWorkerThread;
  /**
   * Stop request flag, read and written only through isThreadShouldStop and setThreadShouldStop
   * under shouldStopLock; camera, worker and sensor paths check it before acting.
   */
  private boolean threadShouldStop = false;
  private final EyeBuddyApp mainApp;
  /**
   * Non-null only between a successful Camera.open in run and closeCamera, which releases it and
   * sets it to null; buffer returns and the preview start check it under cameraLock.
   */
  Camera androidCamera;
  /**
   * cameraCX and cameraCY hold the chosen preview size in camera orientation; frameCounter counts
   * frames in the current scan and is reset at the start of each tick.
   */
  private int
    cameraCX = 0,
    cameraCY = 0,
    frameCounter = 0;
  private float rotationAngle = 0;
  private int midPointRadius;
  /**
   * Reset at the start of each tick and set by processFrame2 once any detector finds a face;
   * onGotFrame reads it to end the scan.
   */
  private boolean faceDetected = false;
  // Set under commonWaitLock when onGotFrame ends a scan, so wait1 never misses that notify.
  private boolean scanEnded = false;
  private final Object detectionDetailsLock = new Object();
  private boolean
    faceDetectEnabled,
    eyesDetectEnabled;
  /**
   * Degrees to rotate a frame for each display rotation, chosen by calculateRotationAngle; these
   * defaults are replaced from the app in the constructor and by setRotationAngles.
   */
  private float
    faceDetectSize,
    eyesDetectSize,
    rotateWhen0 = 90,
    rotateWhen90 = 0,
    rotateWhen180 = 270,
    rotateWhen270 = 180;
  private final Object rotationAnglesLock = new Object();
  /**
   * Built by processFrame2 for the current bitmap size, so it is replaced whenever the bitmap is
   * rebuilt.
   */
  private FaceDetector nativeFaceDetector;
  /**
   * cameraFirstOpen makes run recalculate the preview size and reallocate the frame buffer on the
   * next open; transMat records whether the current bitmap has width and height swapped for a 90
   * or 270 degree rotation.
   */
  private boolean
    cameraFirstOpen = true,
    transMat = false;
  /**
   * Target preview width; calculatePreviewSizes picks the supported size whose width is nearest to
   * it, and run compares it with the app's value on each open to detect a change.
   */
  private int cameraCxLimit = 320;
  /**
   * Setting this to null makes processFrame2 build a new bitmap, canvas and FaceDetector on the
   * next frame.
   */
  private Bitmap outputBitmap;
  private Canvas outputCanvas;
  private int runStage = 0;
  /**
   * commonWaitLock carries the waits and notifies between the loop and the callbacks; surfaceLock
   * pairs showSurfaceView with the surfaceCreated callback; buddyWorkerLock pairs stopBuddyThread
   * with the worker's exit; the rest guard single fields or groups of fields.
   */
  private final Object
    buddyWorkerLock = new Object(),
    surfaceLock = new Object(),
    buddyThreadLock = new Object(),
    commonWaitLock = new Object(),
    shouldStopLock = new Object(),
    runStageLock = new Object(),
    cameraLock = new Object(),
    sensorProxLock = new Object(),
    stateCallbackHandlerLock = new Object(),
    widgetCallbackHandlerLock = new Object();
  private final SensorManager sensorManager;
  private final PowerManager powerManager;
  private final WindowManager windowManager;
  private final Display defaultDisplay;
  private final SurfaceView surfaceView;
  private final SurfaceHolder surfaceHolder;
  private final WindowManager.LayoutParams surfaceViewParams;
  /**
   * surfaceCreated is set by the holder callbacks and read by showSurfaceView; surfaceVisible
   * tracks whether the overlay view is currently added to the window manager.
   */
  private boolean
    surfaceCreated = false,
    surfaceVisible = false;
  /**
   * One of the HIST_NORMALIZE_ modes; in the auto mode normalizeLowThreshold is the lux level
   * below which frames are normalized.
   */
  private int normalizeHistMode = 0;
  private float normalizeLowThreshold = 10;
  private boolean nativeFaceDetectEnabled = true;
  /**
   * Each is non-null only while this object is registered as its listener, which the connect
   * methods use to avoid registering twice.
   */
  private Sensor
    sensorLux = null,
    sensorProx = null;
  private float sensorLuxValue = 0;
  private boolean sensorLuxValueValid = false;
  /**
   * A proximity reading below this value counts as closed.
   */
  private float sensorProxThreshold = 1;
  private int sensorProxMode = 0, sensorProxState;
  /**
   * Screen wake lock, created and released only in createPowerLock and freePowerLock.
   */
  private PowerManager.WakeLock powerLock;
  /**
   * A non-null previewHandler switches the cycle into preview mode: frames are drawn and sent to
   * it, scans do not end on their own, and no main wait follows a tick.
   */
  private Handler
    previewHandler,
    stateCallbackHandler = null;
  /**
   * mainWaitTime is the length in milliseconds of the current wait between ticks, and
   * mainWaitStartTime the SystemClock.elapsedRealtime value taken just before that wait begins.
   */
  private long
    mainWaitTime = 0,
    mainWaitStartTime = 0;
  private Handler widgetCallbackHandler = null;
  private final BuddyWorker buddyWorker;
  private final EyeBuddyCascadesHolder cascadesHolder;
  private final EyeBuddyTouchDetector touchDetector;

  private final static int maxNumFaces = 2, maxNumEyes = 2;
  /**
   * Rect output from processFrameLowLevel in preview mode, four ints per rect as x, y, width,
   * height; drawRectsOnCanvas skips a rect with any negative entry.
   */
  private final int[]
    openCvFaces = new int[maxNumFaces * 4],
    openCvEyes = new int[maxNumEyes * 4];
  /**
   * Filled by FaceDetector.findFaces; only as many leading entries as it returns are valid for a
   * frame.
   */
  private final FaceDetector.Face nativeFaces[] = new FaceDetector.Face[maxNumFaces];
  private final Paint
    paintFaceAlt = new Paint(),
    paintFaceNative = new Paint(),
    paintEyes = new Paint();
  /**
   * Single NV21 buffer that the camera fills; sized by allocateFrameBuffer and passed from camera
   * to worker and back.
   */
  private byte[] frameBuffer;

  /**
   * Copies the detection, rotation, histogram and proximity settings from the app, then builds the
   * overlay surface and its layout, the worker, the cascade holder and the touch detector; no
   * thread starts here.
   */
  public EyeBuddyThread7(EyeBuddyApp mainApp)
  {
    paintFaceAlt.setColor(Color.GREEN);
    paintFaceAlt.setStyle(Paint.Style.STROKE);
    paintFaceNative.setColor(Color.YELLOW);
    paintFaceNative.setStyle(Paint.Style.FILL);
    paintEyes.setColor(Color.BLUE);
    paintEyes.setStyle(Paint.Style.STROKE);
    this.mainApp = mainApp;
    nativeFaceDetectEnabled = mainApp.isNativeFaceDetectEnabled();
    faceDetectEnabled = mainApp.isFaceDetectEnabled();
    eyesDetectEnabled = mainApp.isEyesDetectEnabled();
    faceDetectSize = mainApp.getFaceDetectSize();
    eyesDetectSize = mainApp.getEyesDetectSize();
    rotateWhen0 = mainApp.getRotateWhen0();
    rotateWhen90 = mainApp.getRotateWhen90();
    rotateWhen180 = mainApp.getRotateWhen180();
    rotateWhen270 = mainApp.getRotateWhen270();
    normalizeHistMode = mainApp.getHistNormalizeMode();
    normalizeLowThreshold = mainApp.getHistNormalizeLowThreshold();
    sensorProxMode = mainApp.getSensorProxMode();
    sensorProxThreshold = mainApp.getSensorProxThreshold();
    sensorManager = (SensorManager) mainApp.getSystemService(Service.SENSOR_SERVICE);
    powerManager = (PowerManager) mainApp.getSystemService(Service.POWER_SERVICE);
    windowManager = (WindowManager) mainApp.getSystemService(Service.WINDOW_SERVICE);
    defaultDisplay = windowManager.getDefaultDisplay();
    surfaceView = new SurfaceView(mainApp);
    surfaceHolder = surfaceView.getHolder();
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    surfaceHolder.addCallback(this);
    // A 1x1, non-focusable, non-touchable system overlay gives the camera a preview surface
    // without covering the screen or taking input.
    surfaceViewParams = new WindowManager.LayoutParams(
      1, 1,
      WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
      (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE    |
       WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
      PixelFormat.TRANSLUCENT);
    // The 1x1 overlay sits in the top-right corner.
    surfaceViewParams.gravity = Gravity.TOP | Gravity.RIGHT;
    cameraCxLimit = mainApp.getDesiredPreviewCx();
    buddyWorker = new BuddyWorker(this);
    cascadesHolder = new EyeBuddyCascadesHolder(mainApp);
    touchDetector = new EyeBuddyTouchDetector(mainApp);
    touchDetector.setDetectorTouchCallback(this);
  }

  /**
   * The handler receives CB_MSG_ state messages through sendCallbackMsg; null stops them.
   */
  public void setStateCallback(Handler stateCallbackHandler)
  {
    synchronized(stateCallbackHandlerLock) {
      this.stateCallbackHandler = stateCallbackHandler;
    }
  }

  public void setWidgetCallback(Handler widgetCallbackHandler)
  {
    synchronized(widgetCallbackHandlerLock) {
      this.widgetCallbackHandler = widgetCallbackHandler;
    }
  }

  /**
   * Together with getMainWaitStartTime this gives when the current wait is due to end, e.g. a
   * start of 50000 and a time of 30000 end at elapsedRealtime 80000.
   */
  public long getMainWaitTime()
  {
    return mainWaitTime;
  }

  public long getMainWaitStartTime()
  {
    return mainWaitStartTime;
  }

  /**
   * Runs on the main looper via showSurfaceView; the surfaceVisible check turns a second call into
   * a logged warning instead of a second addView.
   */
  private void showSurfaceViewWorker()
  {
    mainApp.LogIt("EyeBuddyThread.showSurfaceViewWorker: entered");
    synchronized(surfaceLock) {
      if(surfaceVisible) {
        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.showSurfaceViewWorker: surfaceVisible = true");
      }
      else {
        windowManager.addView(surfaceView, surfaceViewParams);
        surfaceVisible = true;
      }
    }
  }

  /**
   * Posts the add to the main thread and then blocks the loop thread on surfaceLock for up to 5000
   * ms until surfaceCreated notifies. The result is the surfaceCreated flag read after the wait,
   * so a timeout with no surface returns false, and a null main looper also returns false.
   */
  private boolean showSurfaceView()
  {
    boolean result = false;
    mainApp.LogIt("EyeBuddyThread.showSurfaceView: entered");
    Looper guiLooper = Looper.getMainLooper();
    if(guiLooper == null)
      mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.showSurfaceView: Looper.getMainLooper() return null");
    else {
      Handler guiHandler = new Handler(guiLooper);
      // Cleared before posting, so a true flag left from an earlier surface cannot be taken as
      // this one.
      surfaceCreated = false;
      mainApp.LogIt("EyeBuddyThread.showSurfaceView: before wait");
      guiHandler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            showSurfaceViewWorker();
          }
        });
      synchronized(surfaceLock) {
        try {
          surfaceLock.wait(5000);
        }
        catch(InterruptedException e) { }
      }
      mainApp.LogIt("EyeBuddyThread.showSurfaceView: after wait");
      result = surfaceCreated;
    }
    return result;
  }

  /**
   * Uses removeViewImmediate so the surface is torn down before the main-thread call returns; the
   * surfaceVisible check turns an extra call into a warning.
   */
  private void hideSurfaceViewWorker()
  {
    mainApp.LogIt("EyeBuddyThread.hideSurfaceViewWorker: entered");
    synchronized(surfaceLock) {
      if(surfaceVisible) {
        windowManager.removeViewImmediate(surfaceView);
        surfaceVisible = false;
      }
      else {
        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.hideSurfaceViewWorker: surfaceVisible = false");
      }
    }
  }

  /**
   * Only posts the removal and returns at once, so the view may still be attached when the loop
   * goes on.
   */
  private void hideSurfaceView()
  {
    mainApp.LogIt("EyeBuddyThread.hideSurfaceView: entered");
    Looper guiLooper = Looper.getMainLooper();
    if(guiLooper == null)
      mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.hideSurfaceView: Looper.getMainLooper() return null");
    else {
      Handler guiHandler = new Handler(guiLooper);
      guiHandler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            hideSurfaceViewWorker();
          }
        });
    }
  }

  /**
   * Both values change under detectionDetailsLock, the same lock processFrame2 holds while
   * detecting, so a frame never sees a new mode with an old threshold.
   */
  public void setNormalizeHistMode(int normalizeHistMode, float normalizeLowThreshold)
  {
    synchronized(detectionDetailsLock) {
      this.normalizeHistMode = normalizeHistMode;
      this.normalizeLowThreshold = normalizeLowThreshold;
    }
  }

  /**
   * Ignored while the loop is not running; run enables the detector itself at start from
   * previewHandler and the app setting.
   */
  public void setTouchDetectorEnabled(boolean detectorEnabled)
  {
    if(isBuddyThreadRunning())
      touchDetector.setDetectorEnabled(detectorEnabled);
  }

  /**
   * Runs under sensorProxLock, which onSensorChanged also takes, so a reading is judged either
   * fully by the old mode and threshold or fully by the new ones.
   */
  public void setSensorProxMode(int sensorProxMode, float sensorProxThreshold)
  {
    synchronized(sensorProxLock) {
      if(isBuddyThreadRunning()) {
        // The mode is compared before it is assigned: leaving PROX_MODE_CLOSE_NONE connects the
        // sensor, and entering it disconnects it.
        if(sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE && this.sensorProxMode == EyeBuddyApp.PROX_MODE_CLOSE_NONE) {
          sensorProxConnect();
        }
        if(sensorProxMode == EyeBuddyApp.PROX_MODE_CLOSE_NONE && this.sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE) {
          sensorProxDisconnect();
        }
      }
      this.sensorProxMode = sensorProxMode;
      this.sensorProxThreshold = sensorProxThreshold;
    }
  }

  /**
   * calculateRotationAngle reads these under the same lock on every frame, so a change applies
   * from the next frame.
   */
  public void setRotationAngles(float rotateWhen0, float rotateWhen90, float rotateWhen180, float rotateWhen270)
  {
    synchronized(rotationAnglesLock) {
      this.rotateWhen0 = rotateWhen0;
      this.rotateWhen90 = rotateWhen90;
      this.rotateWhen180 = rotateWhen180;
      this.rotateWhen270 = rotateWhen270;
    }
  }

  /**
   * Takes effect from the next frame; like the other detection setters it blocks while
   * processFrame2 holds detectionDetailsLock for a frame.
   */
  public void setFaceDetectEnabled(boolean faceDetectEnabled)
  {
    synchronized(detectionDetailsLock) {
      this.faceDetectEnabled = faceDetectEnabled;
    }
  }

  public void setFaceDetectSize(float faceDetectSize)
  {
    synchronized(detectionDetailsLock) {
      this.faceDetectSize = faceDetectSize;
    }
  }

  public void setEyesDetectEnabled(boolean eyesDetectEnabled)
  {
    synchronized(detectionDetailsLock) {
      this.eyesDetectEnabled = eyesDetectEnabled;
    }
  }

  public void setEyesDetectSize(float eyesDetectSize)
  {
    synchronized(detectionDetailsLock) {
      this.eyesDetectSize = eyesDetectSize;
    }
  }

  public void setNativeFaceDetectEnabled(boolean nativeFaceDetectEnabled)
  {
    synchronized(detectionDetailsLock) {
      this.nativeFaceDetectEnabled = nativeFaceDetectEnabled;
    }
  }

  /**
   * Dropping the bitmap makes the next processFrame2 build a fresh one and send
   * PREVIEW_MSG_PICTURE, so the new handler receives the bitmap before any invalidate message. run
   * and onGotFrame read previewHandler on each tick and frame, so a change while running applies
   * from the next check.
   */
  public void setPreviewHandler(Handler handler)
  {
    previewHandler = handler;
    if(previewHandler != null && outputBitmap != null) {
      outputBitmap = null;
    }
  }

  private boolean isThreadShouldStop()
  {
    synchronized(shouldStopLock) {
      return threadShouldStop;
    }
  }

  private void setThreadShouldStop(boolean threadShouldStop)
  {
    synchronized(shouldStopLock) {
      this.threadShouldStop = threadShouldStop;
    }
  }

  /**
   * Stops the worker first and then the loop. The worker gets WORKER_MSG_QUIT and this call waits
   * with no timeout until the worker's exit notifies buddyWorkerLock; the worker can only take
   * that lock once wait releases it, so the notify cannot come too early. Then the stop flag is
   * set, the loop is woken from whatever wait it is in, and this call waits up to 5000 ms for run
   * to notify on its way out.
   */
  public void stopBuddyThread()
  {
    mainApp.LogIt("EyeBuddyThread.stopBuddyThread");
    touchDetector.setDetectorEnabled(false);
    synchronized(buddyWorkerLock) {
      if(buddyWorkerThread != null) {
        // A dead worker or one whose handler is already cleared has no looper to quit, so only the
        // reference is dropped.
        if(!buddyWorkerThread.isAlive() || buddyWorker.workerHandler == null) {
          buddyWorkerThread = null;
        }
        else {
          buddyWorker.workerHandler.sendEmptyMessage(BuddyWorker.WORKER_MSG_QUIT);
          try {
            mainApp.LogIt("EyeBuddyThread.stopBuddyThread, stopping worker thread");
            buddyWorkerLock.wait();
            mainApp.LogIt("EyeBuddyThread.stopBuddyThread, worker thread stopped");
          }
          catch(InterruptedException e) { }
        }
      }
    }
    boolean needStop = false;
    synchronized(buddyThreadLock) {
      if(buddyThread != null) {
        if(buddyThread.isAlive())
          needStop = true;
        else {
          mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.stopBuddyThread: thread is dead");
          buddyThread = null;
        }
      }
    }
    if(needStop) {
      // The flag is set before notifying, so the woken wait sees it: wait1 loops on it, and run
      // checks it after each of its other waits.
      setThreadShouldStop(true);
      synchronized(commonWaitLock) {
        commonWaitLock.notify();
        try {
          mainApp.LogIt("EyeBuddyThread.stopBuddyThread, before wait");
          commonWaitLock.wait(5000);
          mainApp.LogIt("EyeBuddyThread.stopBuddyThread, after wait");
        }
        catch(InterruptedException e) { }
      }
    }
  }

  /**
   * Clears the stop flag before starting the loop so a flag left by an earlier stop does not end
   * it at once. The worker starts first, but its handler is set on its own thread, so
   * onPreviewFrame drops frames until workerHandler is non-null.
   */
  public void startBuddyThread()
  {
    mainApp.LogIt("EyeBuddyThread.startBuddyThread");
    synchronized(buddyThreadLock) {
      if(buddyThread != null) {
        if(buddyThread.isAlive()) {
          mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.startBuddyThread: prev thread is alive, exiting");
          return;
        }
        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.startBuddyThread: prev thread is dead");
        buddyThread = null;
      }
      buddyWorkerThread = new Thread(buddyWorker);
      buddyWorkerThread.start();
      setThreadShouldStop(false);
      buddyThread = new Thread(this);
      buddyThread.start();
    }
  }

  public boolean isBuddyThreadRunning()
  {
    boolean result = false;
    synchronized(buddyThreadLock) {
      result = (buddyThread != null && buddyThread.isAlive());
    }
    return result;
  }

  /**
   * Sets cameraCX and cameraCY from the camera's supported sizes: the only size if there is one,
   * the current preview size when the list is null, 320x240 if that is null too, and otherwise the
   * width closest to cameraCxLimit.
   */
  private void calculatePreviewSizes()
  {
    Camera.Parameters cameraParameters;
    synchronized(cameraLock) {
      cameraParameters = androidCamera.getParameters();
    }
    List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
    if(previewSizes == null) {
      mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "cameraParameters.getSupportedPreviewSizes() return null");
      Camera.Size currPreviewSize = cameraParameters.getPreviewSize();
      if(currPreviewSize == null) {
        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "cameraParameters.getPreviewSize() return null, force 320x240");
        cameraCX = 320;
        cameraCY = 240;
      }
      else {
        cameraCX = currPreviewSize.width;
        cameraCY = currPreviewSize.height;
      }
      mainApp.LogIt("calculatePreviewSizes, stage2, cameraCX = " + cameraCX + ", cameraCY = " + cameraCY);
    }
    else {
      int sizesSize = previewSizes.size();
      if(sizesSize == 1) {
        Camera.Size previewSize = previewSizes.get(0);
        cameraCX = previewSize.width;
        cameraCY = previewSize.height;
        mainApp.LogIt("calculatePreviewSizes, stage0, cameraCX = " + cameraCX + ", cameraCY = " + cameraCY);
      }
      else {
        // pick the preview size whose width is closest to cameraCxLimit
        cameraCX = cameraCY = 0;
        int diffToBeat = Integer.MAX_VALUE;
        // Example with limit 300 and widths 176, 320, 640: differences 124, 20, 340 pick 320. A
        // tie keeps the earlier size since only a strictly smaller difference wins, an exact match
        // stops the search, and an empty list leaves both at 0.
        for(Camera.Size size : previewSizes) {
          int diff = Math.abs(size.width - cameraCxLimit);
          if(diff < diffToBeat) {
            diffToBeat = diff;
            cameraCX = size.width;
            cameraCY = size.height;
          }
          if(diff == 0)
            break;
        }
        mainApp.LogIt("calculatePreviewSizes, stage1, cameraCX = " + cameraCX + ", " + cameraCY);
      }
    }
  }

  /**
   * NV21 uses 12 bits per pixel, so a 320x240 preview needs 320*240*12/8 = 115200 bytes;
   * multiplying before dividing keeps the result exact.
   */
  private void allocateFrameBuffer()
  {
    int bufSize = cameraCX * cameraCY * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    frameBuffer = new byte[bufSize];
  }

  /**
   * Applies size, focus and NV21 format in one setParameters call, then registers this object as
   * the buffered preview callback with frameBuffer as its only queued buffer and attaches the
   * overlay holder, or null in null-surface mode. Returns false if setParameters or
   * setPreviewDisplay throws; run then marks RUN_STAGE_CAMERA_SETUP_ERROR, closes the camera and
   * leaves the loop.
   */
  private boolean setupCamera(SurfaceHolder holder)
  {
    boolean result = true;
    Camera.Parameters cameraParameters;
    synchronized(cameraLock) {
      cameraParameters = androidCamera.getParameters();
    }
    // The size is only set when it differs, leaving that parameter untouched when the camera
    // already uses the chosen size.
    Camera.Size currPreviewSize = cameraParameters.getPreviewSize();
    if(currPreviewSize == null ||
        currPreviewSize.width != cameraCX || currPreviewSize.height != cameraCY)
      cameraParameters.setPreviewSize(cameraCX, cameraCY);
    List<String> focusModes = cameraParameters.getSupportedFocusModes();
    if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
      cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    cameraParameters.setPreviewFormat(ImageFormat.NV21);
    try {
      synchronized(cameraLock) {
        androidCamera.setParameters(cameraParameters);
      }
    }
    catch(RuntimeException re) {
      mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.setupCamera: setParameters failed (" + re.getMessage() + ")");
      result = false;
    }
    if(result) {
      synchronized(cameraLock) {
        // With one buffer queued, the camera delivers nothing further until onGotFrame hands that
        // buffer back with addCallbackBuffer, so detection paces the frames.
        androidCamera.setPreviewCallbackWithBuffer(this);
        androidCamera.addCallbackBuffer(frameBuffer);
      }
      try {
        synchronized(cameraLock) {
          androidCamera.setPreviewDisplay(mainApp.isNullSurfacePreview() ? null : holder);
        }
      }
      catch(IOException ioe) {
        mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.setupCamera: setPreviewDisplay failed (" + ioe.getMessage() + ")");
        result = false;
      }
    }
    return result;
  }

  /**
   * Stops the preview and detaches the callback before release so no frame arrives after the
   * camera is gone; it does nothing once androidCamera is null, which lets run call it on several
   * paths in one tick.
   */
  private void closeCamera()
  {
    mainApp.LogIt("EyeBuddyThread.closeCamera");
    synchronized(cameraLock) {
      if(androidCamera != null) {
        androidCamera.stopPreview();
        androidCamera.setPreviewCallbackWithBuffer(null);
        if(! mainApp.isNullSurfacePreview()) {
          try { androidCamera.setPreviewDisplay(null); } catch(IOException ioe) { }
        }
        androidCamera.release();
        androidCamera = null;
      }
    }
  }

  /**
   * Maps the display rotation to the configured angle, e.g. ROTATION_90 with the default settings
   * gives 0. An unrecognised rotation id leaves the previous angle in place.
   */
  private void calculateRotationAngle()
  {
    int rotationId = defaultDisplay.getRotation();
    synchronized(rotationAnglesLock) {
      switch(rotationId) {
        case Surface.ROTATION_0:
          rotationAngle = rotateWhen0;
          break;
        case Surface.ROTATION_90:
          rotationAngle = rotateWhen90;
          break;
        case Surface.ROTATION_180:
          rotationAngle = rotateWhen180;
          break;
        case Surface.ROTATION_270:
          rotationAngle = rotateWhen270;
          break;
      }
    }
  }

  /**
   * The stage is stored under runStageLock and logged after the lock is released.
   */
  private void setRunStage(int actualRunStage)
  {
    synchronized(runStageLock) {
      runStage = actualRunStage;
    }
    mainApp.LogIt("EyeBuddyThread runStage = " + runStageNames[actualRunStage]);
  }

  /**
   * Checks all given stages against one read of runStage under the lock, so a stage change from
   * another thread cannot slip between the comparisons; no arguments gives false.
   */
  private boolean isRunStage(int... actualRunStages)
  {
    boolean result = false;
    synchronized(runStageLock) {
      for(int actualRunStage : actualRunStages) {
        if(runStage == actualRunStage) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public int getRunStage()
  {
    int result;
    synchronized(runStageLock) {
      result = runStage;
    }
    return result;
  }

  /**
   * Reports user activity, then handles the wake lock by mode. In soft mode createPowerLock(false,
   * true) creates and acquires a lock only if none exists and freePowerLock releases it straight
   * away, so any held lock is let go and the screen stays on through the activity report and
   * ON_AFTER_RELEASE. Otherwise a new bright lock replaces the old one and stays held.
   */
  private void onFaceDetected()
  {
    powerManager.userActivity(SystemClock.uptimeMillis(), false);
    if(mainApp.isSoftPowerLock()) {
      createPowerLock(false, true);
      freePowerLock();
    }
    else {
      createPowerLock(true, true);
    }
  }

  /**
   * Runs on the worker thread for each frame. In scan mode it ends the scan when the proximity
   * sensor is closed, a touch is seen, a face is found, or frameCounter reaches the app's frame
   * count; otherwise it returns the buffer for the next frame. Example with a count of 5 and no
   * face: frames 1 to 4 return the buffer and frame 5 ends the scan. A scan that ends keeps the
   * buffer, so no more frames arrive before the camera closes. In preview mode every frame is
   * processed and returned.
   */
  private void onGotFrame(byte[] data)
  {
    mainApp.LogIt("EyeBuddyThread.onGotFrame");
    if(previewHandler == null) {
      boolean needNotify = false;
      frameCounter++;
      if(isProxSensorClosed()) {
        setRunStage(RUN_STAGE_PROX_CLOSED);
        mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, mainApp.getString(R.string.due_to_proximity_sensor));
        sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_PROXY_CLOSED, false);
        needNotify = true;
      }
      else if(touchDetector.checkTouch() > 0) {
        // A touch releases any held screen lock and sets RUN_STAGE_TOUCH, which run keeps after
        // wait1 so the next main wait uses the full scan interval.
        if(powerLock != null)
          freePowerLock();
        setRunStage(RUN_STAGE_TOUCH);
        needNotify = true;
      }
      else {
        processFrame2(data);
        if(faceDetected) {
          mainApp.LogIt("EyeBuddyThread.onGotFrame: got face :)");
          onFaceDetected();
          mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_DETECTED, null);
          sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_FACE_DETECTED, false);
          needNotify = true;
        }
        else if(frameCounter >= mainApp.getFaceScanFrameCount()) {
          mainApp.LogIt("EyeBuddyThread.onGotFrame: got no face :(");
          mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_NOT_DETECTED, null);
          sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_FACE_NOT_DETECTED, false);
          if(!mainApp.isSoftPowerLock() && powerLock != null)
            freePowerLock();
          needNotify = true;
        }
        else {
          // hand the buffer back to the camera for the next frame
          synchronized(cameraLock) {
            if(androidCamera != null && data != null)
              androidCamera.addCallbackBuffer(data);
          }
        }
      }
      // scanEnded is set in the same locked block as the notify, and wait1 loops on it under that
      // lock, so the end of a scan is seen even if it happens before wait1 begins.
      if(needNotify) {
        synchronized(commonWaitLock) {
          scanEnded = true;
          commonWaitLock.notify();
        }
      }
    }
    else {
      processFrame2(data);
      synchronized(cameraLock) {
        if(androidCamera != null && data != null)
          androidCamera.addCallbackBuffer(data);
      }
    }
  }

  /**
   * Hands each frame to the worker thread, so detection runs off the thread that delivers camera
   * callbacks; frames arriving after a stop request are dropped.
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera)
  {
    if(isThreadShouldStop()) {
      mainApp.LogIt("EyeBuddyThread.onPreviewFrame: threadShouldStop");
    }
    else {
      // The first frame moves the stage on and wakes wait0; run reads the stage after wait0, so it
      // is the stage, not the notify, that shows the first frame arrived.
      if(isRunStage(RUN_STAGE_WAITING_FIRST_FRAME)) {
        setRunStage(RUN_STAGE_WAITING_FRAMES);
        synchronized(commonWaitLock) {
          commonWaitLock.notify();
        }
      }
      synchronized(buddyWorkerLock) {
        // workerHandler is null once the worker loop has exited
        if(buddyWorkerThread != null && buddyWorker.workerHandler != null) {
          buddyWorker.workerHandler.obtainMessage(BuddyWorker.WORKER_MSG_GOT_FRAME, data).sendToTarget();
        }
      }
    }
  }

  /**
   * In preview mode the message goes to the preview handler; otherwise it becomes an app
   * notification, in the error category when asError is true and the sleeping one otherwise,
   * followed by CB_MSG_ERROR.
   */
  private void showErrorMsg(CharSequence errorMsg, boolean asError)
  {
    if(previewHandler != null) {
      previewHandler.obtainMessage(EyeBuddyFragmentPreview.PREVIEW_MSG_ERROR, errorMsg).sendToTarget();
    }
    else {
      mainApp.showNotify(asError ? EyeBuddyApp.NOTIFY_CAT_ERROR : EyeBuddyApp.NOTIFY_CAT_SLEEPING, errorMsg);
      sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_ERROR, false);
    }
  }

  /**
   * Messages are dropped once a stop is requested unless forced, which run uses only for the final
   * CB_MSG_STOPPED.
   */
  private void sendCallbackMsg(int msgToSend, boolean forced)
  {
    if(forced || ! isThreadShouldStop()) {
      synchronized(stateCallbackHandlerLock) {
        if(stateCallbackHandler != null) {
          stateCallbackHandler.obtainMessage(msgToSend).sendToTarget();
        }
      }
    }
  }

  /**
   * Unlike sendCallbackMsg this sends even after a stop request.
   */
  private void sendWidgetCallbackMsg(int msgToSend)
  {
    synchronized(widgetCallbackHandlerLock) {
      if(widgetCallbackHandler != null) {
        widgetCallbackHandler.obtainMessage(msgToSend).sendToTarget();
      }
    }
  }

  /**
   * The tick loop. Each pass decides from the app and sensors whether to scan; if so it opens,
   * locks and configures the front camera, shows the overlay, starts the preview, waits up to 4000
   * ms for the first frame and then waits until the scan ends. In service mode it then waits
   * between ticks on commonWaitLock. Setup errors, surface failure and a first-frame timeout leave
   * the loop; a busy camera only skips to the wait. On exit it disables touch, disconnects
   * sensors, frees the lock, closes camera and overlay and reports the stop.
   */
  @Override
  public void run()
  {
    mainApp.LogIt("EyeBuddyThread.run: entered");
    // Loaded once per start, before the first tick.
    cascadesHolder.loadCascades();
    mainApp.onStartBuddyThread();
    // PROX_MODE_CLOSE_NONE means proximity checking is off; any other mode needs the sensor
    // listener.
    synchronized(sensorProxLock) {
      if(sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE)
        sensorProxConnect();
    }
    // Touch detection is enabled only in service mode, and only if the app allows it.
    touchDetector.setDetectorEnabled(previewHandler == null && mainApp.isTouchDetectorEnabled());
    mainWaitTime = 0;
    while( ! isThreadShouldStop()) {
      mainApp.LogIt("EyeBuddyThread.run: tick");
      // Per-tick reset: the frame count, face flag and scan-end flag start clean so a result from
      // the last tick cannot end this one.
      frameCounter = 0;
      faceDetected = false;
      scanEnded = false;
      // tickCheck stays TICK_CHECK_OK in preview mode, so each tick scans. With no preview
      // handler it is the app's answer, or TICK_CHECK_TOUCH when the last wait ended by touch.
      // Only TICK_CHECK_OK opens the camera.
      int tickCheck = EyeBuddyApp.TICK_CHECK_OK;
      // A touch left over from before this tick is cleared, and touch notifications stay off until
      // the tick check allows them.
      touchDetector.clearTouch();
      touchDetector.setNotifyEnabled(false);
      if(previewHandler == null) {
        // Any result other than TICK_CHECK_OK skips the camera for this tick; each case below sets
        // its stage, which later picks the wait length.
        tickCheck = mainApp.tickCheck();
        switch(tickCheck) {
          case EyeBuddyApp.TICK_CHECK_SLEEP:
            setRunStage(RUN_STAGE_APP_DISABLED);
            mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, mainApp.getString(R.string.due_to_app_binding));
            sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_SLEEP, false);
            if(powerLock != null) {
              freePowerLock();
            }
            break;
          // The screen is held on as if a face were found, with no camera use.
          case EyeBuddyApp.TICK_CHECK_ON:
            onFaceDetected();
            setRunStage(RUN_STAGE_SCREEN_ON);
            mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SUN, null);
            sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_SUN, false);
            break;
          case EyeBuddyApp.TICK_CHECK_DEMO_END:
            setRunStage(RUN_STAGE_DEMO_ENDED);
            mainApp.onDemoEnded();
            sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_SLEEP, false);
            if(powerLock != null) {
              freePowerLock();
            }
            break;
          case EyeBuddyApp.TICK_CHECK_RUN_BY_USER:
            setRunStage(RUN_STAGE_START_BY_USER);
            mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_USER_DETECTED, null);
            sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_RUN_BY_USER, false);
            break;
        }
        // A covered proximity sensor turns an OK tick into a sleeping one and releases the screen
        // lock.
        if(tickCheck == EyeBuddyApp.TICK_CHECK_OK) {
          if(isProxSensorClosed()) {
            tickCheck = EyeBuddyApp.TICK_CHECK_SLEEP;
            setRunStage(RUN_STAGE_PROX_CLOSED);
            mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, mainApp.getString(R.string.due_to_proximity_sensor));
            sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_PROXY_CLOSED, false);
            if(powerLock != null) {
              freePowerLock();
            }
          }
        }
        // If the last main wait ended by touch, this tick skips the camera. Trace: the wait ends
        // with RUN_STAGE_MAIN_WAIT_TOUCH, this check gives TICK_CHECK_TOUCH, no scan runs, and
        // since that stage is in the long-wait list the next wait is the full scan interval.
        if(tickCheck == EyeBuddyApp.TICK_CHECK_OK && isRunStage(RUN_STAGE_MAIN_WAIT_TOUCH)) {
          tickCheck = EyeBuddyApp.TICK_CHECK_TOUCH;
        }
        // Touch notifications are on only for a tick that scans or one started by the user.
        touchDetector.setNotifyEnabled(tickCheck == EyeBuddyApp.TICK_CHECK_OK || tickCheck == EyeBuddyApp.TICK_CHECK_RUN_BY_USER);
      }
      if(tickCheck == EyeBuddyApp.TICK_CHECK_OK) {
        // Service mode reports the start of a scan; preview mode reports that the preview is
        // running.
        sendCallbackMsg(previewHandler == null ? EyeBuddyFragmentService.CB_MSG_BEGIN_SCAN : EyeBuddyFragmentService.CB_MSG_PREVIEW_RUNNING, false);
        synchronized(detectionDetailsLock) {
          // The light sensor is only needed for auto normalization, where processFrame2 compares
          // its reading to the threshold.
          if(normalizeHistMode == EyeBuddyApp.HIST_NORMALIZE_AUTO) {
            sensorLuxConnect();
          }
        }
        // Opening, locking, overlay set-up and camera configuration all run under cameraLock, so
        // onGotFrame cannot return a buffer to a half-configured camera.
        synchronized(cameraLock) {
          try {
            // Camera.open throws when the camera cannot be opened, which is mapped to
            // RUN_STAGE_CAMERA_BUSY rather than an error that ends the loop.
            androidCamera = Camera.open(EyeBuddyCameraUtils.getFrontCameraId(mainApp));
            setRunStage(RUN_STAGE_CAMERA_OPENED);
          }
          catch(RuntimeException ex) {
            touchDetector.setNotifyEnabled(false);
            setRunStage(RUN_STAGE_CAMERA_BUSY);
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.run: camera busy (" + ex.getMessage() + ")");
          }
          if(isRunStage(RUN_STAGE_CAMERA_OPENED)) {
            try {
              androidCamera.lock();
            }
            catch(RuntimeException ex) {
              touchDetector.setNotifyEnabled(false);
              setRunStage(RUN_STAGE_CAMERA_BUSY);
              mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.run: camera busy when trying to lock (" + ex.getMessage() + ")");
            }
            // A camera that opened but could not be locked is released at once.
            if(isRunStage(RUN_STAGE_CAMERA_BUSY)) {
              closeCamera();
            }
          }
          // Breaking out here leaves the while loop; the cleanup after it closes any camera still
          // open.
          if(isThreadShouldStop()) {
            break;
          }
          if(isRunStage(RUN_STAGE_CAMERA_OPENED)) {
            // A touch seen while the camera was opening ends the tick before the overlay is shown.
            if(previewHandler == null && touchDetector.checkTouch() > 0) {
              closeCamera();
              setRunStage(RUN_STAGE_TOUCH);
            }
            else if(mainApp.isNullSurfacePreview()) {
              mainApp.LogIt("EyeBuddyThread.run: null surface preview");
            }
            else if(!showSurfaceView()) {
              touchDetector.setNotifyEnabled(false);
              setRunStage(RUN_STAGE_SURFACE_CREATION_FAILED);
            }
          }
          if(isRunStage(RUN_STAGE_CAMERA_OPENED)) {
            // If the app's desired width changed since the last open, the preview size, buffer and
            // bitmap are all rebuilt on this open.
            if(mainApp.getDesiredPreviewCx() != cameraCxLimit) {
              mainApp.LogIt("EyeBuddyThread.run, cameraCxLimit changed from " + cameraCxLimit + " to " + mainApp.getDesiredPreviewCx());
              cameraCxLimit = mainApp.getDesiredPreviewCx();
              cameraFirstOpen = true;
              outputBitmap = null;
            }
            // Stroke widths and marker size follow the preview width: under 640 they are 2 px and
            // radius 4, otherwise 4 px and radius 8, e.g. 320 wide gives 2 and 4.
            if(cameraFirstOpen) {
              cameraFirstOpen = false;
              calculatePreviewSizes();
              allocateFrameBuffer();
              paintFaceAlt.setStrokeWidth(cameraCX < 640 ? 2 : 4);
              paintEyes.setStrokeWidth(cameraCX < 640 ? 2 : 4);
              midPointRadius = cameraCX < 640 ? 4 : 8;
            }
            if(setupCamera(surfaceHolder)) {
              setRunStage(RUN_STAGE_CAMERA_TUNED);
            }
            else {
              touchDetector.setNotifyEnabled(false);
              setRunStage(RUN_STAGE_CAMERA_SETUP_ERROR);
            }
          }
        }
        // Setup and surface failures end the loop entirely, while a busy camera only waits and
        // retries next tick.
        if(isRunStage(RUN_STAGE_CAMERA_SETUP_ERROR)) {
          closeCamera();
          showErrorMsg(mainApp.getString(R.string.camera_setup_error), true);
          break;
        }
        if(isRunStage(RUN_STAGE_SURFACE_CREATION_FAILED)) {
          closeCamera();
          showErrorMsg(mainApp.getString(R.string.surface_creation_failed), true);
          break;
        }
        if(isThreadShouldStop()) {
          break;
        }
        // The busy camera was already released, so the tick goes on to the 1500 ms wait, because
        // RUN_STAGE_CAMERA_BUSY is not in the long-wait list.
        if(isRunStage(RUN_STAGE_CAMERA_BUSY)) {
          showErrorMsg(mainApp.getString(R.string.camera_is_busy), true);
        }
        else {
          if(isRunStage(RUN_STAGE_CAMERA_TUNED)) {
            // A last touch check before the preview starts closes the camera without scanning.
            if(touchDetector.checkTouch() > 0) {
              closeCamera();
              setRunStage(RUN_STAGE_TOUCH);
            }
            else {
              try {
                synchronized(cameraLock) {
                  if(androidCamera != null) {
                    androidCamera.startPreview();
                    setRunStage(RUN_STAGE_WAITING_FIRST_FRAME);
                  }
                }
              }
              catch(RuntimeException ex) {
                touchDetector.setNotifyEnabled(false);
                // A failed start keeps its own stage, so neither wait below runs, the camera is
                // closed after them and the next wait is 1500 ms.
                setRunStage(RUN_STAGE_CAMERA_START_PREVIEW_FAILED);
                mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.setupCamera: startPreview failed (" + ex.getMessage() + ")");
                showErrorMsg("startPreview() failed", true);
              }
            }
          }
          if(isRunStage(RUN_STAGE_WAITING_FIRST_FRAME) && !isThreadShouldStop()) {
            synchronized(commonWaitLock) {
              try {
                mainApp.LogIt("EyeBuddyThread.run: before wait0");
                // Woken early by the first frame in onPreviewFrame or by a stop request; otherwise
                // it times out after 4000 ms.
                commonWaitLock.wait(4000);
                mainApp.LogIt("EyeBuddyThread.run: after wait0");
              }
              catch(InterruptedException e) { }
            }
          }
          // Still waiting after the timeout means no frame came: the camera and overlay are
          // removed and the loop ends with an error.
          if(isRunStage(RUN_STAGE_WAITING_FIRST_FRAME) && !isThreadShouldStop()) {
            closeCamera();
            if(surfaceVisible) {
              hideSurfaceView();
            }
            setRunStage(RUN_STAGE_WAITING_FIRST_FRAME_ERROR);
            mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyThread.run: timeout during wating first frame");
            showErrorMsg(mainApp.getString(R.string.camera_first_frame_timeout), true);
            break;
          }
          if(isRunStage(RUN_STAGE_WAITING_FRAMES) && !isThreadShouldStop()) {
            synchronized(commonWaitLock) {
              try {
                mainApp.LogIt("EyeBuddyThread.run: before wait1");
                // Waits with no timeout until onGotFrame ends the scan or a stop is requested. Both
                // are checked under the lock, so a notify sent before this wait is not lost.
                while(!scanEnded && !isThreadShouldStop()) {
                  commonWaitLock.wait();
                }
                // TOUCH and PROX_CLOSED are kept so the next wait length reflects why the scan
                // ended; anything else, including a stop, becomes RUN_STAGE_DONE.
                if(!isRunStage(RUN_STAGE_TOUCH, RUN_STAGE_PROX_CLOSED)) {
                  setRunStage(RUN_STAGE_DONE);
                }
                mainApp.LogIt("EyeBuddyThread.run: after wait1");
              }
              catch(InterruptedException e) { }
            }
          }
          // Each tick that opened the camera closes it here, including the touch and failed-start
          // paths; closeCamera does nothing if it was already closed.
          closeCamera();
          if(surfaceVisible) {
            hideSurfaceView();
          }
        }
        // Disconnecting also marks the lux value invalid, so the next tick waits for a fresh
        // reading.
        sensorLuxDisconnect();
      }
      if(isThreadShouldStop()) {
        break;
      }
      if(previewHandler == null) {
        // After a finished scan, a closed proximity sensor, a touch, a demo end or a user start
        // the wait is the app's scan interval; after RUN_STAGE_APP_DISABLED, RUN_STAGE_SCREEN_ON,
        // a busy camera or a failed preview start it is 1500 ms.
        mainWaitTime = isRunStage(RUN_STAGE_DONE, RUN_STAGE_PROX_CLOSED, RUN_STAGE_TOUCH, RUN_STAGE_MAIN_WAIT_TOUCH, RUN_STAGE_DEMO_ENDED, RUN_STAGE_START_BY_USER) ? mainApp.getFaceScanInterval() : 1500;
        setRunStage(RUN_STAGE_MAIN_WAIT);
        // Clearing here means only a touch during the wait is counted when it ends.
        touchDetector.clearTouch();
        sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_BEGIN_WAIT, false);
        sendWidgetCallbackMsg(EyeBuddyLaunchAppActivity.CB_MSG_BEGIN_WAIT);
        synchronized(commonWaitLock) {
          try {
            mainApp.LogIt("EyeBuddyThread.run: before wait2, waitTime = " + mainWaitTime);
            mainWaitStartTime = SystemClock.elapsedRealtime();
            // Ended early by a touch, an uncovered proximity sensor or a stop request, each
            // notifying commonWaitLock.
            commonWaitLock.wait(mainWaitTime);
            mainApp.LogIt("EyeBuddyThread.run: after wait2");
          }
          catch(InterruptedException e) { }
        }
        // RUN_STAGE_MAIN_WAIT_TOUCH makes the next tick's check turn into TICK_CHECK_TOUCH and
        // skip the camera.
        setRunStage(touchDetector.checkTouch() > 0 ? RUN_STAGE_MAIN_WAIT_TOUCH : RUN_STAGE_MAIN_WAIT_DONE);
        sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_END_WAIT, false);
      }
    }
    // Cleanup runs whether the loop ended by a stop request or by a fatal camera, surface or
    // first-frame error.
    touchDetector.setDetectorEnabled(false);
    sensorLuxDisconnect();
    sensorProxDisconnect();
    if(powerLock != null) {
      freePowerLock();
    }
    if(androidCamera != null) {
      mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.run: camera left opened, trying to close");
      closeCamera();
    }
    if(surfaceVisible) {
      mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.run: surface left created, trying to delete");
      hideSurfaceView();
    }
    // The reference is cleared before the notify, so when stopBuddyThread wakes
    // isBuddyThreadRunning already reports false.
    synchronized(buddyThreadLock) {
      buddyThread = null;
    }
    // Wakes stopBuddyThread from its 5000 ms wait; this runs only when a stop was requested.
    if(isThreadShouldStop()) {
      mainApp.LogIt("EyeBuddyThread.run: threadShouldStop");
      synchronized(commonWaitLock) {
        commonWaitLock.notify();
      }
    }
    setRunStage(RUN_STAGE_STOPPED);
    if(isThreadShouldStop()) {
      // Forced, because sendCallbackMsg otherwise drops messages once the stop flag is set.
      sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_STOPPED, true);
    }
    mainApp.LogIt("EyeBuddyThread().run() exited");
  }

  /**
   * Each rect is x, y, width, height: for example 10, 20, 30, 40 draws Rect(10, 20, 40, 60).
   * Entries with any negative value are skipped.
   */
  private void drawRectsOnCanvas(int[] rects, Paint paint)
  {
    Rect r = new Rect();
    int count = rects.length / 4;
    for(int i = 0; i < count; i++) {
      int ptr = i * 4;
      if(rects[ptr] >= 0 && rects[ptr + 1] >= 0 && rects[ptr + 2] >= 0 && rects[ptr + 3] >= 0) {
        r.set(rects[ptr], rects[ptr + 1], rects[ptr] + rects[ptr + 2], rects[ptr + 1] + rects[ptr + 3]);
        outputCanvas.drawRect(r, paint);
      }
    }
  }

  /**
   * Marks each native face with a filled square of side 2 * midPointRadius around its midpoint,
   * e.g. 8x8 pixels when the preview is narrower than 640.
   */
  private void drawFacesOnCanvas(int numFaces)
  {
    if(numFaces >= 1) {
      PointF facePoint = new PointF();
      RectF r = new RectF();
      FaceDetector.Face face;
      for(int i = 0; i < numFaces; i++) {
        face = nativeFaces[i];
        face.getMidPoint(facePoint);
        r.left = facePoint.x - midPointRadius;
        r.top = facePoint.y - midPointRadius;
        r.right = facePoint.x + midPointRadius;
        r.bottom = facePoint.y + midPointRadius;
        outputCanvas.drawRect(r, paintFaceNative);
      }
    }
  }

  /**
   * Rebuilds the bitmap and the FaceDetector when the rotation swaps width and height. Example: a
   * 320x240 preview at 90 degrees gives a 240x320 bitmap. The first message after a rebuild
   * (PREVIEW_MSG_PICTURE) carries the size and the bitmap; later ones (PREVIEW_MSG_INVALIDATE)
   * carry only the face count.
   */
  private void processFrame2(byte[] data)
  {
    // facesFound adds the native detector's count to the count from processFrameLowLevel.
    int facesFound = 0;
    int nativeFacesFound = 0;
    boolean newPicture = false;
    calculateRotationAngle();
    // Only 90 and 270 swap width and height; any other angle keeps the camera orientation.
    boolean newTransMat = (rotationAngle == 90 || rotationAngle == 270);
    if(outputBitmap == null || newTransMat != transMat) {
      transMat = newTransMat;
      mainApp.LogIt("EyeBuddyThread.processFrame2: creating new bitmap and detector, transMat = " + transMat);
      mainApp.LogIt("EyeBuddyThread.processFrame2: size = " + (transMat ? cameraCY : cameraCX) + ", " + (transMat ? cameraCX : cameraCY));
      outputBitmap = Bitmap.createBitmap((transMat ? cameraCY : cameraCX), (transMat ? cameraCX : cameraCY), Bitmap.Config.RGB_565);
      outputCanvas = new Canvas(outputBitmap);
      nativeFaceDetector = new FaceDetector((transMat ? cameraCY : cameraCX), (transMat ? cameraCX : cameraCY), maxNumFaces);
      newPicture = true;
    }
    // The whole detection pass holds detectionDetailsLock, so all settings stay fixed for one
    // frame and setters wait until it is done.
    synchronized(detectionDetailsLock) {
      if(! isThreadShouldStop()) {
        boolean normalizeHist = false;
        // In auto mode normalization needs a valid light reading below the threshold: with
        // threshold 10, a reading of 3 normalizes, 25 does not, and no reading yet does not.
        switch(normalizeHistMode) {
          case EyeBuddyApp.HIST_NORMALIZE_OFF:
            break;
          case EyeBuddyApp.HIST_NORMALIZE_ON:
            normalizeHist = true;
            break;
          case EyeBuddyApp.HIST_NORMALIZE_AUTO:
            normalizeHist = (sensorLuxValueValid && sensorLuxValue < normalizeLowThreshold);
            break;
        }
        // In service mode no rect arrays are passed, so only the face count comes back; in preview
        // mode the arrays are filled for drawing and the last flag is true.
        facesFound = EyeBuddyFrameProcessor.processFrameLowLevel(
          data,
          cameraCX, cameraCY,
          rotationAngle,
          faceDetectEnabled,
          faceDetectSize,
          eyesDetectEnabled,
          eyesDetectSize,
          outputBitmap,
          normalizeHist,
          previewHandler == null ? null : openCvFaces,
          previewHandler == null ? 0 : openCvFaces.length,
          previewHandler == null ? null : openCvEyes,
          previewHandler == null ? 0 : openCvEyes.length,
          previewHandler != null,
          mainApp.getApplicationContext());
      }
      if(! isThreadShouldStop() && nativeFaceDetectEnabled && nativeFaceDetector != null) {
        // In preview mode the native detector always runs; in service mode it runs only as a
        // fallback when the first pass found no face.
        if(previewHandler != null || facesFound == 0) {
          nativeFacesFound = nativeFaceDetector.findFaces(outputBitmap, nativeFaces);
          facesFound += nativeFacesFound;
        }
      }
    }
    // The flag only goes from false to true within a tick; run resets it.
    if(!faceDetected && facesFound > 0)
      faceDetected = true;
    if(! isThreadShouldStop() && previewHandler != null) {
      if(nativeFaceDetectEnabled)
        drawFacesOnCanvas(nativeFacesFound);
      if(faceDetectEnabled)
        drawRectsOnCanvas(openCvFaces, paintFaceAlt);
      if(eyesDetectEnabled)
        drawRectsOnCanvas(openCvEyes, paintEyes);
      // arg1 and arg2 carry cameraCX and cameraCY in camera orientation even when the bitmap is
      // transposed; on later frames arg1 is the face count.
      previewHandler.obtainMessage(
        newPicture ? EyeBuddyFragmentPreview.PREVIEW_MSG_PICTURE : EyeBuddyFragmentPreview.PREVIEW_MSG_INVALIDATE,
        newPicture ? cameraCX : facesFound,
        newPicture ? cameraCY : 0,
        newPicture ? outputBitmap : null).sendToTarget();
      // These marker values in the first face slot send PREVIEW_MSG_TAMPERED.
      if(openCvFaces[0] == -201 && openCvFaces[1] == -202) {
        previewHandler.obtainMessage(EyeBuddyFragmentPreview.PREVIEW_MSG_TAMPERED).sendToTarget();
      }
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    mainApp.LogIt("EyeBuddyThread.surfaceChanged");
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    // Wakes showSurfaceView, which is blocked on surfaceLock.
    mainApp.LogIt("EyeBuddyThread.surfaceCreated");
    synchronized(surfaceLock) {
      surfaceCreated = true;
      surfaceLock.notify();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // Only clears the flag that showSurfaceView reads.
    mainApp.LogIt("EyeBuddyThread.surfaceDestroyed");
    synchronized(surfaceLock) {
      surfaceCreated = false;
    }
  }

  private synchronized void createPowerLock(boolean recreate, boolean acquire)
  {
    // The new lock is acquired before the old one is released, so the screen-bright hold has no
    // gap. The release loop empties any reference count left on the old lock. This and
    // freePowerLock are synchronized, as the main, loop and worker threads all call them.
    if(recreate || powerLock == null) {
      // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired, and ON_AFTER_RELEASE
      // resets the user-activity timer when it is released, so the screen does not go dark right
      // away.
      PowerManager.WakeLock newPowerLock = powerManager.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
        PowerManager.ACQUIRE_CAUSES_WAKEUP |
        PowerManager.ON_AFTER_RELEASE,
        powerLockTag);
      if(acquire)
        newPowerLock.acquire();
      if(powerLock != null) {
        while(powerLock.isHeld()) {
          powerLock.release();
        }
      }
      powerLock = newPowerLock;
      mainApp.LogIt("EyeBuddyThread.createPowerLock: powerLock created, acquire = " + acquire);
    }
    else {
      mainApp.LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyThread.createPowerLock: already created");
    }
  }

  /**
   * A wake lock is reference counted by default, so it is released until no longer held before the
   * reference is dropped.
   */
  private synchronized void freePowerLock()
  {
    if(powerLock != null) {
      while(powerLock.isHeld()) {
        powerLock.release();
      }
      powerLock = null;
      mainApp.LogIt("EyeBuddyThread.freePowerLock: powerLock freed");
    }
  }

  /**
   * Does nothing if already connected or with no sensor manager; the value is invalidated first so
   * auto normalization ignores a reading from an earlier session until a new one arrives.
   */
  private void sensorLuxConnect()
  {
    if(sensorManager != null && sensorLux == null) {
      synchronized(detectionDetailsLock) {
        sensorLuxValueValid = false;
      }
      sensorLux = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
      if(sensorLux != null) {
        boolean connectResult = sensorManager.registerListener(this, sensorLux, SensorManager.SENSOR_DELAY_NORMAL);
        mainApp.LogIt("EyeBuddyThread.sensorLuxConnect(), connected, result = " + connectResult);
      }
    }
  }

  private void sensorLuxDisconnect()
  {
    if(sensorManager != null && sensorLux != null) {
      sensorManager.unregisterListener(this, sensorLux);
      sensorLux = null;
      mainApp.LogIt("EyeBuddyThread.sensorLuxDisconnect(), disconnected");
    }
    synchronized(detectionDetailsLock) {
      sensorLuxValueValid = false;
    }
  }

  /**
   * The state is set to unknown before registering, so isProxSensorClosed reports open until the
   * first reading.
   */
  private void sensorProxConnect()
  {
    if(sensorManager != null && sensorProx == null) {
      sensorProx = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
      if(sensorProx != null) {
        synchronized(sensorProxLock) {
          sensorProxState = SENSOR_PROX_STATE_UNKNOWN;
        }
        boolean connectResult = sensorManager.registerListener(this, sensorProx, SensorManager.SENSOR_DELAY_NORMAL);
        mainApp.LogIt("EyeBuddyThread.sensorProxConnect(), connected, result = " + connectResult);
      }
    }
  }

  /**
   * If the sensor was covered while the loop runs with no stop pending, proxSensorOpened is called
   * first so a main wait held by the proximity notice can end; the state then goes back to
   * unknown.
   */
  private void sensorProxDisconnect()
  {
    if(sensorManager != null && sensorProx != null) {
      sensorManager.unregisterListener(this, sensorProx);
      if(sensorProxState == SENSOR_PROX_STATE_CLOSED && isBuddyThreadRunning() && ! isThreadShouldStop()) {
        proxSensorOpened();
      }
      synchronized(sensorProxLock) {
        sensorProxState = SENSOR_PROX_STATE_UNKNOWN;
      }
      sensorProx = null;
      mainApp.LogIt("EyeBuddyThread.sensorProxDisconnect(), disconnected");
    }
  }

  /**
   * True only when proximity checking is on and the last reading was closed; unknown counts as
   * open.
   */
  private boolean isProxSensorClosed()
  {
    boolean result = false;
    synchronized(sensorProxLock) {
      result = (sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE && sensorProxState == SENSOR_PROX_STATE_CLOSED);
    }
    return result;
  }

  /**
   * Called from onSensorChanged on an open-to-closed change while the loop runs; it swaps the
   * notice and drops the screen lock, while a scan already running is ended by onGotFrame's own
   * proximity check.
   */
  private void proxSensorClosed()
  {
    mainApp.LogIt("EyeBuddyThread.proxSensorClosed()");
    if(previewHandler == null) {
      int notifyCat = mainApp.getCurrentNotifyCat();
      // Only these notification categories are replaced by the proximity notice;
      // NOTIFY_CAT_SLEEPING is the category that proxSensorOpened checks.
      if(
        notifyCat == EyeBuddyApp.NOTIFY_CAT_DETECTED ||
        notifyCat == EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED ||
        notifyCat == EyeBuddyApp.NOTIFY_CAT_NOT_DETECTED ||
        notifyCat == EyeBuddyApp.NOTIFY_CAT_ERROR ||
        notifyCat == EyeBuddyApp.NOTIFY_CAT_USER_DETECTED
      ) {
        touchDetector.setNotifyEnabled(false);
        touchDetector.clearTouch();
        mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, mainApp.getString(R.string.due_to_proximity_sensor));
        sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_PROXY_CLOSED, false);
        if(powerLock != null) {
          freePowerLock();
        }
      }
    }
  }

  private void proxSensorOpened()
  {
    // Called on a closed-to-open change and from sensorProxDisconnect.
    mainApp.LogIt("EyeBuddyThread.proxSensorOpened()");
    // An uncovered sensor ends the main wait early only when the current notice is the proximity
    // one (NOTIFY_CAT_SLEEPING).
    if(previewHandler == null && ! isThreadShouldStop() && isRunStage(RUN_STAGE_MAIN_WAIT)) {
      int notifyCat = mainApp.getCurrentNotifyCat();
      if(notifyCat == EyeBuddyApp.NOTIFY_CAT_SLEEPING) {
        synchronized(commonWaitLock) {
          commonWaitLock.notify();
        }
      }
    }
  }

  // SensorEventListener
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) { }

  // SensorEventListener
  @Override
  public void onSensorChanged(SensorEvent event)
  {
    // Light readings feed HIST_NORMALIZE_AUTO, which normalizes only when the valid lux value is
    // below normalizeLowThreshold.
    switch(event.sensor.getType()) {
      // The latest lux value replaces the previous one and marks it valid.
      case Sensor.TYPE_LIGHT:
        synchronized(detectionDetailsLock) {
          sensorLuxValue = event.values[0];
          sensorLuxValueValid = true;
        }
        break;
      case Sensor.TYPE_PROXIMITY:
        synchronized(sensorProxLock) {
          if(sensorProxMode != EyeBuddyApp.PROX_MODE_CLOSE_NONE) {
            int newSensorProxState = SENSOR_PROX_STATE_OPENED;
            // With threshold 1, a reading of 0 counts as closed and a reading of 5 as open.
            if(event.values[0] < sensorProxThreshold) {
              newSensorProxState = SENSOR_PROX_STATE_CLOSED;
            }
            // The preview gets every reading, changed or not, with the state in arg1 and the raw
            // value as obj.
            if(isBuddyThreadRunning() && previewHandler != null) {
              previewHandler.obtainMessage(EyeBuddyFragmentPreview.PREVIEW_MSG_PROX_STATE_CHANGED, newSensorProxState, 0, event.values[0]).sendToTarget();
            }
            // Only a change of state triggers the closed and opened handlers, so repeated equal
            // readings do nothing more.
            if(newSensorProxState != sensorProxState) {
              sensorProxState = newSensorProxState;
              if(sensorProxState == SENSOR_PROX_STATE_CLOSED && isBuddyThreadRunning()) {
                proxSensorClosed();
              }
              if(sensorProxState == SENSOR_PROX_STATE_OPENED && isBuddyThreadRunning()) {
                proxSensorOpened();
              }
            }
          }
        }
        break;
    }
  }

  // EyeBuddyTouchDetector.DetectorTouchCallback
  @Override
  public void onDetectorTouch()
  {
    // Called by the touch detector; the notify only happens during the main wait, and the touch it
    // leaves is what run checks after that wait.
    mainApp.LogIt("EyeBuddyThread.onDetectorTouch()");
    if(! isThreadShouldStop() && isRunStage(RUN_STAGE_MAIN_WAIT)) {
      int notifyCat = mainApp.getCurrentNotifyCat();
      // A touch ends the main wait early except while the sleeping, error or sun notice is
      // shown; in those cases the touch is discarded.
      if(notifyCat != EyeBuddyApp.NOTIFY_CAT_SLEEPING && notifyCat != EyeBuddyApp.NOTIFY_CAT_SUN && notifyCat != EyeBuddyApp.NOTIFY_CAT_ERROR) {
        synchronized(commonWaitLock) {
          commonWaitLock.notify();
        }
      }
      else {
        touchDetector.clearTouch();
      }
    }
    // The callback message goes out only in service mode while touch notifications are enabled for
    // the tick.
    if(previewHandler == null && touchDetector.isNotifyEnabled()) {
      sendCallbackMsg(EyeBuddyFragmentService.CB_MSG_TOUCH_DETECTED, false);
    }
  }

  /**
   * Owns a looper thread that handles frames in order. workerHandler is created on that thread
   * inside run, and it is set back to null with the thread reference under buddyWorkerLock once
   * the looper quits, which is what wakes stopBuddyThread.
   */
  private static class BuddyWorker implements Runnable, Handler.Callback
  {
    public static final int WORKER_MSG_QUIT = 1;
    public static final int WORKER_MSG_GOT_FRAME = 2;
    private final EyeBuddyThread7 mainThread;
    public Handler workerHandler;

    public BuddyWorker(EyeBuddyThread7 mainThread)
    {
      this.mainThread = mainThread;
    }

    @Override
    public void run()
    {
      mainThread.mainApp.LogIt("EyeBuddyThread.BuddyWorker.run: entered");
      Looper.prepare();
      workerHandler = new Handler(this);
      // Blocks here handling messages until WORKER_MSG_QUIT calls quit.
      Looper.loop();
      synchronized(mainThread.buddyWorkerLock) {
        mainThread.buddyWorkerThread = null;
        workerHandler = null;
        mainThread.buddyWorkerLock.notify();
      }
      mainThread.mainApp.LogIt("EyeBuddyThread.BuddyWorker.run: exited");
    }

    @Override
    public boolean handleMessage(Message message) {
      switch(message.what) {
      case WORKER_MSG_QUIT:
        mainThread.mainApp.LogIt("EyeBuddyThread.BuddyWorker.handleMessage: got WORKER_MSG_QUIT");
        Looper.myLooper().quit();
        break;
      case WORKER_MSG_GOT_FRAME:
        // Frames still queued after a stop request are dropped.
        if(message.obj != null && mainThread != null && !mainThread.isThreadShouldStop()) {
          mainThread.onGotFrame((byte[]) message.obj);
        }
        break;
      }
      // Returning true marks each message as handled, so the Handler does not pass it on.
      return true;
    }

  }
}
