/*
 * Bluetooth implementation of ITorqueWrench. Static helpers scan for or connect to a device and
 * hand back a wrench. Each request method builds a transaction object and sends it through
 * performTransaction. Only one transaction is current at a time: performTransaction disposes the
 * previous one, points the shared message listener at the new transaction's response consumer and
 * error handler, then writes the request text with a CRLF terminator. Replies flow back from the
 * communicator through a buffered reader and interpreter into that listener, which routes them to
 * the transaction, whose callbacks are wrapped into Result objects for the caller.
 */
package uk.co.elririx.hardware.torquewrench;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import uk.co.elririx.cpbluetoothandroid.DefaultBluetoothInterpreter;
import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothBufferedReader;
import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.ConnectionOptions;
import uk.co.elririx.cpbluetoothandroid.bluetooth.DeviceDescription;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;
import uk.co.elririx.hardware.torquewrench.commands.CalibrationDateTransaction;
import uk.co.elririx.hardware.torquewrench.commands.ChangeTargetTransaction;
import uk.co.elririx.hardware.torquewrench.commands.FactoryConfigTransaction;
import uk.co.elririx.hardware.torquewrench.commands.GetReadingNumberTransaction;
import uk.co.elririx.hardware.torquewrench.commands.GetToolSettingsTransaction;
import uk.co.elririx.hardware.torquewrench.commands.ITorqueWrenchTransaction;
import uk.co.elririx.hardware.torquewrench.commands.LiveStreamTransaction;
import uk.co.elririx.hardware.torquewrench.commands.SetToolSettingTransaction;
import uk.co.elririx.hardware.torquewrench.commands.TorqueTargetTransaction;
import uk.co.elririx.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;

public class TorqueWrench implements ITorqueWrench{

	/**
	 * Line terminator appended to every request and given to the listener as its end-of-line
	 * pattern.
	 */
	private static final String crLf = "\r\n";
	/**
	 * Service and characteristic identifiers that DeviceDescription() bundles for scanning and
	 * connecting.
	 */
	public static final UUID TORQUE_WRENCH_SERVICE = UUID.fromString("1d5688de-866d-3aa4-ec46-a1bddb37ecf6");
	public static final UUID TORQUE_WRENCH_READ_CHARACTERISTIC = UUID.fromString("AF20FBAC-2518-4998-9AF7-AF42540731B3");
	public static final UUID TORQUE_WRENCH_WRITE_CHARACTERISTIC = UUID.fromString("AF20FBAC-2518-4998-9AF7-AF42540731B3");

	/**
	 * The last transaction passed to performTransaction, kept so it can be disposed when a new
	 * request starts or on disconnect; it is not set back to null afterwards.
	 */
	@Nullable
	private ITorqueWrenchTransaction currentTransaction;
	@NonNull
	private final IBluetoothCommunicator bluetoothCommunicator;
	/**
	 * Shared across all transactions; performTransaction re-targets this one listener rather than
	 * creating a new one.
	 */
	@NonNull
	private final TorqueWrenchMessageListener torqueWrenchMessageListener;

	public static DeviceDescription DeviceDescription(){
		return new DeviceDescription(TORQUE_WRENCH_SERVICE, TORQUE_WRENCH_READ_CHARACTERISTIC, TORQUE_WRENCH_WRITE_CHARACTERISTIC);
	}

	/**
	 * Installs the caller's logger globally through BluetoothLogger, adapted by
	 * TorqueWrenchDebugLog; setDebugLog replaces the same global instance.
	 */
	public static void SetLogger(ITorqueWrenchDebugLog logger){
		BluetoothLogger.SetInstance(new TorqueWrenchDebugLog(logger));
	}

	public static void ConnectToFirstFoundDevice(@NonNull Context context, @NonNull TorqueWrenchConnectCallback callback){
		ConnectToFirstFoundDevice(context, null, callback);
	}

