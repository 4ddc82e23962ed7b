package com.google.firebase.events;

import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase's event subscriber: handlers by event type, each on an executor.
 */
public interface Subscriber {
   <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

   <T> void subscribe(Class<T> type, EventHandler<? super T> handler);

   <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler);
}
