/*
 * Receives complete messages from the Bluetooth interpreter, decodes them as UTF-8 text and hands
 * them to the response consumer of the current transaction. prepareTransaction must be called
 * before a request is written so its reply reaches the right consumer. The consumer and the error
 * handler are replaced together each time.
 */
package uk.co.elririx.hardware.torquewrench;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.List;

import uk.co.elririx.cpbluetoothandroid.DefaultBluetoothInterpreter;
import uk.co.elririx.hardware.torquewrench.commands.ITorqueWrenchTransaction;

public class TorqueWrenchMessageListener implements DefaultBluetoothInterpreter.IMessageListener{

	@NonNull private String m_eolPattern;
	/**
	 * Both stay null until the first prepareTransaction, and until then incoming messages and
	 * errors are dropped.
	 */
	@Nullable private ITorqueWrenchMessageConsumer m_messageConsumer = null;
	@Nullable private ErrorHandler m_errorHandler = null;

	@FunctionalInterface
	public interface ErrorHandler {
		void receivedError(Throwable throwable);
	}

	TorqueWrenchMessageListener(@NonNull String eolPattern){
		m_eolPattern = eolPattern;
	}

	public void prepareTransaction(@NonNull ITorqueWrenchTransaction transaction){
		prepareTransaction(transaction.getResponseConsumer(), transaction.getErrorHandler());
	}

	public void prepareTransaction(@Nullable ITorqueWrenchMessageConsumer messageConsumer, @Nullable ErrorHandler errorHandler) {
		m_messageConsumer = messageConsumer;
		m_errorHandler = errorHandler;
	}

	@Override
	public void receivedMessage(@NonNull List<Byte> bytes) {
		// Copies the boxed byte list into an array so it can be decoded; an empty list gives an
		// empty string.
		byte[] contents = new byte[bytes.size()];
		for (int i = 0; i < bytes.size(); i++){
			contents[i] = bytes.get(i);
		}
		String responseString = new String(contents, Charset.forName("UTF-8"));

		if (m_messageConsumer != null) {
			try {
				m_messageConsumer.consume(responseString);
			} catch (Throwable throwable) {
				// Parse failures from the consumer take the same path as link errors, ending at
				// the transaction's error handler.
				receivedError(throwable);
			}
		}
	}

	@Override
	public void receivedError(@NonNull Throwable throwable) {
		if (m_errorHandler != null) {
			m_errorHandler.receivedError(throwable);
		}
	}
}
