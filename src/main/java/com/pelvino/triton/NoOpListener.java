/*
 * Implements ChatUiHelper.ScribbleListener without declaring any methods of its own.
 */
package com.pelvino.triton;

class NoOpListener implements ChatUiHelper.ScribbleListener {
}
