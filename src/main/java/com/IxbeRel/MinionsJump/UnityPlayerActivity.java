/*
 * Declares an activity that inherits all behaviour from UnityPlayerNativeActivity unchanged.
 */
package com.IxbeRel.MinionsJump;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
