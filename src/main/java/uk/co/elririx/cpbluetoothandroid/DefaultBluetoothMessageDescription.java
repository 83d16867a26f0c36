/*
 * Describes a message as ending at a line feed, or at a carriage return then line feed, for
 * BluetoothBufferedReader to detect. The constructor leaves exactly one of endMessageByte and
 * endMessageBytes non-null, and messageLength and customMessageCheck return null, so the reader's
 * end-of-line checks always decide.
 */
package uk.co.elririx.cpbluetoothandroid;

import androidx.annotation.Nullable;

import java.util.List;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IMessageDescription;

/**
 * Default implementation of {@link IMessageDescription} which uses an end of line sequence, i.e. "\n" by default
 * or "\r\n".
 */
public class DefaultBluetoothMessageDescription implements IMessageDescription {

    private static final byte lf = 10;
    private static final byte[] crLf = new byte[]{13, 10};

    @Nullable
    private final Byte endMessageByte;
    @Nullable
    private final byte[] endMessageBytes;


    public DefaultBluetoothMessageDescription() {
        endMessageByte = lf;
        endMessageBytes = null;
    }

    public DefaultBluetoothMessageDescription(boolean isLineFeed) {
        if (isLineFeed) {
            endMessageByte = lf;
            endMessageBytes = null;
        } else {
            // A null single byte makes the reader move on to its check for the two-byte sequence.
            endMessageByte = null;
            endMessageBytes = crLf;
        }
    }

    @Nullable
    @Override
    public Byte endMessageByte() {
        return endMessageByte;
    }

    @Nullable
    @Override
    public byte[] endMessageBytes() {
        return endMessageBytes;
    }

    @Override
    public int maxMessageLength() {
        // BluetoothBufferedReader rejects and clears its buffer once it holds more than this many
        // bytes.
        return 10000000;
    }

    @Nullable
    @Override
    public Integer messageLength() {
        return null;
    }

    @Nullable
    @Override
    public MessageCheckResult customMessageCheck(List<Byte> bytes) {
        return null;
    }
}
