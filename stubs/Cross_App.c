/*
 * Stand-in for the native engine libCross_App. It is not the engine: it implements each native
 * method that the Java classes declare by printing one line with the method's name and arguments
 * through Java's System.out, for example
 *   Cross_App: onTouchNative(1, 4, true, false, 10.0, 20.0, 0.0, 0.0)
 * loadCrossGlueNative hands out a handle other than 0 (its line ends in " -> handle"), and onSaveInstanceStateNative returns the
 * count of update ticks as text, so that a save and restore shows. It drives nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static int g_iNextHandle = 1;
static int g_iTicks = 0;

/* Copies a Java string, or "null", to szPart. */
static void copyString(JNIEnv *env, char *szPart, size_t iSize, jstring strValue)
{
  if (strValue == NULL) { snprintf(szPart, iSize, "null"); return; }
  const char *szValue = (*env)->GetStringUTFChars(env, strValue, NULL);
  snprintf(szPart, iSize, "%s", szValue);
  (*env)->ReleaseStringUTFChars(env, strValue, szValue);
}

/* Appends one argument, formatted as Java would print it, to pBuf. */
static void append(JNIEnv *env, char *pBuf, size_t iSize, char cType, va_list *pArgs)
{
  char szPart[512];
  switch (cType) {
    case 'i': snprintf(szPart, sizeof szPart, "%d", va_arg(*pArgs, int)); break;
    case 'z': snprintf(szPart, sizeof szPart, "%s", va_arg(*pArgs, int) ? "true" : "false"); break;
    case 'f': {
      jclass pString = (*env)->FindClass(env, "java/lang/String");
      jmethodID pValueOf = (*env)->GetStaticMethodID(env, pString, "valueOf", "(F)Ljava/lang/String;");
      copyString(env, szPart, sizeof szPart,
                 (jstring)(*env)->CallStaticObjectMethod(env, pString, pValueOf, (jfloat)va_arg(*pArgs, double)));
      break;
    }
    case 's': copyString(env, szPart, sizeof szPart, va_arg(*pArgs, jstring)); break;
    case 'b': {
      jbyteArray pBytes = va_arg(*pArgs, jbyteArray);
      if (pBytes == NULL) snprintf(szPart, sizeof szPart, "null");
      else snprintf(szPart, sizeof szPart, "%d bytes", (int)(*env)->GetArrayLength(env, pBytes));
      break;
    }
    default: /* any other object: only whether it was given */
      snprintf(szPart, sizeof szPart, "%s", va_arg(*pArgs, jobject) == NULL ? "null" : "object");
      break;
  }
  strncat(pBuf, szPart, iSize - strlen(pBuf) - 1);
}

/* Prints "Cross_App: name(args)" and szSuffix through System.out; szTypes gives one letter per
 * argument. */
