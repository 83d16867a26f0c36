/*
 * Contract for turning one decoded text reply into a typed value. consume parses the string and
 * passes the result to the receiver given by setResultReceiver, or throws.
 * TorqueWrenchMessageListener catches anything thrown and sends it to the transaction's error
 * handler.
 */
package uk.co.elririx.hardware.torquewrench;

import androidx.annotation.NonNull;

public interface ITorqueWrenchMessageConsumer<ParsedMessage> {

	@FunctionalInterface
	interface ParsedMessageReceiver<ParsedMessage> {
		void received(@NonNull ParsedMessage message);
	}

	class MessageParseException extends Exception {
		public MessageParseException(String message){
			super(message);
		}
	}

	class NoBodyException extends MessageParseException {
		public NoBodyException(){
			super("No body in message");
		}
	}

	class BodyParseException extends MessageParseException {
		public BodyParseException(@NonNull String unparsedString){
			super("Could not parse body from response: " + unparsedString);
		}
	}

	void consume(@NonNull String message) throws Throwable;

	void setResultReceiver(@NonNull ParsedMessageReceiver<ParsedMessage> parsedMessageReceiver);
}
