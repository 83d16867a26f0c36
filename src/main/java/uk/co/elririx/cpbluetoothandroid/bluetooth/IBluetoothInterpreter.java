package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Defines methods used to translate the flow of data to and from a communicatable bluetooth device
 */
public interface IBluetoothInterpreter {

    /**
     * Describes the message requirements the interpreter has for full received messages (after it has been buffered)
     */
    @Nullable IMessageDescription messageDescription();

    /**
     * Called by bluetooth device upon receiving data that has met the set message requirements ({@link #messageDescription()})
     *
     * @param bytes List of bytes that contains the received message
     */
    void received(@NonNull List<Byte> bytes);


    /**
     * Used to catch errors that occur when buffering message into loading buffer using data provided by {@link #messageDescription()}
     *
     * @param throwable Error
     */
    void receivedError(@NonNull Throwable throwable);
}
