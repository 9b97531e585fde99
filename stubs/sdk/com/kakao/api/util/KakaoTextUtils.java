// Stand-in for the Kakao SDK's KakaoTextUtils (a plain stand-in, not the real SDK).
package com.kakao.api.util;

public class KakaoTextUtils {
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}
}
