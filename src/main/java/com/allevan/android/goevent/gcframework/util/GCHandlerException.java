/*
 * Defines a checked exception that keeps the underlying cause together with a message.
 */
package com.allevan.android.goevent.gcframework.util;

/** A server answer that a handler could not parse. */
public class GCHandlerException extends Exception {

   public GCHandlerException(String message, Throwable cause) {
      super(message, cause);
   }
}
