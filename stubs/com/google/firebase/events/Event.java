package com.google.firebase.events;

/**
 * Stand-in for Firebase's event: a payload and the type it is published under.
 */
public class Event<T> {
   private final Class<T> type;
   private final T payload;

   public Event(Class<T> type, T payload) {
      this.type = type;
      this.payload = payload;
   }

   public Class<T> getType() {
      return type;
   }

   public T getPayload() {
      return payload;
   }
}
