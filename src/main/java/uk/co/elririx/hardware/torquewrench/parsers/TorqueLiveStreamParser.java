package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;
import uk.co.elririx.hardware.torquewrench.Disposable;
import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.TorqueLiveStreamResponse;

/**
 * Turns the wrench's live-stream text into TorqueLiveStreamResponse results. Chunks are buffered
 * until a full "\r\n"-terminated line exists, then parsed one at a time on a background thread.
 */
@SuppressWarnings("WeakerAccess")
public class TorqueLiveStreamParser implements ITorqueWrenchMessageConsumer<TorqueLiveStreamResponse>, Disposable
{
    @NonNull
    private final ReadInitialResponseParser m_initialResponseParser = new ReadInitialResponseParser();
    @NonNull
    private final TargetResponseParser m_targetResponseParser = new TargetResponseParser();
    @NonNull
    private final TorqueResultResponseParser m_liveStreamParser = new TorqueResultResponseParser();
    @NonNull
    private final TorqueFinalResultResponseParser m_finalResultParser = new TorqueFinalResultResponseParser();
    @Nullable
    private TorqueWrenchMessageListener.ErrorHandler m_errorHandler = null;
    @NonNull
    private Thread m_messageParseThread;
    @NonNull
    private final Queue<Message> m_messageQueue = new ArrayDeque<>();
    // Allow long messages to be constructed after recieving multiple parts over bluetooth.
    @NonNull
    private final StringBuilder m_buffer = new StringBuilder();
    @NonNull
    private final Object m_lock = new Object();

    public TorqueLiveStreamParser()
    {
        // The thread starts in the constructor and runs until dispose() interrupts it, so every
        // instance must be disposed.
        m_messageParseThread = new Thread(() -> {
            while (!m_messageParseThread.isInterrupted())
            {
                // Wait for some messages.
                try
                {
                    // A pass sleeps 100 ms only when the queue is empty, so a backlog is handled
                    // without a wait before each message.
                    if (m_messageQueue.isEmpty())
                    {
                        Thread.sleep(100);
                    }
                }
                catch (InterruptedException e)
                {
                    logError(e, "Thread was interrupted while sleeping");
                    // The sleep cleared the interrupt flag, which isDisposed reads, so it is set again.
                    Thread.currentThread().interrupt();
                    // An interrupt during the sleep ends the thread here, so the "finished" log
                    // below is skipped on that path.
                    return;
                }

                Message msg = null;

                // The queue is filled under the same lock in parseBuffer, and ArrayDeque is not
                // thread-safe by itself.
                synchronized (m_lock)
                {
                    msg = m_messageQueue.poll();
                }

                if (msg == null)
                {
                    continue;
                }

                try
                {
                    parseMessage(msg);
                }
                catch (Throwable t)
                {
                    // Throwable is caught so that one bad line does not stop the thread for all
                    // later messages.
                    logError(t, "Error parsing message: " + msg.toString() + ". Error is: " + t.getMessage());

                    // Read once into a local so that a concurrent setErrorHandler(null) cannot
                    // clear it between the check and the call.
                    TorqueWrenchMessageListener.ErrorHandler handler = m_errorHandler;
                    if (handler != null)
                    {
                        handler.receivedError(t);
                    }
                }
            }

            logVerbose("Parse thread has finished");
        });

        m_messageParseThread.start();
    }

    @Override
    public void consume(@NonNull String message)
    {
        log("TorqueLiveStreamParser Received message " + message);
        // Messages can come in many parts. We'll assume all messages end in \r\n.
        // Create a list of messages by splitting the messag on \r\n.
        // Then add the last message to a buffer builder.
        m_buffer.append(message);
        parseBuffer();
    }

    @Override
    public void setResultReceiver(@NonNull ParsedMessageReceiver<TorqueLiveStreamResponse> receiver)
    {
        // Only live-stream and final results reach the receiver. The initial and target parsers
        // get no receiver here, so their lines are consumed silently.
        m_liveStreamParser.setResultReceiver(result -> receiver.received(new TorqueLiveStreamResponse(result)));
        m_finalResultParser.setResultReceiver(result -> receiver.received(new TorqueLiveStreamResponse(result)));
    }

    @Override
    public void dispose()
    {
        log("Disposing live stream parser");
        m_messageParseThread.interrupt();
    }

    @Override
    public boolean isDisposed()
    {
        return m_messageParseThread.isInterrupted();
    }

