/*
 * Provides a string utility that strips a known prefix.
 */
package uk.co.elririx.hardware.torquewrench;

import androidx.annotation.NonNull;

public class StringHelper {
	/**
	 * Removes toRemove only when originalString starts with it; otherwise the input comes back
	 * unchanged. For example, ("OK", "OK12") gives "12", while ("OK", "NO") gives "NO".
	 */
	@NonNull
	public static String removeStart(@NonNull String toRemove, @NonNull String originalString){
		if (originalString.length() < toRemove.length()){
			return originalString;
		}
		if (originalString.startsWith(toRemove)){
			return originalString.substring(toRemove.length(), originalString.length());
		}
		else return originalString;
	}
}
