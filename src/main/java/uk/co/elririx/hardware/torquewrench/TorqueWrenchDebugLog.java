/*
 * Bridges the two logging interfaces. TorqueWrenchDebugLog presents a caller's
 * ITorqueWrenchDebugLog to the Bluetooth library by forwarding every call unchanged. The nested
 * ConsoleLog goes the other way, offering the library's console logger as an
 * ITorqueWrenchDebugLog.
 */
package uk.co.elririx.hardware.torquewrench;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;

public class TorqueWrenchDebugLog implements IBluetoothDebugLog {

	@NonNull
	private final ITorqueWrenchDebugLog m_torqueWrenchDebugLog;

	/**
	 * Package-private; TorqueWrench.SetLogger creates one when installing a caller's logger.
	 */
	TorqueWrenchDebugLog(@NonNull ITorqueWrenchDebugLog logger){
		m_torqueWrenchDebugLog = logger;
	}

	@Override
	public boolean willLogVerbose() {
		return m_torqueWrenchDebugLog.willLogVerbose();
	}

	@Override
	public void verbose(@NonNull String tag, @NonNull String message) {
		m_torqueWrenchDebugLog.verbose(tag, message);
	}

	@Override
	public void debug(@NonNull String tag, @NonNull String message) {
		m_torqueWrenchDebugLog.debug(tag, message);
	}

	@Override
	public void error(@NonNull String tag, @Nullable Throwable error, @Nullable String message) {
		m_torqueWrenchDebugLog.error(tag, error, message);
	}

	public static class ConsoleLog implements ITorqueWrenchDebugLog {

		private final uk.co.elririx.cpbluetoothandroid.logging.ConsoleLog m_logger;

		/**
		 * The flag goes to the wrapped console logger, and willLogVerbose below reports whatever
		 * that logger returns.
		 */
		public ConsoleLog(boolean willLogVerbose){
			m_logger = new uk.co.elririx.cpbluetoothandroid.logging.ConsoleLog(willLogVerbose);
		}

		@Override
		public void verbose(@NonNull String tag, @NonNull String message) {
			m_logger.verbose(tag, message);
		}

		@Override
		public void debug(@NonNull String tag, @NonNull String message) {
			m_logger.debug(tag, message);
		}

		@Override
		public void error(@NonNull String tag, @Nullable Throwable error, @Nullable String message) {
			m_logger.error(tag, error, message);
		}

		@Override
		public boolean willLogVerbose() {
			return m_logger.willLogVerbose();
		}
	}
}
