/* Stand-in for the device's libGenSymbolSecurity: device authentication always refuses (returns null). */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_symbol_osx_proxyframework_Authenticate_symbolSecurityAuthenticate(JNIEnv *env, jclass cls)
{
    return NULL;
}
