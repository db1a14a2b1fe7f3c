/*
 * Stores small values in Android SharedPreferences: the device screen width and height in pixels,
 * and a chosen time range. Each public method goes through the private typed get or set helper,
 * which opens the named preferences file on every call and casts the Object value to the kind that
 * SharedPrefType names. Writes use apply(), so they are queued to disk asynchronously, while reads
 * through the same Context see the new value at once. setDeviceScreenSize must run with an
 * Activity before the screen getters return anything but 0.
 */
package net.dalritec.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import net.dalritec.viewer.recordingbar.RecordingBarTimeRange;

public class CachedData {
    /**
     * The width and height keys share this one preferences file; the key strings are used exactly
     * as written.
     */
    private static String DeviceScreenSizePreferenceName = "DeviceScreenSizePreferenceName";
    private static String DeviceScreenWidthPrefKeyName = "DeviceScreenWidthPrefKeyName";
    private static String DeviceScreenHeightPrefKeyName = "DeviceScreenHeightPrefKeyName";
    /**
     * Used to open a preferences file by name on each read or write; no SharedPreferences object
     * is kept between calls.
     */
    Context mContext;

    public CachedData(Context context) {
        mContext = context;
    }

    /**
     * Used only to choose a branch in the two helpers below; fromInt returns SP_TYPE_NONE for any
     * unmatched int, e.g. fromInt(9).
     */
    private enum SharedPrefType {

        SP_TYPE_NONE(-1),
        SP_TYPE_BOOLEAN(0),
        SP_TYPE_FLOAT(1),
        SP_TYPE_INT(2),
        SP_TYPE_LONG(3),
        SP_TYPE_STRING(4),
        SP_TYPE_STRINGSET(5);
        private final int type;

        SharedPrefType(int t) {
            type = t;
        }

        public int toInt() {
            return type;
        }

        public static SharedPrefType fromInt(int op) {
            for (SharedPrefType t : SharedPrefType.values()) {
                if (t.toInt() == op) {
                    return t;
                }
            }
            return SP_TYPE_NONE;
        }
    }

    /**
     * defValue must be the boxed form of the type chosen, or the cast throws ClassCastException;
     * e.g. Integer 0 with SP_TYPE_LONG fails at (long). For SP_TYPE_STRINGSET and SP_TYPE_NONE,
     * defValue is returned without reading the file.
     */
    private Object getSharedPreferences(String key, SharedPrefType type, String dbKeyName, Object defValue) {
        Object ret = defValue;
        SharedPreferences mShardPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        switch (type) {
            case SP_TYPE_BOOLEAN:
                ret = mShardPref.getBoolean(dbKeyName, (boolean) defValue);
                break;
            case SP_TYPE_FLOAT:
                ret = mShardPref.getFloat(dbKeyName, (float) defValue);
                break;
            case SP_TYPE_INT:
                ret = mShardPref.getInt(dbKeyName, (int) defValue);
                break;
            case SP_TYPE_LONG:
                ret = mShardPref.getLong(dbKeyName, (long) defValue);
                break;
            case SP_TYPE_STRING:
                ret = mShardPref.getString(dbKeyName, (String) defValue);
                break;
            case SP_TYPE_STRINGSET:
                break;
            case SP_TYPE_NONE:
                break;
        }
        return ret;
    }

    /**
     * Follows the same cast rule as the getter; for SP_TYPE_STRINGSET and SP_TYPE_NONE an empty
     * edit is applied and nothing changes.
     */
    private void setSharedPreferences(String key, SharedPrefType type, String dbKeyName, Object value) {
        SharedPreferences mShardPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefEdit = mShardPref.edit();
        switch (type) {
            case SP_TYPE_BOOLEAN:
                mPrefEdit.putBoolean(dbKeyName, (boolean) value);
                break;
            case SP_TYPE_FLOAT:
                mPrefEdit.putFloat(dbKeyName, (float) value);
                break;
            case SP_TYPE_INT:
                mPrefEdit.putInt(dbKeyName, (int) value);
                break;
            case SP_TYPE_LONG:
                mPrefEdit.putLong(dbKeyName, (long) value);
                break;
            case SP_TYPE_STRING:
                mPrefEdit.putString(dbKeyName, (String) value);
                break;
            case SP_TYPE_STRINGSET:
                break;
            case SP_TYPE_NONE:
                break;
        }
        mPrefEdit.apply();
    }

    /**
     * Removes every entry in the file named by key, not just one value.
     */
    public void clearSharedPreferences(String key){
        final SharedPreferences mShardPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefEdit = mShardPref.edit();
        mPrefEdit.clear().apply();
    }

    public void removeSharedPreferences(String key,String dbKeyName){

        final SharedPreferences mShardPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefEdit = mShardPref.edit();
        mPrefEdit.remove(dbKeyName).apply();
    }
    /**
     * Stores the pixel size the display reports at call time, so the result depends on the
     * orientation at that moment.
     */
    public void setDeviceScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setSharedPreferences(DeviceScreenSizePreferenceName, SharedPrefType.SP_TYPE_INT, DeviceScreenWidthPrefKeyName, metrics.widthPixels);
        setSharedPreferences(DeviceScreenSizePreferenceName, SharedPrefType.SP_TYPE_INT, DeviceScreenHeightPrefKeyName, metrics.heightPixels);
    }

    /**
     * Returns 0 when setDeviceScreenSize has never run.
     */
    public int getDeviceScreenWidth() {
        return (int) getSharedPreferences(DeviceScreenSizePreferenceName, SharedPrefType.SP_TYPE_INT, DeviceScreenWidthPrefKeyName, 0);
    }

    public int getDeviceScreenHeight() {
        return (int) getSharedPreferences(DeviceScreenSizePreferenceName, SharedPrefType.SP_TYPE_INT, DeviceScreenHeightPrefKeyName, 0);
    }

    /**
     * When nothing is stored, the default is getRangeUts(0), which is 180.
     */
    public int getTimeRange(){
        return (int) getSharedPreferences("cachedData", SharedPrefType.SP_TYPE_INT, "timeRangeUts", RecordingBarTimeRange.getRangeUts(0));    // 0 : 3 minutes
    }
    /**
     * Accepts only the five values getRangeIndex knows; e.g. 300 maps to -1, so nothing is written
     * and false is returned, while 600 is stored and true is returned.
     */
    public boolean setTimeRange(int uts) {
        if ( RecordingBarTimeRange.getRangeIndex(uts) < 0 ){
            return false;
        }
        setSharedPreferences("cachedData", SharedPrefType.SP_TYPE_INT, "timeRangeUts", uts);
        return true;
    }
}
