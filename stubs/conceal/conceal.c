/*
 * Stand-in for the native crypto library libconceal, which is not to be had for this JVM.
 * It is empty: NativeLibLoader only loads the library, and no native method is called.
 */
