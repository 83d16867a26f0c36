package uk.co.elririx.hardware.torquewrench;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Decouples any Torque Wrench library client from the underlying logging library.
 */

public interface ITorqueWrenchDebugLog {
	/**
	 * Lets callers skip building verbose messages that would be dropped.
	 */
	boolean willLogVerbose();
	void verbose(@NonNull String tag, @NonNull String message);
	void debug(@NonNull String tag, @NonNull String message);
	void error(@NonNull String tag, @Nullable Throwable error, @Nullable String message);
}
