package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Rules a buffered reader uses to decide when received bytes form a complete message: fixed
 * length, end byte or bytes, maximum length, or a custom check.
 */
public interface IMessageDescription {
    enum MessageCheckResult {
        VALID_MESSAGE,
        MESSAGE_NOT_READY,
        INVALID_MESSAGE;

        @NonNull
        public BluetoothBufferedReader.BufferActionResult toBufferActionResult() {
            switch (this) {
                case VALID_MESSAGE: return BluetoothBufferedReader.BufferActionResult.READY_FOR_MESSAGE;
                case MESSAGE_NOT_READY: return BluetoothBufferedReader.BufferActionResult.CONTINUE_BUFFERING;
                case INVALID_MESSAGE: return BluetoothBufferedReader.BufferActionResult.REJECT_BUFFER;
            }
            // Unreachable for the three constants, but Java requires a return after a switch
            // statement over an enum. Any other case falls back to rejecting the buffer.
            return BluetoothBufferedReader.BufferActionResult.REJECT_BUFFER;
        }
    }

    /**
     * Defines the length of the message in Bytes
     *
     * @return Length of message
     */
    @Nullable Integer messageLength();

    /**
     * Maximum length of a message in Bytes
     *
     * @return Max length of message
     */
    int maxMessageLength();

    /**
     * The distinct byte used to define that the message is complete
     *
     * @return Last byte of a message
     */
    @Nullable Byte endMessageByte();

    /**
     * The set of distinct bytes used to define that the message is complete.
     * If specified, 'endMessageByte' is ignored.
     *
     * @return Last set of bytes defining end of message
     */
    @Nullable byte[] endMessageBytes();

    /**
     * Custom check of whether the buffered bytes form a valid message.
     *
     * @param bytes Bytes to check
     * @return Message check result
     */
    @Nullable MessageCheckResult customMessageCheck(List<Byte> bytes);
}
