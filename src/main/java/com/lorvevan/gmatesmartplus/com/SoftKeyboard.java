package com.lorvevan.gmatesmartplus.com;

/**
 * The soft keyboard watcher type that ResultNewActivity declares a field of. The activity calls
 * no member of it, so it holds none.
 */
public class SoftKeyboard {
}
