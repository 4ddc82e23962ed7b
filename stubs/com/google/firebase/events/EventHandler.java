package com.google.firebase.events;

/**
 * Stand-in for Firebase's event handler: gets the events of the type it is subscribed to.
 */
public interface EventHandler<T> {
   void handle(Event<T> event);
}