	/**
	 * Takes the application context, which lives as long as the process, before handing it to the
	 * scan. The callback is invoked after the connect attempt finishes, with either a wrench or an
	 * error.
	 */
	public static void ConnectToFirstFoundDevice(@NonNull Context context, @Nullable ConnectionOptions options, @NonNull TorqueWrenchConnectCallback callback){
		@NonNull Context appContext = context.getApplicationContext();

		// Scanning is stopped in the first callback, whether it reports a device or an error, so
		// the first reported device is the one connected.
		BluetoothCommunicator.Scan(appContext, DeviceDescription(), (device, scanError, stoppedScanner) -> {
			// always stop scanning
			stoppedScanner.stop();
			if (scanError != null){
				// tell the callback that we errored
				callback.connected(null, scanError);
			} else {
				// device scanned, connect to it
				Connect(device, options, callback);
			}
		});
	}

	public static void Connect(@NonNull IBluetoothDevice bluetoothDevice, @NonNull TorqueWrenchConnectCallback callback) {
		Connect(bluetoothDevice, null, callback);
	}

	public static void Connect(@NonNull IBluetoothDevice bluetoothDevice, @Nullable ConnectionOptions options, @NonNull TorqueWrenchConnectCallback callback) {

		// A fresh communicator per call; the wrench is built only after connect reports no error,
		// so this path never hands back an unconnected wrench.
		BluetoothCommunicator bluetoothCommunicator = new BluetoothCommunicator(bluetoothDevice);

		bluetoothCommunicator.connect(options, (errorIfAny) -> {
			if (errorIfAny != null) {
				callback.connected(null, errorIfAny);
			} else {
				TorqueWrench torqueWrench = new TorqueWrench(bluetoothCommunicator);
				callback.connected(torqueWrench, null);
			}
		});
	}

	/**
	 * Wraps the device in a new communicator without calling connect on it.
	 */
	public TorqueWrench(@NonNull IBluetoothDevice device){
		this(new BluetoothCommunicator(device));
	}

	public TorqueWrench(@NonNull IBluetoothCommunicator bluetoothCommunicator){
		this.bluetoothCommunicator = bluetoothCommunicator;
		torqueWrenchMessageListener = new TorqueWrenchMessageListener(crLf);
		// Incoming bytes pass through the buffered reader and interpreter before reaching the
		// message listener, which forwards them to whichever transaction is current.
		this.bluetoothCommunicator.setBluetoothListener(
				new BluetoothBufferedReader(
						new DefaultBluetoothInterpreter(true,
								torqueWrenchMessageListener)
				)
		);
	}

	@Override
	public void setConnectionStateListener(@Nullable IBluetoothCommunicator.ReConnectionStateChangedCallback listener) {
		bluetoothCommunicator.setReConnectionStateListener(listener);
	}

	/**
	 * Sets a global logger, not one per wrench, so it affects every instance and replaces anything
	 * installed by SetLogger.
	 */
	@Override
	public void setDebugLog(IBluetoothDebugLog debugLog) {
		BluetoothLogger.SetInstance(debugLog);
	}

	@Override
	public void setTorqueTarget(@NonNull TorqueTarget torqueTarget, @NonNull ResultReceiver<TorqueTarget> resultReceiver) {

		performTransaction(new TorqueTargetTransaction(torqueTarget,
				wrapSuccess(resultReceiver),
				wrapError(resultReceiver)
		));
	}

	@Override
	public void getFactoryConfig(@NonNull ResultReceiver<FactoryConfig> resultReceiver) {
		performTransaction(new FactoryConfigTransaction(wrapSuccess(resultReceiver), wrapError(resultReceiver)));
	}

	/**
	 * Derived from the factory config: it issues a FactoryConfigTransaction, maps a success to its
	 * serial number, and passes errors through unchanged.
	 */
	@Override
	public void getSerialNumber(@NonNull ResultReceiver<String> resultReceiver) {
		getFactoryConfig(result -> {
			if (result.isErrored()) {
				resultReceiver.receivedResult(new Result<>(this, null, result.getError()));
			} else {
				resultReceiver.receivedResult(new Result<>(this, result.getResult().getSerialNumber(), null));
			}
		});
	}

