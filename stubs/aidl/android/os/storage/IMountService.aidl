package android.os.storage;

// Stand-in for the device's mount service interface: the members the proxy framework calls.
interface IMountService {
    String getVolumeState(String mountPoint);
    int mountVolume(String mountPoint);
    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption);
    int formatVolume(String mountPoint);
}
