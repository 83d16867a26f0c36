/*
 * Tests TorqueWrench end to end against the TorqueWrenchDevice stub over the Bluetooth layer, and
 * separately feeds raw reply text to two parsers. The first test connects twice, once to the first
 * found device and once to a device picked from a scan. It then works through the calls in order:
 * factory config, targets, a live stream with its final result, reading number, calibration date,
 * tool settings, an idle transaction and disconnect. Every callback pushes into a blocking queue.
 * The connect and call helpers turn each asynchronous answer into a return value and fail on any
 * error.
 */
package uk.co.elririx.hardware.torquewrench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.elririx.stubs.Waiting.waitFor;
import static uk.co.elririx.stubs.Waiting.take;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;
import uk.co.elririx.hardware.torquewrench.commands.ChangeTargetTransaction;
import uk.co.elririx.hardware.torquewrench.commands.IdleTransaction;
import uk.co.elririx.hardware.torquewrench.commands.SetToolSettingTransaction;
import uk.co.elririx.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.hardware.torquewrench.models.OkResponse;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.hardware.torquewrench.models.TorqueFinalResultResponse;
import uk.co.elririx.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.hardware.torquewrench.models.Unit;
import uk.co.elririx.hardware.torquewrench.parsers.FactoryConfigParser;
import uk.co.elririx.hardware.torquewrench.parsers.TorqueLiveStreamParser;
import uk.co.elririx.stubs.TorqueWrenchDevice;

