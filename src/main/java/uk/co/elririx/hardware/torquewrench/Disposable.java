/*
 * Marks objects that can be released once and asked whether they already were.
 */
package uk.co.elririx.hardware.torquewrench;

public interface Disposable {
	void dispose();
	boolean isDisposed();
}