    public void setErrorHandler(@Nullable TorqueWrenchMessageListener.ErrorHandler handler)
    {
        m_errorHandler = handler;
    }

    private void parseBuffer()
    {
        String fullMessage = m_buffer.toString();

        // split drops trailing empty strings, so "12\r\n" gives {"12"} and a buffer of only "\r\n"
        // gives zero entries. Empty lines in the middle, as in "a\r\n\r\nb", are still queued as
        // "".
        String[] messages = fullMessage.split("\r\n");

        // Quick check. If there are no messages just return.
        // The buffer holds only line ends, so it is emptied.
        if (messages.length == 0)
        {
            m_buffer.setLength(0);
            return;
        }

        // In example m_buffer = 234\r\n4321\r\nb
        // messages array = {"234", "4321", "b"}
        if (fullMessage.endsWith("\r\n"))
        {
            synchronized (m_lock)
            {
                for (String messContent : messages)
                {
                    addMessageToQueue(messContent);
                }
            }

            // Empty out the buffer. Next messages are new.
            // Set to 0 to avoid unnecessary memory allocation.
            m_buffer.setLength(0);
        }
        else
        {
            // Example: "234\r\n43" queues "234" and keeps "43". A buffer with no "\r\n" is put
            // back unchanged and nothing is queued.
            synchronized (m_lock)
            {
                // Reset buffer to empty string
                m_buffer.setLength(0);

                // Last part of the split string is an incomplete message.
                // We'll just add that back into a blank buffer
                m_buffer.append(messages[messages.length - 1]);

                // Put the rest of the values in the queue to parse.
                for (int i = 0; i < messages.length - 1; i++)
                {
                    addMessageToQueue(messages[i]);
                }
            }
        }
    }

    private void addMessageToQueue(String content)
    {
        log("Adding message to queue: " + content);
        m_messageQueue.add(new Message(content));
    }

    /**
     * The first parser that does not throw wins, so order matters. The live-stream parser rejects
     * anything without its prefix. An exception from a result receiver also counts as a failure,
     * and the next parser is then tried.
     */
    private void parseMessage(Message msg) throws Throwable
    {
        log("TorqueLiveStreamParser.parseMessage trying to parse message: " + msg.toString());

        // We don't know what type of message this is. We'll try all
        // until 1 succeeds.

        // Try to parse a live result
        try
        {
            logVerbose("Trying to parse live stream");
            m_liveStreamParser.consume(msg.message);
            return;
        }
        catch (Exception e)
        {
            logVerbose("Failed to parse live stream");
        }

        // Try to parse the response after sending the read initial result
        try
        {
            logVerbose("Trying to parse ok an   d target received response");
            m_initialResponseParser.consume(msg.message);
            return;
        }
        catch (Exception ignored)
        {
            logVerbose("Failed to parse ok and target received response");
        }

        // Try to parse the target response
        try
        {
            logVerbose("Trying to parse target response");
            m_targetResponseParser.consume(msg.message);
            return;
        }
        catch (Exception ignored)
        {
            logVerbose("Failed to parse target response");
        }

        // Try to parse a final result. If it throws an exception then nothing can pase
        // the result and we're done.
        logVerbose("Trying to parse final result");
        // This exception is not caught here; it reaches the parse thread's error handler.
        m_finalResultParser.consume(msg.message);
        logVerbose("Successfully parsed final result");
    }

    private void logVerbose(@NonNull String message)
    {
        getLogger().verbose(getTag(), message);
    }

    private void log(@NonNull String message)
    {
        // hashCode tells apart log lines from several parser instances.
        getLogger().debug(getTag(), "Parser instance: " + hashCode() + ".\n\n\t" + message);
    }

    private void logError(@NonNull Throwable t, @NonNull String message)
    {
        getLogger().error(getTag(), t, "Parser instance: " + hashCode() + ".\n\n\t" + message);
    }

    private String getTag()
    {
        return this.getClass().getSimpleName();
    }

    private IBluetoothDebugLog getLogger()
    {
        return BluetoothLogger.GetInstance();
    }

    /**
     * The random id links the queue log line with the parse log lines for the same message.
     */
    private class Message
    {
        @NonNull
        private UUID id;
        @NonNull
        private String message;

        Message(@NonNull String message)
        {
            id = UUID.randomUUID();
            this.message = message;
        }

        @Override
        public String toString()
        {
            String msg = "Id: " + id.toString() + " \n";
            msg += " Message: " + message;
            return msg;
        }
    }
}
