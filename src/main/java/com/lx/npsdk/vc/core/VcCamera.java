/*
 * Opens a device camera through the legacy android.hardware.Camera API, configures its preview,
 * and hands each preview frame to a VcController for sending. openCamera picks a camera, trying
 * the front camera first and then the back camera, with vendor-specific fallbacks. startCamera
 * applies orientation, pixel format, size and frame rate, then starts the preview; closeCamera
 * stops and releases the camera, and switchCamera closes it and opens the opposite facing. Preview
 * settings live in the static VcSettings and orientation data in the static cameraInfo, so every
 * instance shares them and each start rewrites them. Many platform calls go through reflection;
 * their failures are caught and answered with defaults, null or false.
 */
package com.lx.npsdk.vc.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.lx.npsdk.ui.AccountManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * startCamera, closeCamera, openCamera and switchCamera are synchronized on the instance, while
 * setPictureSize and the preview callback are not.
 */
public class VcCamera {
    private static final String TAG = "VcCamera";

    private Camera camera = null;

    public static final int FRONT_CAMERA = 1;
    public static final int BACK_CAMERA = 2;
    /**
     * Holds 0 until a camera opens, then FRONT_CAMERA or BACK_CAMERA. It decides which way
     * switchCamera goes and which rotation each frame carries.
     */
    private int CUR_CAMERA = 0;
    /**
     * This is the camera index that the preview callback passes to Camera.getCameraInfo.
     * openFrontFacingCamera sets it to the index it opened; the back camera and the vendor front
     * fallbacks leave it at 0.
     */
    private int cameraId;

    /**
     * This is read once in the constructor. A value of 1 or less makes openFrontFacingCamera
     * return null at once, and a value below 2 makes switchCamera refuse.
     */
    private int NUM_CAMERA;
    private String DEV_MODEL;
    private String DEV_MANUFACTURER;
    private int SDK_VERSION;
    private Context context;
    private Display devDisplay;

    /**
     * This is the display orientation last computed by setCameraDisplayOrientation. It is sent as
     * the frame rotation only while the front camera is current.
     */
    public int degree;

    private VcController mVideoCtrl;

    /**
     * Static preview settings shared by every instance. setCameraPara rebuilds them on each
     * startCamera, and setPictureSize overwrites the size and format.
     */
    private static class VcSettings {
        public static int initial_height = 480;
        public static int initial_width = 640;
        public static int width = VcSettings.initial_width;
        public static int height = VcSettings.initial_height;
        public static int format = 0;
        /**
         * reset() replaces this with 6 on every startCamera, before getSupportFrameRate picks the
         * real rate. A value of 0 or less would stop the callback from sending frames.
         */
        public static int nInFPS = 8000;
        /**
         * Nothing in this class changes this value; it is passed unchanged with every frame.
         */
        public static int bitrate = 120;

        /**
         * Restores the 640x480 starting size that the preview-size fallback uses as its target,
         * clears the format, and sets fps to 6, the same floor getSupportFrameRate applies.
         * bitrate is left untouched.
         */
        public static void reset() {
            width = initial_width;
            height = initial_height;
            format = 0;
            nInFPS = 6;
        }

        public static String getVal() {
            String val = "initial_width=" + initial_width + ",initial_height=" + initial_height
                    + ",width=" + width + ",height=" + height + ",format=" + format + ",nInFPS="
                    + nInFPS;
            return "【VV】" + val;
        }
    }

    /**
     * facing and orientation come from Camera.CameraInfo; rotation is the display rotation in
     * degrees. A value of -1 marks orientation or rotation as not yet known.
     */
    private static class CameraInformation {
        int facing;
        int orientation;
        int rotation;

        public String toString() {
            String val = "facing=" + facing + ",orientation=" + orientation + ",rotation="
                    + rotation;
            return "【VV】" + val;
        }
    }


