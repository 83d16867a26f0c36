package uk.co.elririx.cpbluetoothandroid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothInterpreter;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IMessageDescription;

/**
 * Default implementation of {@link IBluetoothInterpreter}
 * <p/>
 * Uses a simple end of line sequence to identify the end of a message: a line feed by default, or optionally
 * carriage return line feed.
 */
public class DefaultBluetoothInterpreter implements IBluetoothInterpreter {

    /**
     * Callbacks from the buffered reader. A message is the whole buffer at the moment its
     * terminator arrived, so it still ends with the end-of-line bytes, and it can carry bytes that
     * followed the terminator in the same chunk.
     */
    public interface IMessageListener {
        void receivedError(@NonNull Throwable e);

        void receivedMessage(@NonNull List<Byte> message);
    }

    @NonNull
    private final IMessageListener m_messageListener;
    @NonNull
    private final DefaultBluetoothMessageDescription m_defaultBluetoothDescription;

    public DefaultBluetoothInterpreter(@NonNull IMessageListener listener) {
        m_messageListener = listener;
        // The no-argument description ends messages on a single line feed.
        m_defaultBluetoothDescription = new DefaultBluetoothMessageDescription();
    }

    /***
     * @param isLineFeed true if just line feed should be used to determine the end of a message, false for
     *                   carriage return line feed.
     */
    public DefaultBluetoothInterpreter(boolean isLineFeed ,@NonNull IMessageListener listener) {
        m_messageListener = listener;
        m_defaultBluetoothDescription = new DefaultBluetoothMessageDescription(isLineFeed);
    }

    @Nullable
    @Override
    public IMessageDescription messageDescription() {
        return m_defaultBluetoothDescription;
    }

    @Override
    public void received(@NonNull List<Byte> message) {
        // Passed on unchanged; the list is a copy the reader no longer touches.
        m_messageListener.receivedMessage(message);
    }

    @Override
    public void receivedError(@NonNull Throwable e) {
        m_messageListener.receivedError(e);
    }

}
