/*
 * Stand-in for the game's native core, libGameBoostCore.so, which can't be had here.
 * Each native method of GameBoostAndroidPlatform appends one line, its name and its arguments,
 * to the file named by the environment variable GAMEBOOST_CORE_LOG (standard error when unset).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

/* types holds one letter an argument: s jstring, z jboolean, i jint, j jlong. */
static void logCall(JNIEnv *env, const char *name, const char *types, ...)
{
    const char *path = getenv("GAMEBOOST_CORE_LOG");
    FILE *file = (path != NULL && *path != '\0') ? fopen(path, "a") : NULL;
    FILE *out = (file != NULL) ? file : stderr;
    va_list args;

    va_start(args, types);
    fprintf(out, "%s(", name);
    for (const char *type = types; *type != '\0'; type++)
    {
        if (type != types)
            fputs(", ", out);
        if (*type == 's')
        {
            jstring value = va_arg(args, jstring);
            const char *chars = (value != NULL) ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
            fputs((chars != NULL) ? chars : "null", out);
            if (chars != NULL)
                (*env)->ReleaseStringUTFChars(env, value, chars);
        }
        else if (*type == 'z')
            fputs(va_arg(args, int) ? "true" : "false", out);
        else if (*type == 'j')
            fprintf(out, "%lld", (long long) va_arg(args, jlong));
        else
            fprintf(out, "%d", va_arg(args, int));
    }
    va_end(args);
    fputs(")\n", out);
    if (file != NULL)
        fclose(file);
}

#define CORE(name) JNIEXPORT void JNICALL Java_com_oblario_GameBoost_GameBoostAndroidPlatform_##name

CORE(OnPushNotificationReceived)(JNIEnv *env, jclass cls, jstring notificationID, jstring title, jstring body, jstring tag, jstring dataJSON)
{
    logCall(env, "OnPushNotificationReceived", "sssss", notificationID, title, body, tag, dataJSON);
}

CORE(OnLocalNotificationReceived)(JNIEnv *env, jclass cls, jstring tag, jstring dataJSON)
{
    logCall(env, "OnLocalNotificationReceived", "ss", tag, dataJSON);
}

CORE(SetPlatformData)(JNIEnv *env, jclass cls, jstring platformVersion, jstring store, jlong installTimeUnixTimestamp,
                      jint widthInPixels, jint heightInPixels, jstring bundleVersion)
{
    logCall(env, "SetPlatformData", "ssjiis", platformVersion, store, installTimeUnixTimestamp, widthInPixels, heightInPixels, bundleVersion);
}

CORE(SetPlatformLanguage)(JNIEnv *env, jclass cls, jstring language)
{
    logCall(env, "SetPlatformLanguage", "s", language);
}

CORE(SetPlatformCountry)(JNIEnv *env, jclass cls, jstring country)
{
    logCall(env, "SetPlatformCountry", "s", country);
}

CORE(SetPlatformTimeZoneMs)(JNIEnv *env, jclass cls, jint timeZoneMs)
{
    logCall(env, "SetPlatformTimeZoneMs", "i", timeZoneMs);
}

CORE(SetAdvertisingID)(JNIEnv *env, jclass cls, jstring advID)
{
    logCall(env, "SetAdvertisingID", "s", advID);
}

CORE(RegistrationDone)(JNIEnv *env, jclass cls, jboolean success, jstring identifier)
{
    logCall(env, "RegistrationDone", "zs", success, identifier);
}

CORE(UnregistrationDone)(JNIEnv *env, jclass cls, jboolean success, jstring identifier)
{
    logCall(env, "UnregistrationDone", "zs", success, identifier);
}

CORE(PlatformOnAppForeground)(JNIEnv *env, jclass cls)
{
    logCall(env, "PlatformOnAppForeground", "");
}