@RunWith(RobolectricTestRunner.class)
public class TorqueWrenchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyCallReturnsWhatTheWrenchComputed() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        // Only debug messages are kept, so the test can look for the line the scan logs.
        TorqueWrench.SetLogger(new ITorqueWrenchDebugLog() {
            public boolean willLogVerbose() { return false; }
            public void verbose(@NonNull String tag, @NonNull String message) { }
            public void debug(@NonNull String tag, @NonNull String message) { log.add(message); }
            public void error(@NonNull String tag, @Nullable Throwable error, @Nullable String message) { }
        });
        // The stub's serial, firmware version and calibration date are the values the factory
        // config and calibration calls must report back.
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(context, "TW-1", "00:11:22:33:44:55", "SN1001");
        wrench.setFirmwareVersion("2.50");
        Date calibrated = new GregorianCalendar(2024, Calendar.MARCH, 15).getTime();
        wrench.setCalibrationDate(calibrated);

        // The first found device, by scan
        ITorqueWrench first = connect(cb -> TorqueWrench.ConnectToFirstFoundDevice(context, cb));
        assertEquals("SN1001", call(first::getSerialNumber));
        first.disconnect();
        // Disconnect completes asynchronously, so the test waits until isConnected turns false.
        waitFor(() -> !first.isConnected());
        assertTrue(log.stream().anyMatch(m -> m.contains("Found device 00:11:22:33:44:55")));

        // A device picked from a scan
        BlockingQueue<IBluetoothDevice> found = new LinkedBlockingQueue<>();
        // The scanner is stopped at the first device, so only one device is queued.
        BluetoothCommunicator.Scan(context, TorqueWrench.DeviceDescription(), (device, error, scanner) -> {
            scanner.stop();
            found.add(device);
        });
        IBluetoothDevice device = take(found);
        assertEquals("TW-1", device.getName());
        ITorqueWrench torqueWrench = connect(cb -> TorqueWrench.Connect(device, cb));
        assertTrue(torqueWrench.isConnected());

        FactoryConfig config = call(torqueWrench::getFactoryConfig);
        assertEquals("SN1001", config.getSerialNumber());
        assertEquals("2.50", config.getVersionNumber());

        // The returned target echoes what was set: 10 N·m, not in audit mode, 2 readings.
        TorqueTarget ten = call(cb -> torqueWrench.setTorqueTarget(new TorqueTarget(Unit.NEWTON_METER, 0, 0, 10f, false, 2), cb));
        assertEquals(10f, ten.getFinalTorqueValue(), 0);
        assertEquals(2, ten.getNumberOfReadings());
        assertEquals(Unit.NEWTON_METER, ten.getUnit());
        // A second target, 20 N·m in audit mode with 1 reading. PREVIOUS then moves back to the 10
        // N·m target, and NEXT returns to 20.
        TorqueWrenchTest.<TorqueTarget>call(cb -> torqueWrench.setTorqueTarget(new TorqueTarget(Unit.NEWTON_METER, 0, 0, 20f, true, 1), cb));
        TorqueTarget previous = call(cb -> torqueWrench.changeTarget(ChangeTargetTransaction.ChangeTargetDirection.PREVIOUS, cb));
        assertEquals(10f, previous.getFinalTorqueValue(), 0);
        assertFalse(previous.isInAuditMode());
        TorqueTarget next = call(cb -> torqueWrench.changeTarget(ChangeTargetTransaction.ChangeTargetDirection.NEXT, cb));
        assertEquals(20f, next.getFinalTorqueValue(), 0);
        assertTrue(next.isInAuditMode());
        // One more NEXT moves past 20 N·m back to the 10 N·m, 2-reading target. The live result
        // and reading-number checks below rely on that target.
        TorqueWrenchTest.<TorqueTarget>call(cb -> torqueWrench.changeTarget(ChangeTargetTransaction.ChangeTargetDirection.NEXT, cb));

        // Live samples rise to the applied torque, then the final result is judged against 10 N·m
        BlockingQueue<ITorqueWrench.Result<TorqueLiveStreamResponse>> stream = new LinkedBlockingQueue<>();
        torqueWrench.startLiveStream(stream::add);
        // Torque is applied only once the stub is streaming, so no samples are produced before the
        // listener is active.
        waitFor(wrench::isStreaming);
        // The stub rises to 10.4 in four equal steps of 2.6: 2.6, 5.2, 7.8 and 10.4.
        wrench.applyTorque(10.4f);
        List<Float> live = new ArrayList<>();
        TorqueFinalResultResponse result = null;
        // A stream result may carry live data, a final response or both. The loop collects every
        // live sample and stops at the first final response.
        while (result == null) {
            ITorqueWrench.Result<TorqueLiveStreamResponse> r = take(stream);
            assertFalse(r.isErrored());
            if (r.getResult().getTorqueLiveData() != null) live.add(r.getResult().getTorqueLiveData().getTorque());
            result = r.getResult().getFinalResponse();
        }
        // Disposing the streaming transaction ends it before the next call is sent.
        torqueWrench.disposeCurrentTransaction();
        assertEquals(List.of(2.6f, 5.2f, 7.8f, 10.4f), live);
        assertEquals(10.4f, result.getTorque(), 0.001);
        // 10.4 is judged acceptable against the 10 N·m target. It is reading 1 of 2, so it is not
        // the last.
        assertTrue(result.isTorqueOk());
        assertEquals(1, result.getReadingNumber());
        assertFalse(result.isLastReading());

        GetReadingNumberResponse reading = call(torqueWrench::getReadingNumber);
        assertEquals(1, reading.currentReadingNumber);
        assertEquals(2, reading.totalNumberOfReadingsForTarget);

        CalibrationDate date = call(torqueWrench::getCalibrationDate);
        assertEquals(calibrated, date.calibrationDate);

        // setToolSetting answers with the value it set. The settings then show the new high limit,
        // while the low limit and vibrate keep the stub's values.
        assertEquals("8.5", TorqueWrenchTest.<String>call(cb -> torqueWrench.setToolSetting(new SetToolSettingTransaction.SetToolCommand(ToolSettings.Key.TorqueHighLimit, "8.5"), cb)));
        ToolSettings settings = call(torqueWrench::getToolSettings);
        assertEquals(8.5f, settings.torqueHighLimit, 0);
        assertEquals(5f, settings.torqueLowLimit, 0);
        assertTrue(settings.isVibrateOn);
        // A tool-lock code past the known statuses is refused as a body it can't parse
        TorqueWrenchTest.<String>call(cb -> torqueWrench.setToolSetting(new SetToolSettingTransaction.SetToolCommand(ToolSettings.Key.TorqueLock, "3"), cb));
        BlockingQueue<ITorqueWrench.Result<ToolSettings>> locked = new LinkedBlockingQueue<>();
        // A raw queue is used here because call would fail on the expected error instead of
        // returning it.
        torqueWrench.getToolSettings(locked::add);
        assertTrue(take(locked).getError() instanceof ITorqueWrenchMessageConsumer.BodyParseException);

        BlockingQueue<OkResponse> idle = new LinkedBlockingQueue<>();
        // The transaction is sent directly through performTransaction; the arrival of an
        // OkResponse shows it completed.
        torqueWrench.performTransaction(new IdleTransaction(idle::add, null));
        take(idle);

        torqueWrench.disconnect();
        waitFor(() -> !torqueWrench.isConnected());
    }

    @Test
    public void parsersTakeEachReplyAfreshAndWithoutDelay() throws Throwable {
        // A second factory config reply gives its own values
        List<FactoryConfig> configs = new ArrayList<>();
        FactoryConfigParser factoryConfig = new FactoryConfigParser();
        factoryConfig.setResultReceiver(configs::add);
        for (String serial : new String[]{"SN1", "SN2"}) {
            // Each reply is a block of "Key: value" lines ending in CRLF. Two replies to one
            // parser give two results, and the second carries its own serial.
            factoryConfig.consume("Serial: " + serial + "\r\nPart: TW-200\r\nVersion: 2.42\r\nWireless: BLE\r\nCapacity: 200\r\n");
        }
        assertEquals("SN2", configs.get(1).getSerialNumber());

        // Fifty live samples that arrive together are all parsed within a second; disposal holds
        TorqueLiveStreamParser live = new TorqueLiveStreamParser();
        List<TorqueLiveStreamResponse> samples = new CopyOnWriteArrayList<>();
        live.setResultReceiver(samples::add);
        // All fifty lines arrive in one chunk. The one-second sleep is the time allowed to parse
        // every sample, and the later 300 ms sleep is the time allowed for disposal to take
        // effect.
        live.consume("RE:D:1.00\r\n".repeat(50));
        Thread.sleep(1000);
        assertEquals(50, samples.size());
        live.dispose();
        Thread.sleep(300);
        assertTrue(live.isDisposed());
    }

    private static ITorqueWrench connect(Consumer<TorqueWrench.TorqueWrenchConnectCallback> connect) throws InterruptedException {
        BlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        // The queue gets the error if there is one, otherwise the wrench. String.valueOf puts the
        // error into the failure message.
        connect.accept((torqueWrench, error) -> connected.add(error != null ? error : torqueWrench));
        Object outcome = take(connected);
        assertTrue(String.valueOf(outcome), outcome instanceof ITorqueWrench);
        return (ITorqueWrench) outcome;
    }

    /**
     * T is inferred from the assignment. Callers that discard the result name it explicitly, as in
     * TorqueWrenchTest.<TorqueTarget>call.
     */
    private static <T> T call(Consumer<ITorqueWrench.ResultReceiver<T>> call) throws InterruptedException {
        BlockingQueue<ITorqueWrench.Result<T>> results = new LinkedBlockingQueue<>();
        call.accept(results::add);
        ITorqueWrench.Result<T> result = take(results);
        assertNull(result.getError());
        return result.getResult();
    }

}