static void vreport(JNIEnv *env, const char *szName, const char *szSuffix, const char *szTypes, va_list *pArgs)
{
  char szLine[2048];
  snprintf(szLine, sizeof szLine, "Cross_App: %s(", szName);
  for (const char *p = szTypes; *p; p++) {
    if (p != szTypes) strncat(szLine, ", ", sizeof szLine - strlen(szLine) - 1);
    append(env, szLine, sizeof szLine, *p, pArgs);
  }
  strncat(szLine, ")", sizeof szLine - strlen(szLine) - 1);
  strncat(szLine, szSuffix, sizeof szLine - strlen(szLine) - 1);

  jclass pSystem = (*env)->FindClass(env, "java/lang/System");
  jfieldID pOutField = (*env)->GetStaticFieldID(env, pSystem, "out", "Ljava/io/PrintStream;");
  jobject pOut = (*env)->GetStaticObjectField(env, pSystem, pOutField);
  jclass pPrintStream = (*env)->FindClass(env, "java/io/PrintStream");
  jmethodID pPrintln = (*env)->GetMethodID(env, pPrintStream, "println", "(Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, pOut, pPrintln, (*env)->NewStringUTF(env, szLine));
}

static void report(JNIEnv *env, const char *szName, const char *szTypes, ...)
{
  va_list args;
  va_start(args, szTypes);
  vreport(env, szName, "", szTypes, &args);
  va_end(args);
}

/* The same, followed by " -> " and what the method returns. */
static void reportReturning(JNIEnv *env, int iReturn, const char *szName, const char *szTypes, ...)
{
  char szSuffix[32];
  va_list args;
  snprintf(szSuffix, sizeof szSuffix, " -> %d", iReturn);
  va_start(args, szTypes);
  vreport(env, szName, szSuffix, szTypes, &args);
  va_end(args);
}

#define MAIN(name) JNIEXPORT void JNICALL Java_com_cyrano_crossos_1android_Cross_1JavaMain_##name
#define HANDLE_ONLY(name) MAIN(name)(JNIEnv *env, jobject self, jint h) { report(env, #name, "i", h); }

/* Cross_JavaMain */
JNIEXPORT jint JNICALL Java_com_cyrano_crossos_1android_Cross_1JavaMain_loadCrossGlueNative(
    JNIEnv *env, jobject self, jstring strFilesDir, jstring strExternalDir, jobject pAssets, jbyteArray pSavedState)
{
  reportReturning(env, g_iNextHandle, "loadCrossGlueNative", "ssob", strFilesDir, strExternalDir, pAssets, pSavedState);
  return g_iNextHandle++;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyrano_crossos_1android_Cross_1JavaMain_onSaveInstanceStateNative(
    JNIEnv *env, jobject self, jint h)
{
  char szState[32];
  report(env, "onSaveInstanceStateNative", "i", h);
  snprintf(szState, sizeof szState, "ticks=%d", g_iTicks);
  jbyteArray pState = (*env)->NewByteArray(env, (jsize)strlen(szState));
  (*env)->SetByteArrayRegion(env, pState, 0, (jsize)strlen(szState), (const jbyte *)szState);
  return pState;
}

HANDLE_ONLY(unloadCrossGlueNative)
HANDLE_ONLY(onConfigurationChangedNative)
HANDLE_ONLY(onDestroyNative)
HANDLE_ONLY(onLowMemoryNative)
HANDLE_ONLY(onPauseNative)
HANDLE_ONLY(onResumeNative)
HANDLE_ONLY(onStartNative)
HANDLE_ONLY(onStopNative)

MAIN(onUpdateTimerNative)(JNIEnv *env, jobject self, jint h)
{ g_iTicks++; report(env, "onUpdateTimerNative", "i", h); }
MAIN(onKeyNative)(JNIEnv *env, jobject self, jint h, jint iAction, jint iKeyCode, jint iUnicodeChar, jstring strMultiChar)
{ report(env, "onKeyNative", "iiiis", h, iAction, iKeyCode, iUnicodeChar, strMultiChar); }
MAIN(onMultiTouchNative)(JNIEnv *env, jobject self, jint h, jint iPointerId, jfloat fX, jfloat fY, jint iEventType)
{ report(env, "onMultiTouchNative", "iiffi", h, iPointerId, fX, fY, iEventType); }
MAIN(onSensorChangedNative)(JNIEnv *env, jobject self, jint iSensor, jfloat fX, jfloat fY, jfloat fZ)
{ report(env, "onSensorChangedNative", "ifff", iSensor, fX, fY, fZ); }
MAIN(onSurfaceChangedNative)(JNIEnv *env, jobject self, jint h, jobject pSurface, jint iFormat, jint iWidth, jint iHeight)
{ report(env, "onSurfaceChangedNative", "ioiii", h, pSurface, iFormat, iWidth, iHeight); }
MAIN(onSurfaceCreatedNative)(JNIEnv *env, jobject self, jint h, jobject pSurface)
{ report(env, "onSurfaceCreatedNative", "io", h, pSurface); }
MAIN(onSurfaceDestroyedNative)(JNIEnv *env, jobject self, jint h, jobject pSurface)
{ report(env, "onSurfaceDestroyedNative", "io", h, pSurface); }
MAIN(onSurfaceRedrawNeededNative)(JNIEnv *env, jobject self, jint h, jobject pSurface)
{ report(env, "onSurfaceRedrawNeededNative", "io", h, pSurface); }
MAIN(onTouchNative)(JNIEnv *env, jobject self, jint h, jint iAction, jboolean bHasTouchesBegan, jboolean bIsPtrOneActive,
                    jfloat fX1, jfloat fY1, jfloat fX2, jfloat fY2)
{ report(env, "onTouchNative", "iizzffff", h, iAction, bHasTouchesBegan, bIsPtrOneActive, fX1, fY1, fX2, fY2); }
MAIN(onWindowFocusChangedNative)(JNIEnv *env, jobject self, jint h, jboolean bHasFocus)
{ report(env, "onWindowFocusChangedNative", "iz", h, bHasFocus); }

/* The classes the engine calls */
#define NATIVE(cls, name) JNIEXPORT void JNICALL Java_com_cyrano_crossos_1android_Cross_1Java##cls##_##name

NATIVE(Installer, Cross_1Installer_1EventPacker_1Native)(JNIEnv *env, jobject self, jint iEventType, jstring strPrefix,
                                                         jstring strParam1, jstring strParam2, jstring strParam3)
{ report(env, "Cross_Installer_EventPacker_Native", "issss", iEventType, strPrefix, strParam1, strParam2, strParam3); }
NATIVE(Keyboard, Cross_1iKeyboard_1Callback_1Native)(JNIEnv *env, jobject self, jboolean bState)
{ report(env, "Cross_iKeyboard_Callback_Native", "z", bState); }
NATIVE(Keyboard, Cross_1iKeyboard_1Callback_1OnDirty_1Native)(JNIEnv *env, jobject self, jstring strText)
{ report(env, "Cross_iKeyboard_Callback_OnDirty_Native", "s", strText); }
NATIVE(MBox, Cross_1MBox_1Button_1Native)(JNIEnv *env, jobject self, jint iButton)
{ report(env, "Cross_MBox_Button_Native", "i", iButton); }
NATIVE(MBoxWTheme, Cross_1MBox_1EventPacker_1Native)(JNIEnv *env, jobject self, jint iEvent, jstring strMessage)
{ report(env, "Cross_MBox_EventPacker_Native", "is", iEvent, strMessage); }
NATIVE(MoviePlayer, Cross_1Movies_1EventPacker_1Native)(JNIEnv *env, jobject self, jint iEventType, jstring strData)
{ report(env, "Cross_Movies_EventPacker_Native", "is", iEventType, strData); }
NATIVE(PhotoPicker, Cross_1iPhotoPicker_1FoundLocalPhoto_1Native)(JNIEnv *env, jobject self, jstring strPath)
{ report(env, "Cross_iPhotoPicker_FoundLocalPhoto_Native", "s", strPath); }
NATIVE(PhotoPicker, Cross_1iPhotoPicker_1GotCameraPhoto_1Native)(JNIEnv *env, jobject self, jstring strPath)
{ report(env, "Cross_iPhotoPicker_GotCameraPhoto_Native", "s", strPath); }
NATIVE(WebView, Cross_1iWebView_1Destroy_1Native)(JNIEnv *env, jobject self)
{ report(env, "Cross_iWebView_Destroy_Native", ""); }
NATIVE(WebView, Cross_1iWebView_1DoneLoading_1Native)(JNIEnv *env, jobject self)
{ report(env, "Cross_iWebView_DoneLoading_Native", ""); }
NATIVE(WebView, Cross_1iWebView_1FormReady_1Native)(JNIEnv *env, jobject self)
{ report(env, "Cross_iWebView_FormReady_Native", ""); }