    private Camera.PreviewCallback cameraCallback = new Camera.PreviewCallback() {

        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Camera info and parameters are fetched again for every frame, so the values sent
            // always match what the camera currently reports, even after setPictureSize.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            int format = parameters.getPreviewFormat();

            // Frames are dropped while the controller is paused, is null, or the frame rate is not
            // positive.
            if (VcSettings.nInFPS > 0 && mVideoCtrl != null && !mVideoCtrl.mPauseVideo) {
                // A front camera sends the computed display orientation and true as the front
                // flag; a back camera sends its raw sensor orientation and false.
                mVideoCtrl.sendData(
                        AccountManager.myAccount,
                        data,
                        format,
                        previewSize.width,
                        previewSize.height,
                        CUR_CAMERA == FRONT_CAMERA ? degree : cameraInfo.orientation,
                        VcSettings.nInFPS,
                        CUR_CAMERA == FRONT_CAMERA,
                        VcSettings.bitrate);
            }
        }
    };

    /**
     * The controller must already supply its application context, because the window service and
     * default display are taken from it here.
     */
    public VcCamera(VcController videoCtrl) {
        mVideoCtrl = videoCtrl;
        context = mVideoCtrl.getAppContext();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        devDisplay = wm.getDefaultDisplay();

        SDK_VERSION = Build.VERSION.SDK_INT;
        DEV_MODEL = Build.MODEL;
        DEV_MANUFACTURER = Build.MANUFACTURER;
        // cameraInfo is static, so this resets it for every instance. Until orientation is
        // computed, getOrientation falls back to 270 or 90 and getRotation returns 0.
        cameraInfo.orientation = -1;
        cameraInfo.rotation = -1;
        // The camera count is fixed at construction; cameras that appear later are not counted.
        NUM_CAMERA = getNumberOfCamera();

        Log.i(TAG, "【VV】" + "DEV_MANUFACTURER=" + DEV_MANUFACTURER + ",DEV_MODEL=" + DEV_MODEL
                + ",SDK_VERSION=" + SDK_VERSION);
    }


    /**
     * openCamera must have succeeded first; otherwise camera is null and false is returned.
     * Preview stops only through closeCamera.
     */
    public synchronized boolean startCamera(SurfaceHolder holder) {
        Log.i(TAG, "【VV】" + "startCamera begin.");
        if (camera == null) {
            Log.e(TAG, "【VV】" + "startCamera fail, camera is null");
            return false;
        }

        // This runs outside the try below, so a RuntimeException from getParameters inside
        // setCameraPara propagates to the caller instead of returning false.
        setCameraPara();

        try {
            // While paused, the parameters are still applied but preview is not started, and true
            // is still returned.
            if (!mVideoCtrl.mPauseVideo) {
                // The callback and display are attached before startPreview, so the first frame
                // already reaches cameraCallback.
                camera.setPreviewCallback(cameraCallback);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "【VV】" + "startCamera error!cameraCallback=" + cameraCallback + ",holder="
                            + holder, e);
            return false;
        }
        Log.i(TAG,
                "【VV】" + "startCamera end." + "CUR_CAMERA=" + CUR_CAMERA + ",NUM_CAMERA="
                        + NUM_CAMERA + ",cameraId=" + cameraId);
        return true;
    }

    /**
     * Always returns true, including when no camera is open, and leaves camera null so a later
     * startCamera needs openCamera again.
     */
    public synchronized boolean closeCamera() {
        Log.i(TAG, "【VV】" + "closeCamera begin.");
        if (camera == null) {
            Log.d(TAG, "【VV】" + "Camera not open.");
        }
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        Log.i(TAG, "【VV】" + "closeCamera end.");
        return true;
    }

    /**
     * Called through reflection; any failure, such as the method not being found, is only logged,
     * and preview keeps its previous orientation.
     */
    private void setDisplayOrientation(Camera camera, int degree) {
        Log.i(TAG, "【VV】" + "setDisplayOrientation degree=" + degree);
        Method setDisplayOrientationMethod;
        try {
            setDisplayOrientationMethod = camera.getClass().getMethod("setDisplayOrientation", new Class[] {int.class});
            if (setDisplayOrientationMethod != null)
                setDisplayOrientationMethod.invoke(camera, new Object[] {degree});
        } catch (Exception e) {
            Log.e(TAG, "【VV】" + "setDisplayOrientation", e);
        }
    }

    /**
     * Resets CUR_CAMERA, then sets it again through whichever camera opens.
     */
    synchronized boolean openCamera() {
        CUR_CAMERA = 0;
        if (this.context == null) {
            Log.e(TAG, "【VV】" + "context is null");
            return false;
        }
        // Because of short-circuit evaluation, the back camera is tried only when every front
        // attempt returns null.
        if (!getFrontCamera() && !getBackCamera()) {
            Log.d(TAG, "【VV】" + "openCamera failed");
            return false;
        }
        Log.i(TAG, "【VV】" + "openCamera succ");
        return true;
    }

    /**
     * The display orientation is set first, the settings are reset, and then format, size and
     * frame rate are chosen in that order. Size selection reads the width and height that reset()
     * just restored.
     */
    private void setCameraPara() throws RuntimeException {
        // Locks the shared static cameraInfo while orientation is read and written, since other
        // instances use the same object.
        synchronized (cameraInfo) {
            setCameraDisplayOrientation(cameraId, camera);
        }
        VcSettings.reset();
        Camera.Parameters parameters = camera.getParameters();
        getSupportPreviewFormat(parameters);
        getSupportPreviewSizes(parameters);
        getSupportFrameRate(parameters);

        Log.d(TAG, "【VV】" + "setParameters VcSettings begin = " + VcSettings.getVal());
        parameters.setPreviewSize(VcSettings.width, VcSettings.height);
        parameters.setPreviewFormat(VcSettings.format);
        parameters.setPreviewFrameRate(VcSettings.nInFPS);
        // If the camera rejects the parameters, the error is only logged and the method goes on.
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e(TAG, "【VV】" + "setCameraPara setParameters exception", e);
        }
        // These values are read back from the same Parameters object that was just filled in, so
        // VcSettings ends up holding the requested size and format.
        Camera.Size previewSize = parameters.getPreviewSize();
        int format = parameters.getPreviewFormat();
        VcSettings.width = previewSize.width;
        VcSettings.height = previewSize.height;
        VcSettings.format = format;
        Log.d(TAG, "【VV】" + "setParameters VcSettings end = " + VcSettings.getVal());
    }

    /**
     * Needs an open camera. It stops preview, picks the supported preview size whose aspect ratio
     * is nearest w/h, and restarts preview. flag is not read.
     */
    public void setPictureSize(int w, int h, boolean flag) {
        camera.stopPreview();
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();

        // The starting best is far above any real ratio difference, so the first entry checked
        // always sets idx.
        float best = 1000.0F;
        int idx = 0;
        float tmp = 0.0F;

        // Pick the size whose aspect ratio is closest to w/h among the first 16 entries
        for (int i = 0; i < (list.size() > 16 ? 16 : list.size()); i++) {
            // For example, w=1280 and h=720 give 1.778. An entry of 1920x1080 scores 0 and wins,
            // while 640x480 scores about 0.444. Only the first 16 supported sizes are compared.
            tmp = Math.abs((float) w / h - (float) list.get(i).width
                    / list.get(i).height);
            // The strict less-than keeps the earliest entry when two ratios tie.
            if (tmp < best) {
                best = tmp;
                idx = i;
            }
        }
        parameters.setPreviewSize(list.get(idx).width,
                list.get(idx).height);
        parameters.setPreviewFormat(VcSettings.format);
        // Fixed range values are set here, while startCamera uses setPreviewFrameRate with
        // VcSettings.nInFPS.
        parameters.setPreviewFpsRange(16000, 16000);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e(TAG, "【VV】" + "setPictureSize setParameters exception", e);
        }
        Camera.Size previewSize = parameters.getPreviewSize();
        VcSettings.width = previewSize.width;
        VcSettings.height = previewSize.height;
        VcSettings.format = parameters.getPreviewFormat();
        // Preview restarts with the frame callback attached even if the controller is paused.
        camera.setPreviewCallback(cameraCallback);
        camera.startPreview();
    }

    /**
     * A single static instance is shared by all VcCamera objects. getCameraDisplayOrientation
     * fills it in and returns this same object.
     */
    private static CameraInformation cameraInfo = new CameraInformation();

    /**
     * Combines the sensor orientation with the display rotation to get the clockwise rotation the
     * preview needs, stores it in degree, and applies it to the camera.
     */
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        Camera.CameraInfo _cameraInfo = new Camera.CameraInfo();
        CameraInformation cameraInfomation = getCameraDisplayOrientation(cameraId, camera);
        // degrees is the display rotation. rotation holds the sensor orientation, not the display
        // rotation.
        int degrees = getRotation();
        // getRotation here reads the display rotation that getCameraDisplayOrientation has just
        // stored in the shared cameraInfo.
        int rotation = cameraInfomation.orientation;
        int result;

        // Front cameras are mirrored, so the sum is negated. For example, sensor 270 and display 0
        // give (360 - 270) % 360 = 90, and sensor 270 with display 90 give (360 - 0) % 360 = 0.
        if (cameraInfomation.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (rotation + degrees) % 360) % 360;
        } else {
            // For example, sensor 90 and display 0 give 90, and sensor 90 with display 90 give (90
            // - 90 + 360) % 360 = 0. Adding 360 keeps the result non-negative.
            result = (rotation - degrees + 360) % 360;
        }

        Log.i(TAG, "setCameraDisplayOrientation|getOrientation=" + degrees + ",getRotation="
                + rotation);
        Log.i(TAG, "【VV】" + "setCameraDisplayOrientation|cameraId=" + cameraId + ",result="
                + result + ",CameraInformation=" + cameraInfomation);
        Log.i(TAG,
                "setCameraDisplayOrientation*******************************************************************");
        degree = result;
        setDisplayOrientation(camera, degree);
    }

    /**
     * While the orientation is unknown, this returns 270 for the front camera and 90 for the back
     * camera. If no camera is current, it returns -1.
     */
    public int getOrientation() {
        if (cameraInfo.orientation == -1) {
            if (CUR_CAMERA == FRONT_CAMERA)
                return 270;
            if (CUR_CAMERA == BACK_CAMERA)
                return 90;
        }
        return cameraInfo.orientation;
    }

    /**
     * A negative input stays negative: -90 is stored as -90.
     */
    public void setRotation(int rotation) {
        cameraInfo.rotation = (rotation % 360);
    }

    /**
     * Unknown rotation (-1) is reported as 0.
     */
    public int getRotation() {
        if (cameraInfo.rotation == -1) {
            return 0;
        }
        return cameraInfo.rotation;
    }

    /**
     * Fills the shared cameraInfo with facing and sensor orientation for cameraId and with the
     * display rotation in degrees. It does this through reflection and returns that same shared
     * object.
     */
    private CameraInformation getCameraDisplayOrientation(int cameraId, Camera camera) {
        try {
            Class cameraClass = Class.forName("android.hardware.Camera");
            Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
            Object info;
            Object facingField;
            Object orientationField;
            // Each guard below marks the values it could not obtain as -1 and returns early.
            if (cameraInfoClass != null) {
                info = cameraInfoClass.newInstance();
            } else {
                cameraInfo.rotation = -1;
                cameraInfo.orientation = -1;
                return cameraInfo;
            }
            if (info != null) {
                facingField = info.getClass().getField("facing");
                orientationField = info.getClass().getField("orientation");
            } else {
                cameraInfo.rotation = -1;
                cameraInfo.orientation = -1;
                return cameraInfo;
            }
            if (facingField == null || orientationField == null) {
                cameraInfo.rotation = -1;
                cameraInfo.orientation = -1;
                return cameraInfo;
            }
            Method getCameraInfo = cameraClass.getMethod("getCameraInfo", new Class[] {int.class,
                    cameraInfoClass});
            if (getCameraInfo != null)
                getCameraInfo.invoke(null, new Object[] {cameraId, info});
            else {
                cameraInfo.rotation = -1;
                cameraInfo.orientation = -1;
                return cameraInfo;
            }
            // getInt already returns an int; the boxing and unboxing here do not change the value.
            cameraInfo.facing = ((Integer) ((Field) facingField).getInt(info)).intValue();
            cameraInfo.orientation = ((Integer) ((Field) orientationField).getInt(info))
                    .intValue();

            // When the display is unknown, facing and orientation are kept but rotation becomes
            // -1, which getRotation reports as 0.
            if (devDisplay == null) {
                cameraInfo.rotation = -1;
                return cameraInfo;
            }
            Method getRotation = devDisplay.getClass().getMethod("getRotation");
            String rotationValue = null;
            if (getRotation != null)
                rotationValue = getRotation.invoke(devDisplay, new Object[0]).toString();
            else {
                cameraInfo.rotation = -1;
                return cameraInfo;
            }
            // Maps Display.getRotation codes 0 to 3 to 0, 90, 180 and 270 degrees. Any other code
            // leaves the previous rotation in place.
            switch (Integer.parseInt(rotationValue)) {
                case 0:
                    cameraInfo.rotation = 0;
                    break;
                case 1:
                    cameraInfo.rotation = 90;
                    break;
                case 2:
                    cameraInfo.rotation = 180;
                    break;
                case 3:
                    cameraInfo.rotation = 270;
                    break;
                default:
                    break;
            }
            return cameraInfo;
        } catch (Exception e) {
            // On any reflection error, rotation becomes 0 and facing and orientation keep whatever
            // value they already had.
            cameraInfo.rotation = 0;
        }
        return cameraInfo;
    }

    /**
     * Chooses the preview format into VcSettings.format from the camera's supported list, applying
     * the preferences below and then device overrides.
     */
    private void getSupportPreviewFormat(Camera.Parameters parameters) {
        int supportFormat = 0;  // get from support
        // With null parameters this returns before touching VcSettings.format, so the 0 set by
        // reset() remains.
        if (parameters == null) {
            return;
        }

        try {
            Method m = parameters.getClass().getMethod("getSupportedPreviewFormats");
            List list = (List) m.invoke(parameters);

            if (list != null) {
                StringBuilder strInfo = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    strInfo.append("[");
                    strInfo.append(list.get(i));
                    strInfo.append("]");
                }
                Log.i(TAG, "【VV】" + "supported preview format: " + strInfo.toString());

                // The first supported entry in this order wins, with NV21 checked first. An
                // exception while reading the list is ignored, which leaves supportFormat at 0.
                if (list.contains(ImageFormat.NV21)) {
                    supportFormat = 17;
                } else if (list.contains(ImageFormat.NV16)) {
                    supportFormat = 16;
                } else if (list.contains(ImageFormat.YUY2)) {
                    supportFormat = 20;
                } else if (list.contains(ImageFormat.YV12)) {
                    supportFormat = 842094169;
                } else if (list.contains(4)) {
                    supportFormat = 4;
                } else if (list.contains(17)) {
                    supportFormat = 17;
                } else if (list.contains(16)) {
                    supportFormat = 16;
                } else if (list.contains(3)) {
                    supportFormat = 3;
                } else if (list.contains(2)) {
                    supportFormat = 2;
                } else if (list.contains(4)) {
                    supportFormat = 4;
                } else if (list.contains(100)) {
                    supportFormat = 100;
                } else if (list.contains(101)) {
                    supportFormat = 101;
                } else if (list.contains(102)) {
                    supportFormat = 102;
                } else if (list.contains(103)) {
                    supportFormat = 103;
                } else if (list.contains(104)) {
                    supportFormat = 104;
                }

            }

        } catch (Exception e) {
        }
        // These device matches replace whatever the supported list produced.
        if ((DEV_MANUFACTURER.equalsIgnoreCase("meizu"))
                && (DEV_MODEL.equalsIgnoreCase("meizu_m9"))) {
            supportFormat = 18;
        } else if ((DEV_MANUFACTURER.equalsIgnoreCase("ZTE"))
                && (DEV_MODEL.equalsIgnoreCase("ZTE-T U880"))) {
            supportFormat = 100;
        }
        // When nothing was chosen, NV21 is used as the default.
        if (supportFormat == 0) {
            VcSettings.format = ImageFormat.NV21;
            Log.i(TAG, "supportFormat = 17(default)");
        } else {
            VcSettings.format = supportFormat;
            Log.i(TAG, "supportFormat=" + supportFormat);
        }
    }

    /**
     * Sets VcSettings.nInFPS to the lowest supported rate above 9. If there is none, it uses 6.
     */
    private void getSupportFrameRate(Camera.Parameters parameters) {
        if (parameters == null) {
            return;
        }
        int value = 0;
        try {
            Method m = parameters.getClass().getMethod("getSupportedPreviewFrameRates");
            if (m != null) {
                List list = (List) m.invoke(parameters);
                if (list != null) {
                    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                        Integer fps = (Integer) iterator.next();
                        // For example, supported rates [7, 15, 30] skip 7, take 15, and keep 15
                        // because 30 is larger.
                        if ((fps.intValue() > 9)
                                && ((value > fps.intValue()) || (value == 0)))
                            value = fps.intValue();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Since value is either 0 or above 9, the check against 6 only filters the 0 case.
        VcSettings.nInFPS = 6;
        if ((value != 0) && (value >= VcSettings.nInFPS))
            VcSettings.nInFPS = value;
    }

    /**
     * Picks the preview size into VcSettings.width and height. Device overrides are applied
     * afterwards and win regardless of the supported list.
     */
    private void getSupportPreviewSizes(Camera.Parameters parameters) {
        if (parameters == null) {
            return;
        }
        String manufacturer;
        try {
            Method m = parameters.getClass().getMethod("getSupportedPreviewSizes");
            if (m != null) {
                final List<Camera.Size> sizeList = (List)m.invoke(parameters);
                manufacturer = DEV_MANUFACTURER;
                Log.d(TAG, "【VV】" + "getSupportPreviewSizes|DEV_MANUFACTURER=" + manufacturer + ",DEV_MODEL=" + DEV_MODEL);
                if (sizeList != null) {

                    for (final Camera.Size size : sizeList) {
                        Log.d(TAG, "【VV】" + "getSupportPreviewSizes|w=" + size.width + ",h=" + size.height);
                    }
                    // Prefers a square size of at most 240 (the smaller of 320 and 240);
                    // getOptimalEqualPreviewSize falls back to the 640x480 target when no square
                    // fits.
                    Camera.Size size = getOptimalEqualPreviewSize(sizeList, 320, 240);
                    if (size != null) {
                        VcSettings.width = size.width;
                        VcSettings.height = size.height;
                    }
                }
            }
            Log.d(TAG, "【VV】" + "getSupportPreviewSizes【END1】w=" + VcSettings.width + ",h=" + VcSettings.height);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // This override and the next one replace the chosen size even if the device does not list
        // it.
        if ((DEV_MANUFACTURER.equalsIgnoreCase("samsung"))
                && (DEV_MODEL.equalsIgnoreCase("GT-I9003"))) {
            VcSettings.width = 320;
            VcSettings.height = 240;
            Log.i(TAG, "【VV】" + "getSupportPreviewSizes = 320 x 240(default)");
        }

        if ((DEV_MANUFACTURER.equalsIgnoreCase("huawei"))
                && (DEV_MODEL.equalsIgnoreCase("BKL-AL00"))) {
            VcSettings.width = 1920;
            VcSettings.height = 1080;
            Log.i(TAG, "【VV】" + "getSupportPreviewSizes = 640 x 480(default)");
        }
        Log.d(TAG, "【VV】" + "getSupportPreviewSizes【END2】w=" + VcSettings.width + ",h=" + VcSettings.height);
    }

    /**
     * Returns the largest square size whose side is at most min(width, height).
     */
    private Camera.Size getOptimalEqualPreviewSize(final List<Camera.Size> sizeList, final int width, final int height) {
        final int compare = Math.min(width, height);
        Camera.Size equalSize = null;
        // Find the largest square size that is not bigger than the smaller requested side
        for (Camera.Size size : sizeList) {
            final Camera.Size curEqual = size;
            // For example, [176x144, 240x240, 480x480] with compare 240 skips the non-square size
            // and the too-large square, and returns 240x240.
            if (equalSize != null && equalSize.width >= curEqual.width) continue;
            if (curEqual.width != curEqual.height) continue;
            if (curEqual.width > compare) continue;
            equalSize = curEqual;
        }
        if (equalSize == null) {
            // The fallback targets the current VcSettings size, which reset() sets to 640x480
            // before this runs.
            return getOptimalPreviewSize(sizeList, com.lx.npsdk.vc.core.VcCamera.VcSettings.width, com.lx.npsdk.vc.core.VcCamera.VcSettings.height);
        }
        return equalSize;
    }

    /**
     * Returns the size whose height is closest to the target among sizes within 0.05 of the target
     * aspect ratio. If none are that close, it returns the closest height overall. It returns null
     * only for a null or empty list.
     */
    private Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizeList, final int width, final int height) {
        final double ASPECT_TOLERANCE = 0.05d;
        final double targetRatio = (double) width / height;
        if (sizeList == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        final int targetHeight = height;
        // Try to find an size match aspect ratio and size
        for (final Camera.Size size:sizeList) {
            final double ratio = (double) size.width / size.height;
            // For a 640x480 target (ratio 1.333), 800x600 passes and 1280x720 (1.778) is skipped.
            // Between 800x600 and 320x240, 800x600 wins with a difference of 120 against 240.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // The second pass ignores aspect ratio and compares heights alone.
            minDiff = Double.MAX_VALUE;
            for (final Camera.Size size : sizeList) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Scans every camera index for a front-facing one and opens it with Camera.open(int),
     * recording its index in cameraId. It returns null when there are fewer than two cameras or
     * reflection fails.
     */
    private Camera openFrontFacingCamera() {
        Camera cameraRet = null;
        this.cameraId = 0;
        try {
            Class cameraClass = Class.forName("android.hardware.Camera");
            // cameraId has already been reset to 0, so callers see 0 whenever no front camera is
            // opened.
            if (this.NUM_CAMERA <= 1)
                return cameraRet;
            Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");

            Object info;
            if (cameraInfoClass != null) {
                info = cameraInfoClass.newInstance();
            } else {
                return cameraRet;
            }

            Object facingField;
            if (info != null) {
                facingField = info.getClass().getField("facing");
            } else {
                facingField = null;
            }
            Method getCameraInfo = cameraClass.getMethod("getCameraInfo", new Class[] {int.class,
                    cameraInfoClass});
            if ((getCameraInfo == null) || (cameraInfoClass == null) || (facingField == null))
                return cameraRet;
            // The same info object is refilled for each index before its facing field is read.
            for (int i = 0; i < this.NUM_CAMERA; i++) {
                getCameraInfo.invoke(null, new Object[] {Integer.valueOf(i), info});
                int facing = ((Integer) ((Field) facingField).getInt(info)).intValue();
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        Method open = cameraClass.getMethod("open", new Class[] {int.class});
                        if (open != null) {
                            cameraRet = (Camera) open
                                    .invoke(null, new Object[] {Integer.valueOf(i)});
                            this.cameraId = i;
                        }
                    } catch (RuntimeException e) {
                        // A failed open of one front camera is logged, and the scan continues with
                        // the next index.
                        Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // Every reflection failure is logged and ends the scan; any camera already opened is
            // returned.
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        } catch (InstantiationException e) {
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        } catch (SecurityException e) {
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        } catch (Exception e) {
            Log.e(TAG, "【VV】" + "openFrontFacingCamera", e);
            return cameraRet;
        }
        return cameraRet;
    }


    /**
     * Releases whatever camera the field holds, opens the default camera, and sets a vendor
     * "camera-id" parameter on it. It stores the result in this.camera itself. When called from
     * getFrontCamera, the field is already null, so nothing is released.
     */
    private Camera trySamsungFrontCamera() {
        Log.d(TAG, "【VV】" + "trySamsungFrontCamera start");
        Camera camera = this.camera;
        Camera cameraNew = null;
        Camera.Parameters parameters;
        Log.d(TAG, "【VV】" + "trySamsungFrontCamera old camera=" + this.camera);
        try {
            if (camera != null) {
                Log.d(TAG, "【VV】" + "trySamsungFrontCamera old camera release");
                camera.release();
            }
            cameraNew = Camera.open();
            if (cameraNew != null) {
                parameters = cameraNew.getParameters();
                // The value is passed through as given; this class does not interpret it.
                parameters.set("camera-id", 2);
                cameraNew.setParameters(parameters);
                this.camera = cameraNew;
                Log.d(TAG, "【VV】" + "trySamsungFrontCamera succ");
                return cameraNew;
            }
            Log.d(TAG, "【VV】" + "trySamsungFrontCamera Camera.open is null");
            return null;
        } catch (Exception e) {
            Log.d(TAG, "【VV】" + "trySamsungFrontCamera", e);
            // Releases a camera opened here that could not be configured, so it is not left held.
            if (cameraNew != null && cameraNew != this.camera)
                cameraNew.release();
        }
        Log.d(TAG, "【VV】" + "trySamsungFrontCamera fail");
        return null;
    }

    /**
     * Opens the default camera and, if the vendor "camera-sensor-values" list contains 1, sets
     * "camera-sensor" to "1" through reflected custom-parameter methods. The caller stores the
     * result.
     */
    private Camera tryMotoFrontCamera() {
        Log.d(TAG, "【VV】" + "trySamsungFrontCamera");
        Camera camera = this.camera;

        try {
            if (camera != null) {
                camera.release();
            }
            camera = Camera.open();
            if (camera == null)
                return null;
            Class cameraClass = camera.getClass();
            Class[] getParamTypes = new Class[0];
            Method getCustomParameters = cameraClass.getMethod("getCustomParameters",
                    getParamTypes);
            Object[] getArgs = new Object[0];
            Camera.Parameters customParameters = (Camera.Parameters) getCustomParameters
                    .invoke(camera, getArgs);

            // A missing key yields null. A non-numeric entry throws NumberFormatException, which
            // the catch below handles by releasing the camera.
            ArrayList<Integer> sensorValues = splitInt(
                    customParameters.get("camera-sensor-values"));
            Class[] setParamTypes = new Class[1];
            setParamTypes[0] = customParameters.getClass();
            Method setCustomParameters = cameraClass.getMethod(
                    "setCustomParameters", setParamTypes);
            // Without sensor value 1, the default camera is returned unchanged.
            if ((sensorValues == null) || (sensorValues.indexOf(Integer.valueOf(1)) == -1))
                return camera;
            customParameters.set("camera-sensor", "1");
            Object[] setArgs = new Object[1];
            setArgs[0] = customParameters;
            setCustomParameters.invoke(camera, setArgs);
            return camera;
        } catch (Exception e) {
            Log.d(TAG, "【VV】" + "tryMotoFrontCamera", e);

            if (camera != null)
                camera.release();
        }
        return null;
    }

    /**
     * Releases any held camera, then tries the standard front-facing lookup and, if that fails, a
     * manufacturer-specific fallback. On success it marks the front camera current.
     */
    private boolean getFrontCamera() {
        Log.i(TAG, "【VV】" + "try getFrontCamera begin");
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }
        this.camera = openFrontFacingCamera();
        // The vendor fallbacks run only when the standard lookup found nothing and the
        // manufacturer matches.
        if (this.camera == null)
            if (this.DEV_MANUFACTURER.equalsIgnoreCase("samsung")) {
                this.camera = trySamsungFrontCamera();
            } else if (this.DEV_MANUFACTURER.equalsIgnoreCase("motorola")) {
                this.camera = tryMotoFrontCamera();
            }
        if (this.camera == null) {
            Log.w("VcCamera", "【VV】" + "openFrontCamera camera == null");
            return false;
        }
        // 1 equals FRONT_CAMERA.
        this.CUR_CAMERA = 1;
        Log.i(TAG, "【VV】" + "getFrontCamera success");
        return true;
    }

    /**
     * Opens the default camera with Camera.open(). On success it sets BACK_CAMERA and cameraId 0;
     * an exception returns false.
     */
    private boolean getBackCamera() {
        Log.i(TAG, "【VV】" + "try getBackCamera begin");
        try {
            this.camera = Camera.open();
        } catch (Exception e) {
            if (this.camera != null)
                this.camera.release();
            Log.e(TAG, "【VV】" + "getBackCamera exception");
            return false;
        }
        this.CUR_CAMERA = 2;
        // cameraId 0 is the index the preview callback and orientation code use for the back
        // camera.
        this.cameraId = 0;
        Log.i(TAG, "【VV】" + "getBackCamera success");
        return true;
    }

    /**
     * Needs at least two cameras and an open camera. The newly opened camera has no callback or
     * preview until startCamera runs again.
     */
    public synchronized boolean switchCamera() {
        if ((this.NUM_CAMERA < 2) || (camera == null)) {
            return false;
        }
        Log.i(TAG, "【VV】" + "switchCamera:CUR_CAMERA=" + CUR_CAMERA);

        // Closing first frees the hardware before the other camera is opened. CUR_CAMERA still
        // holds the old side for the switch below.
        closeCamera();
        switch (this.CUR_CAMERA) {
            case FRONT_CAMERA:
                return getBackCamera();
            case BACK_CAMERA:
                return getFrontCamera();
            default:
                break;
        }
        return false;
    }

    /**
     * Falls back to 1 when the reflected call fails, which disables front lookup and switching.
     */
    public int getNumberOfCamera() {
        int count = 1;
        try {
            Class cameraClass = Class.forName("android.hardware.Camera");
            Method getNumberOfCameras = cameraClass.getMethod("getNumberOfCameras");
            Object cam = null;
            if (getNumberOfCameras != null) {
                // The Integer result is turned into a String and parsed back to an int.
                cam = getNumberOfCameras.invoke(null, new Object[0]).toString();
                count = Integer.parseInt(cam.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "【VV】" + "getNumberOfCamera|carmera num=" + count);
        return count;
    }

    /**
     * Returns the live camera, or null when none is open.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Splits a comma-separated string into integers. Null input gives null, and an empty string
     * gives an empty list.
     */
    private static ArrayList<Integer> splitInt(String value) {
        if (value == null)
            return null;
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        ArrayList<Integer> list = new ArrayList<Integer>();
        while (tokenizer.hasMoreElements()) {
            // Tokens are parsed as they are, so surrounding spaces make parseInt throw.
            Integer number = Integer.valueOf(Integer.parseInt(tokenizer.nextToken()));
            list.add(number);
        }
        return list;
    }
}
