// Stand-in for the device's mount service ("mount"): a volume state (Environment.MEDIA_*) per mount point.
package android.os.storage;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

public class MountService extends IMountService.Stub {
    static final int SUCCEEDED = 0;
    static final int FAILED_INTERNAL_ERROR = -1;
    static final int FAILED_NO_MEDIA = -2;
    static final int FAILED_STORAGE_MOUNTED = -6;
    static final int FAILED_STORAGE_BUSY = -7;

    private final Map<String, String> mStates = new HashMap<String, String>();

    // Every given mount point starts mounted; any other path is unknown.
    public MountService(String... mountPoints) {
        for (String mountPoint : mountPoints) {
            mStates.put(mountPoint, Environment.MEDIA_MOUNTED);
        }
    }

    public synchronized String getVolumeState(String mountPoint) {
        return mStates.get(mountPoint);
    }

    public synchronized int mountVolume(String mountPoint) {
        int rc = check(mountPoint);
        if (rc == SUCCEEDED) {
            mStates.put(mountPoint, Environment.MEDIA_MOUNTED);
        }
        return rc;
    }

    /**
     * force and removeEncryption are ignored here and the state turns unmounted at once, while the
     * platform's mount service passes both on with the unmount request.
     */
    public synchronized void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) {
        if (Environment.MEDIA_MOUNTED.equals(mStates.get(mountPoint))
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mStates.get(mountPoint))) {
            mStates.put(mountPoint, Environment.MEDIA_UNMOUNTED);
        }
    }

    public synchronized int formatVolume(String mountPoint) {
        int rc = check(mountPoint);
        if (rc == SUCCEEDED && Environment.MEDIA_MOUNTED.equals(mStates.get(mountPoint))) {
            rc = FAILED_STORAGE_MOUNTED;
        } else if (rc == SUCCEEDED) {
            mStates.put(mountPoint, Environment.MEDIA_UNMOUNTED);
        }
        return rc;
    }

    private int check(String mountPoint) {
        String state = mStates.get(mountPoint);
        if (state == null) {
            return FAILED_INTERNAL_ERROR;
        } else if (Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_BAD_REMOVAL.equals(state)) {
            return FAILED_NO_MEDIA;
        } else if (Environment.MEDIA_SHARED.equals(state)) {
            return FAILED_STORAGE_BUSY;
        }
        return SUCCEEDED;
    }
}
