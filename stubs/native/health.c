/*
 * Stand-in for libhealth, the app's native engine, which these machines lack (see the README).
 * It exports every native method of the built classes. Each logs one line through
 * android.util.Log with tag "native": Class.method(arg, arg, ...), strings as they are, byte arrays
 * as hex of the length given (then that length), other objects as their class's simple name or
 * null. It returns 0, false or "" unless the Java system property native.<method> is set: an int in
 * decimal or 0x hex, true or false, or the string.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct
{
    char *data;
    size_t length;
    size_t capacity;
} Text;

static void append(Text *text, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    int needed = vsnprintf(NULL, 0, format, args);
    va_end(args);
    if (text->length + needed + 1 > text->capacity)
    {
        text->capacity = (text->length + needed + 1) * 2;
        text->data = realloc(text->data, text->capacity);
    }
    va_start(args, format);
    vsnprintf(text->data + text->length, needed + 1, format, args);
    va_end(args);
    text->length += needed;
}

static void appendString(JNIEnv *env, Text *text, jstring string)
{
    if (string == NULL)
    {
        append(text, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    append(text, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

static void appendObject(JNIEnv *env, Text *text, jobject object)
{
    if (object == NULL)
    {
        append(text, "null");
        return;
    }
    jclass objectClass = (*env)->GetObjectClass(env, object);
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jmethodID getSimpleName = (*env)->GetMethodID(env, classClass, "getSimpleName", "()Ljava/lang/String;");
    appendString(env, text, (jstring) (*env)->CallObjectMethod(env, objectClass, getSimpleName));
}

/*
 * signature: one letter an argument, J long, I int, Z boolean, S string, O object, B a byte
 * array followed by its length (an int).
 */
static void logCall(JNIEnv *env, const char *name, const char *signature, ...)
{
    Text text = { NULL, 0, 0 };
    va_list args;
    append(&text, "%s(", name);
    va_start(args, signature);
    for (const char *kind = signature; *kind; kind++)
    {
        if (kind != signature)
            append(&text, ", ");
        switch (*kind)
        {
        case 'J': append(&text, "%lld", (long long) va_arg(args, jlong)); break;
        case 'I': append(&text, "%d", (int) va_arg(args, jint)); break;
        case 'Z': append(&text, "%s", va_arg(args, int) ? "true" : "false"); break;
        case 'S': appendString(env, &text, va_arg(args, jstring)); break;
        case 'O': appendObject(env, &text, va_arg(args, jobject)); break;
        case 'B':
        {
            jbyteArray array = va_arg(args, jbyteArray);
            jint length = va_arg(args, jint);
            if (array == NULL)
                append(&text, "null");
            else
            {
                jsize size = (*env)->GetArrayLength(env, array);
                jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
                for (jint i = 0; i < length && i < size; i++)
                    append(&text, i ? " %02X" : "%02X", (unsigned char) bytes[i]);
                (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
            }
            append(&text, ", %d", (int) length);
            break;
        }
        }
    }
    va_end(args);
    append(&text, ")");

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "native"), (*env)->NewStringUTF(env, text.data));
    free(text.data);
}

/* The value of the system property native.<method>, or NULL. */
static jstring property(JNIEnv *env, const char *method)
{
    char key[128];
    snprintf(key, sizeof key, "native.%s", method);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, key));
}

