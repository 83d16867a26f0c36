package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uses bluetooth message description to build up a buffer of bytes and passes up to the interpreter when a message is available.
 */
public class BluetoothBufferedReader implements IBluetoothListener {

    /**
     * The decision taken after each received chunk.
     */
    public enum BufferActionResult {
        CONTINUE_BUFFERING, //Continue buffering since the end of message has not yet been received.
        READY_FOR_MESSAGE, //Message has been fully received so now ready to send to the interpreter
        REJECT_BUFFER //Something has gone wrong and the buffer should be rejected
    }

    class BufferRejected extends Exception {}

    @NonNull
    private final ArrayList<Byte> m_buffer;
    @NonNull
    private final IBluetoothInterpreter m_interpreter;

    public BluetoothBufferedReader(@NonNull IBluetoothInterpreter messageInterpreter) {
        this.m_interpreter = messageInterpreter;
        // 4096 is only an initial capacity; the list grows as needed.
        m_buffer = new ArrayList<>(4096);
    }

    @Override
    public void onReceivedBytes(@NonNull byte[] bytes) {

        // The check runs once per chunk, after all of its bytes are added. A message is everything
        // buffered up to and including the chunk that holds the terminator.
        for (byte b : bytes) {
            m_buffer.add(b);
        }

        BufferActionResult bufferAction = bufferActionResult();
        switch (bufferAction) {

            case CONTINUE_BUFFERING:
                // do nothing
                break;

            case REJECT_BUFFER:
                m_buffer.clear();
                // The buffer is emptied before the error is reported, so the next chunk starts a
                // new message.
                m_interpreter.receivedError(new BufferRejected());
                break;

            case READY_FOR_MESSAGE:
                // A copy is passed, so clearing the buffer afterwards leaves the interpreter's
                // list intact.
                List<Byte> message = getBufferCopy();
                m_interpreter.received(message);
                m_buffer.clear();
                break;
        }

    }

    @Override
    public void onError(@NonNull Throwable e) {
        m_interpreter.receivedError(e);
    }

    @NonNull
    private BufferActionResult bufferActionResult() {

        //If no description then it is not possible to describe the message therefore treat as ready for message.
        IMessageDescription messageDesc = m_interpreter.messageDescription();
        // With no description, every chunk is delivered as its own message.
        if (messageDesc == null) {
            return BufferActionResult.READY_FOR_MESSAGE;
        }

        // The limit is strict: a buffer of exactly maxMessageLength bytes still goes on to the end
        // checks.
        if (m_buffer.size() > messageDesc.maxMessageLength()) {
            return BufferActionResult.REJECT_BUFFER;
        }

        // Precedence is single byte, then byte sequence, then fixed length, then custom check. The
        // first non-null rule decides.
        Byte messageByte = messageDesc.endMessageByte();
        if (messageByte != null) {
            return bufferHasEndMessageByte(messageByte) ? BufferActionResult.READY_FOR_MESSAGE : BufferActionResult.CONTINUE_BUFFERING;
        }

        byte[] messageBytes = messageDesc.endMessageBytes();
        if (messageBytes != null) {
            return bufferHasEndMessageBytes(messageBytes) ? BufferActionResult.READY_FOR_MESSAGE : BufferActionResult.CONTINUE_BUFFERING;
        }

        Integer messageLength = messageDesc.messageLength();
        if (messageLength != null) {
            // Uses >=, so a buffer that overshoots messageLength is delivered whole, not split.
            return m_buffer.size() >= messageLength ? BufferActionResult.READY_FOR_MESSAGE : BufferActionResult.CONTINUE_BUFFERING;
        }

        IMessageDescription.MessageCheckResult customCheckResult = messageDesc.customMessageCheck(getBufferCopy());
        // A null custom result counts as ready.
        if (customCheckResult == null) {
            return BufferActionResult.READY_FOR_MESSAGE;
        }

        return customCheckResult.toBufferActionResult();
    }


    private boolean bufferHasEndMessageBytes(@NonNull byte[] bytesToCheck) {
        if (m_buffer.isEmpty()) return false;

        // Box the bytes so they can be matched against the buffer contents.
        List<Byte> endBytes = new ArrayList<>(bytesToCheck.length);
        for (byte b : bytesToCheck) {
            endBytes.add(b);
        }

        // Matches the sequence anywhere in the buffer, not only at its end.
        return Collections.indexOfSubList(m_buffer, endBytes) != -1;
    }

    private boolean bufferHasEndMessageByte(@NonNull Byte byteToCheck) {
        if (m_buffer.isEmpty()) return false;

        // Fast path for the usual case, where the terminator is the last byte of the chunk.
        if (m_buffer.get(m_buffer.size() - 1).byteValue() == byteToCheck.byteValue())
            return true;

        for (int i = (m_buffer.size() - 1); i >= 0; --i) {
            if (m_buffer.get(i).byteValue() == byteToCheck.byteValue())
                return true;
        }

        return false;
    }

    @NonNull
    private List<Byte> getBufferCopy() {
        // Shallow copy of the current buffer contents.
        return new ArrayList<>(m_buffer);
    }

}
