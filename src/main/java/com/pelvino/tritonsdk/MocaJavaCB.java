/*
 * Declares the single Callback hook that hands subclasses an XML string.
 */
package com.pelvino.tritonsdk;

abstract class MocaJavaCB {
	
	protected abstract void Callback(String xml);
}