static jint returnInt(JNIEnv *env, const char *method)
{
    jstring value = property(env, method);
    if (value == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int hex = chars[0] == '0' && (chars[1] == 'x' || chars[1] == 'X');
    long long number = strtoll(hex ? chars + 2 : chars, NULL, hex ? 16 : 10);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return (jint) (unsigned int) number;
}

static jboolean returnBoolean(JNIEnv *env, const char *method)
{
    jstring value = property(env, method);
    if (value == NULL)
        return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean result = strcmp(chars, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

static jstring returnString(JNIEnv *env, const char *method)
{
    jstring value = property(env, method);
    return value != NULL ? value : (*env)->NewStringUTF(env, "");
}

/* com.belsavex.medmwt.diary */

JNIEXPORT void JNICALL Java_com_belsavex_medmwt_diary_AlarmReceiver_OnAlarm(JNIEnv *env, jclass c)
{ logCall(env, "AlarmReceiver.OnAlarm", ""); }

JNIEXPORT void JNICALL Java_com_belsavex_medmwt_diary_AppUpdater_askUserToUpdate(JNIEnv *env, jclass c, jint version)
{ logCall(env, "AppUpdater.askUserToUpdate", "I", version); }

JNIEXPORT jboolean JNICALL Java_com_belsavex_medmwt_diary_FcmListenerService_onRemoteNotification(JNIEnv *env, jclass c, jboolean inForeground, jstring message)
{ logCall(env, "FcmListenerService.onRemoteNotification", "ZS", inForeground, message); return returnBoolean(env, "onRemoteNotification"); }

JNIEXPORT void JNICALL Java_com_belsavex_medmwt_diary_FcmListenerService_setFCMRegistrationID(JNIEnv *env, jclass c, jstring id)
{ logCall(env, "FcmListenerService.setFCMRegistrationID", "S", id); }

JNIEXPORT void JNICALL Java_com_belsavex_medmwt_diary_HealthApp_initApp(JNIEnv *env, jclass c, jobject application, jint width, jint height, jstring publicSourceDir, jstring dataDir, jstring sourceDir)
{ logCall(env, "HealthApp.initApp", "OIISSS", application, width, height, publicSourceDir, dataDir, sourceDir); }

JNIEXPORT jboolean JNICALL Java_com_belsavex_medmwt_diary_HealthApp_isRetail(JNIEnv *env, jclass c)
{ logCall(env, "HealthApp.isRetail", ""); return returnBoolean(env, "isRetail"); }

/* com.belsavex.alarm */

JNIEXPORT void JNICALL Java_com_belsavex_alarm_Alarm_onAlarm(JNIEnv *env, jclass c, jstring id)
{ logCall(env, "Alarm.onAlarm", "S", id); }

/* com.belsavex.ant and com.dalnozo.ant */

JNIEXPORT void JNICALL Java_com_belsavex_ant_ANTDiscovery_onDeviceFound(JNIEnv *env, jclass c, jlong ptr, jstring name, jstring id)
{ logCall(env, "ANTDiscovery.onDeviceFound", "JSS", ptr, name, id); }

JNIEXPORT void JNICALL Java_com_belsavex_ant_ANTDiscovery_onDiscoveryFinished(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "ANTDiscovery.onDiscoveryFinished", "J", ptr); }

JNIEXPORT void JNICALL Java_com_dalnozo_ant_ANTDiscovery_onDeviceFound(JNIEnv *env, jclass c, jlong ptr, jstring name, jstring id)
{ logCall(env, "ANTDiscovery.onDeviceFound", "JSS", ptr, name, id); }

JNIEXPORT void JNICALL Java_com_dalnozo_ant_ANTDiscovery_onDiscoveryFinished(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "ANTDiscovery.onDiscoveryFinished", "J", ptr); }

/* com.belsavex.bluetooth */

JNIEXPORT void JNICALL Java_com_belsavex_bluetooth_BtRCTransport_onConnected(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "BtRCTransport.onConnected", "J", ptr); }

JNIEXPORT void JNICALL Java_com_belsavex_bluetooth_BtRCTransport_onDisconnected(JNIEnv *env, jclass c, jlong ptr, jint result, jstring deviceId)
{ logCall(env, "BtRCTransport.onDisconnected", "JIS", ptr, result, deviceId); }

JNIEXPORT void JNICALL Java_com_belsavex_bluetooth_BtRCTransport_onPairResult(JNIEnv *env, jclass c, jlong ptr, jint result)
{ logCall(env, "BtRCTransport.onPairResult", "JI", ptr, result); }

JNIEXPORT void JNICALL Java_com_belsavex_bluetooth_BtRCTransport_onRead(JNIEnv *env, jclass c, jlong ptr, jbyteArray data, jint length)
{ logCall(env, "BtRCTransport.onRead", "JB", ptr, data, length); }

JNIEXPORT void JNICALL Java_com_belsavex_bluetooth_BtRCTransport_onUnpair(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "BtRCTransport.onUnpair", "J", ptr); }

JNIEXPORT jboolean JNICALL Java_com_belsavex_bluetooth_BtServer_onIncomingConnection(JNIEnv *env, jclass c, jobject socket, jstring remoteAddress, jstring localAddress)
{ logCall(env, "BtServer.onIncomingConnection", "OSS", socket, remoteAddress, localAddress); return returnBoolean(env, "onIncomingConnection"); }

JNIEXPORT void JNICALL Java_com_belsavex_bluetooth_BtServer_onIncomingConnectionError(JNIEnv *env, jclass c)
{ logCall(env, "BtServer.onIncomingConnectionError", ""); }

JNIEXPORT jboolean JNICALL Java_com_belsavex_bluetooth_BtServerErrorMonitor_IsKnownIncoming(JNIEnv *env, jobject self, jstring address)
{ logCall(env, "BtServerErrorMonitor.IsKnownIncoming", "S", address); return returnBoolean(env, "IsKnownIncoming"); }

/* com.belsavex.layoutengine */

JNIEXPORT void JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_OnActivated(JNIEnv *env, jclass c, jlong ptr, jobject activity)
{ logCall(env, "LayoutEngineActivity.OnActivated", "JO", ptr, activity); }

JNIEXPORT jboolean JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_OnBack(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "LayoutEngineActivity.OnBack", "J", ptr); return returnBoolean(env, "OnBack"); }

JNIEXPORT void JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_OnDeactivated(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "LayoutEngineActivity.OnDeactivated", "J", ptr); }

JNIEXPORT jboolean JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_OnMenu(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "LayoutEngineActivity.OnMenu", "J", ptr); return returnBoolean(env, "OnMenu"); }

