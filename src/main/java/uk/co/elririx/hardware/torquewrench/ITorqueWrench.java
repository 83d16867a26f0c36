/*
 * Defines the asynchronous API of a connected torque wrench. Each request method takes a
 * ResultReceiver and returns at once. The answer arrives later, wrapped in a Result that carries
 * either a value or an error, together with the wrench that produced it. Callers can use the typed
 * request methods or pass a ready-made transaction to performTransaction.
 */
package uk.co.elririx.hardware.torquewrench;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;
import uk.co.elririx.hardware.torquewrench.commands.ChangeTargetTransaction;
import uk.co.elririx.hardware.torquewrench.commands.ITorqueWrenchTransaction;
import uk.co.elririx.hardware.torquewrench.commands.SetToolSettingTransaction;
import uk.co.elririx.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;

public interface ITorqueWrench {

	void setConnectionStateListener(@Nullable IBluetoothCommunicator.ReConnectionStateChangedCallback listener);
	void setDebugLog(IBluetoothDebugLog debugLog);

	void setTorqueTarget(@NonNull TorqueTarget torqueTarget, @NonNull ResultReceiver<TorqueTarget> resultReceiver);

	void changeTarget(@NonNull ChangeTargetTransaction.ChangeTargetDirection direction, @NonNull ResultReceiver<TorqueTarget> resultReceiver);
	void getFactoryConfig(@NonNull ResultReceiver<FactoryConfig> resultReceiver);
	void getSerialNumber(@NonNull ResultReceiver<String> resultReceiver);

	void startLiveStream(@NonNull ResultReceiver<TorqueLiveStreamResponse> resultReceiver);
	void getCalibrationDate(@NonNull ResultReceiver<CalibrationDate> resultReceiver);

	void getReadingNumber(@NonNull ResultReceiver<GetReadingNumberResponse> resultReceiver);

	void setToolSetting(@NonNull SetToolSettingTransaction.SetToolCommand command, @NonNull ResultReceiver<String> resultReceiver);
	void getToolSettings(@NonNull ResultReceiver<ToolSettings> resultReceiver);

	/**
	 * Runs a caller-built transaction. In TorqueWrench, starting a transaction disposes the
	 * previous one, so replies go to the latest request.
	 */
	void performTransaction(@NonNull ITorqueWrenchTransaction transaction);
	void disposeCurrentTransaction();

	void disconnect();
	boolean isConnected();

	/**
	 * Outcome of one request. The constructor is package-private, so only this package creates
	 * results.
	 */
	class Result<T> {
		@NonNull private final ITorqueWrench m_torqueWrench;
		@Nullable private final T m_result;
		@Nullable private final Throwable m_error;

		Result(@NonNull ITorqueWrench torqueWrench, @Nullable T result, @Nullable Throwable error){
			m_torqueWrench = torqueWrench;
			m_result = result;
			m_error = error;
		}

		@NonNull public ITorqueWrench getTorqueWrench() {
			return m_torqueWrench;
		}

		@Nullable
		public T getResult() {
			return m_result;
		}

		@Nullable
		public Throwable getError() {
			return m_error;
		}

		/**
		 * Error and result are checked independently, so a Result built with neither set reports
		 * false for both.
		 */
		public boolean isErrored(){
			return getError() != null;
		}

		public boolean hasResult(){
			return getResult() != null;
		}
	}

	/**
	 * A single-method callback, so callers can pass a lambda.
	 */
	@FunctionalInterface
	interface ResultReceiver<T> {
		void receivedResult(Result<T> result);
	}
}
