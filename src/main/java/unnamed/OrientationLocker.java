/*
 * Pins the activity to the orientation the screen shows right now, and hands the choice back to
 * the system on unlock. lock() reads the display rotation through getRotation() and combines it
 * with the current configuration's landscape or portrait value to pick one fixed ActivityInfo
 * orientation, which it then requests. unlock() requests the unspecified orientation. The locked
 * flag makes repeated lock() or unlock() calls do nothing until the other one is called. Rotation
 * is reported to RotationProvider callers in degrees, with a fixed offset of zero.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;

public class OrientationLocker implements RotationProvider{
    /**
     * True between a lock() and the next unlock(); each of those methods only acts when this flag
     * is in the opposite state.
     */
    private boolean locked = false;
    private boolean unlocked = false;
    private Activity activity;
    Logger2 log = CrashlyticsLogger.getInstance();
    private OrientationChangeListener orientationListener;
    
    public OrientationLocker(Activity activity){
        this.activity = activity;
        orientationListener = new OrientationChangeListener(activity);
    }
    public void lock(){
        if(!locked){
            locked = true;
            activity.setRequestedOrientation(computeRequestedOrientation());
        }
    }
    public void unlock(){
        if(locked){
            locked = false;
            log.debug2("OrientationManager", "unlock orientation");
            // SCREEN_ORIENTATION_UNSPECIFIED lets the system choose again.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
    /**
     * Picks the fixed orientation that keeps the current picture. standard is true for rotations 0
     * and 90. In landscape configuration, 0 or 90 gives LANDSCAPE and 180 or 270 gives
     * REVERSE_LANDSCAPE. In portrait configuration, 90 gives REVERSE_PORTRAIT and 270 gives
     * PORTRAIT. Otherwise 0 gives PORTRAIT and 180 gives REVERSE_PORTRAIT.
     */
    private int computeRequestedOrientation(){
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        int dispOrientation = getRotation();
        boolean standard = dispOrientation < 180;
        

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (standard==false) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }else{
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else if (dispOrientation == 90 || dispOrientation==270) {
            if (standard ==false) {
                requestedOrientation =ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }else{
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else {
            if (standard==false) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }else{
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        
        return requestedOrientation;
    }
    
    @Override
    public int getRotation(){
        return getDisplayRotation(activity);
    }
    
    @Override
    public int getRotationOffset(){
        return 0;
    }
    class OrientationChangeListener extends OrientationEventListener{
        public OrientationChangeListener(Context context)
        {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // ORIENTATION_UNKNOWN is what the sensor listener reports when the device lies close
            // to flat, so those readings are skipped.
            if(orientation != ORIENTATION_UNKNOWN){
                snapOrientation(orientation, 0);
            }
        }};
        // Keeps the old orientation until the new one is at least the threshold away from it
        private static int snapOrientation(int newRoundedOrientation, int oldRoundedOrientation) {
            final int ROUND_THRESHOLD = 50;
            int newOrientation ;
            if(oldRoundedOrientation == OrientationEventListener.ORIENTATION_UNKNOWN){
                newOrientation = ROUND_THRESHOLD;
            }else{
                int d = Math.abs(newRoundedOrientation-oldRoundedOrientation);
                newOrientation = Math.min(d, 360-d);
            }
            return newOrientation < ROUND_THRESHOLD ? oldRoundedOrientation : ((newRoundedOrientation+45)/90*90)%360;
        }
        /**
         * Turns the display's Surface rotation constant into degrees. Any value outside the four
         * cases falls back to 0.
         */
        private static int getDisplayRotation(Activity activity) {
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    return 0;
                case Surface.ROTATION_90:
                    return 90;
                case Surface.ROTATION_180:
                    return 180;
                case Surface.ROTATION_270:
                    return 270;
            }
            return 0;
        }
}