	/**
	 * Adapts a caller's receiver into the transaction's success callback by wrapping each parsed
	 * value in a Result with no error.
	 */
	private <T> ITorqueWrenchMessageConsumer.ParsedMessageReceiver<T> wrapSuccess(@NonNull ResultReceiver<T> resultReceiver){
		return t -> {
			resultReceiver.receivedResult(new Result<>(this, t, null));
		};
	}

	/**
	 * The failure counterpart: the throwable becomes a Result with a null value, so the caller
	 * sees errors through the same receiver.
	 */
	private <T> TorqueWrenchMessageListener.ErrorHandler wrapError(@NonNull ResultReceiver<T> resultReceiver){
		return throwable -> {
			resultReceiver.receivedResult(new Result<>(this, null, throwable));
		};
	}

	@Override
	public void startLiveStream(@NonNull ResultReceiver<TorqueLiveStreamResponse> resultReceiver) {
		performTransaction(new LiveStreamTransaction(wrapSuccess(resultReceiver), wrapError(resultReceiver)));
	}

	@Override
	public void getCalibrationDate(@NonNull ResultReceiver<CalibrationDate> resultReceiver) {
		performTransaction(new CalibrationDateTransaction(wrapSuccess(resultReceiver), wrapError(resultReceiver)));
	}

	@Override
	public void changeTarget(@NonNull ChangeTargetTransaction.ChangeTargetDirection direction, @NonNull ResultReceiver<TorqueTarget> resultReceiver) {
		performTransaction(new ChangeTargetTransaction(direction, wrapSuccess(resultReceiver), wrapError(resultReceiver)));
	}

	@Override
	public void getReadingNumber(@NonNull ResultReceiver<GetReadingNumberResponse> resultReceiver) {
		performTransaction(new GetReadingNumberTransaction(wrapSuccess(resultReceiver), wrapError(resultReceiver)));
	}

	@Override
	public void setToolSetting(@NonNull SetToolSettingTransaction.SetToolCommand command, @NonNull ResultReceiver<String> resultReceiver) {
		performTransaction(new SetToolSettingTransaction(command, wrapSuccess(resultReceiver), wrapError(resultReceiver)));
	}

	@Override
	public void getToolSettings(@NonNull ResultReceiver<ToolSettings> resultReceiver) {
		performTransaction(new GetToolSettingsTransaction(wrapSuccess(resultReceiver), wrapError(resultReceiver)));
	}

	@Override
	public void performTransaction(@NonNull ITorqueWrenchTransaction transaction) {
		// The old transaction is disposed and the listener re-targeted before the write, so
		// replies arriving from here on go to the new transaction's consumer and error handler.
		disposeCurrentTransaction();
		currentTransaction = transaction;
		torqueWrenchMessageListener.prepareTransaction(transaction);

		// For example, a request string "ABC" is sent as five bytes: A, B, C, CR, LF.
		String transactionString = transaction.getRequestString() + crLf;

		Log.d("write", "Writing request " + transactionString);

		bluetoothCommunicator.write(transactionString.getBytes());
	}

	@Override
	public void disposeCurrentTransaction() {
		// Only transactions implementing Disposable are released, and only if not already
		// disposed; any other kind is simply replaced.
		if (currentTransaction != null && currentTransaction instanceof Disposable) {
			Disposable disposable = (Disposable) currentTransaction;
			if (!disposable.isDisposed()) {
				disposable.dispose();
			}
		}
	}

	@Override
	public void disconnect(){
		// Releases the pending transaction before dropping the link.
		disposeCurrentTransaction();
		bluetoothCommunicator.disconnect();
	}

	@Override
	public boolean isConnected(){
		return bluetoothCommunicator.isConnected();
	}

	/**
	 * Connect and ConnectToFirstFoundDevice pass exactly one non-null argument: a wrench on
	 * success, or the error with a null wrench.
	 */
	@FunctionalInterface
	public interface TorqueWrenchConnectCallback {
		void connected(@Nullable ITorqueWrench torqueWrench, @Nullable Throwable errorIfAny);
	}
}