JNIEXPORT jint JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_GetUnitedOrientation(JNIEnv *env, jclass c)
{ logCall(env, "LayoutEngineActivity.GetUnitedOrientation", ""); return returnInt(env, "GetUnitedOrientation"); }

JNIEXPORT jint JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_getToolbarColor(JNIEnv *env, jclass c)
{ logCall(env, "LayoutEngineActivity.getToolbarColor", ""); return returnInt(env, "getToolbarColor"); }

JNIEXPORT jint JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_getNavigationBarColor(JNIEnv *env, jclass c)
{ logCall(env, "LayoutEngineActivity.getNavigationBarColor", ""); return returnInt(env, "getNavigationBarColor"); }

JNIEXPORT void JNICALL Java_com_belsavex_layoutengine_LayoutEngineActivity_OnThemeChanged(JNIEnv *env, jclass c, jlong ptr, jboolean dark)
{ logCall(env, "LayoutEngineActivity.OnThemeChanged", "JZ", ptr, dark); }

JNIEXPORT void JNICALL Java_com_belsavex_layoutengine_LayoutEngineView_SetDisplayResolution(JNIEnv *env, jclass c, jlong ptr, jint width, jint height)
{ logCall(env, "LayoutEngineView.SetDisplayResolution", "JII", ptr, width, height); }

JNIEXPORT void JNICALL Java_com_belsavex_layoutengine_LayoutEngineView_SetScreenSurface(JNIEnv *env, jclass c, jlong ptr, jobject view, jobject surface, jint format, jint width, jint height)
{ logCall(env, "LayoutEngineView.SetScreenSurface", "JOOIII", ptr, view, surface, format, width, height); }

JNIEXPORT void JNICALL Java_com_belsavex_layoutengine_LayoutEngineView_SetText(JNIEnv *env, jclass c, jlong ptr, jstring text, jboolean finish)
{ logCall(env, "LayoutEngineView.SetText", "JSZ", ptr, text, finish); }

JNIEXPORT void JNICALL Java_com_belsavex_layoutengine_LayoutEngineView_Mouse(JNIEnv *env, jclass c, jlong ptr, jint type, jint x, jint y)
{ logCall(env, "LayoutEngineView.Mouse", "JIII", ptr, type, x, y); }

/* com.belsavex.nfc */

JNIEXPORT void JNICALL Java_com_belsavex_nfc_NFCDiscovery_onDeviceFound(JNIEnv *env, jclass c, jlong ptr, jstring name, jstring address)
{ logCall(env, "NFCDiscovery.onDeviceFound", "JSS", ptr, name, address); }

JNIEXPORT void JNICALL Java_com_belsavex_nfc_NFCDiscovery_onDiscoveryFinished(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "NFCDiscovery.onDiscoveryFinished", "J", ptr); }

JNIEXPORT void JNICALL Java_com_belsavex_nfc_NFCTransport_onRead(JNIEnv *env, jclass c, jlong ptr, jbyteArray data, jint length)
{ logCall(env, "NFCTransport.onRead", "JB", ptr, data, length); }

JNIEXPORT void JNICALL Java_com_belsavex_nfc_NFCTransport_onConnected(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "NFCTransport.onConnected", "J", ptr); }

JNIEXPORT void JNICALL Java_com_belsavex_nfc_NFCTransport_onDisconnected(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "NFCTransport.onDisconnected", "J", ptr); }

/* com.belsavex.soundplayer, com.belsavex.HealthConnect */

JNIEXPORT void JNICALL Java_com_belsavex_soundplayer_SoundPlayer_onSoundCompleted(JNIEnv *env, jclass c, jlong ptr)
{ logCall(env, "SoundPlayer.onSoundCompleted", "J", ptr); }

JNIEXPORT jstring JNICALL Java_com_belsavex_HealthConnect_PrivacyPolicyActivity_getPrivacyPolicyURL(JNIEnv *env, jclass c)
{ logCall(env, "PrivacyPolicyActivity.getPrivacyPolicyURL", ""); return returnString(env, "getPrivacyPolicyURL"); }

/* com.dalnozo.FingerprintManager, com.dalnozo.SmartLock */

JNIEXPORT void JNICALL Java_com_dalnozo_FingerprintManager_FingerprintManager_onResult(JNIEnv *env, jclass c, jboolean result, jstring error)
{ logCall(env, "FingerprintManager.onResult", "ZS", result, error); }

JNIEXPORT void JNICALL Java_com_dalnozo_SmartLock_SmartLock_onReadResult(JNIEnv *env, jclass c, jlong ptr, jboolean success, jstring username, jstring password)
{ logCall(env, "SmartLock.onReadResult", "JZSS", ptr, success, username, password); }

JNIEXPORT void JNICALL Java_com_dalnozo_SmartLock_SmartLock_onSaveResult(JNIEnv *env, jclass c, jlong ptr, jboolean success)
{ logCall(env, "SmartLock.onSaveResult", "JZ", ptr, success); }
