/*
 * Empty stand-in for the PDF library's native library "rdk" (librdk.so), which the app loads with
 * System.loadLibrary("rdk") before it calls the library. The library's Java side runs on the
 * Java stand-ins in stubs/, so nothing here is called; the build compiles this file for the machine it
 * runs on (build/native.sh), so it loads on x86 and Arm alike.
 */
int rdk_stand_in;
