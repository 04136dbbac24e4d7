/* Stand-in for the billing SDK's native library libmegjb.so: empty, so that
 * System.loadLibrary("megjb") in CmgameApplication finds a library to load. */
