package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Delivers each event to the handlers subscribed to its exact type, each on its handler's
 * executor; events published before dispatchPendingEvents are queued, not delivered.
 */
class EventBus implements Publisher, Subscriber {
   private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType;
   private final Executor defaultExecutor;
   /**
    * Non-null only until dispatchPendingEvents runs; once null, publish delivers at once.
    */
   private Queue<Event<?>> pendingEvents;

   EventBus(Executor defaultExecutor) {
      this.subscribersByType = new HashMap<>();
      this.pendingEvents = new ArrayDeque<>();
      this.defaultExecutor = defaultExecutor;
   }

   @Override
   public void publish(Event<?> event) {
      Preconditions.checkNotNull(event);
      synchronized(this) {
         // Events are queued until the pending queue has been dispatched
         if (this.pendingEvents != null) {
            this.pendingEvents.add(event);
            return;
         }
      }

      // Iterates outside the lock; ConcurrentHashMap entry sets are weakly consistent, so
      // concurrent subscribe or unsubscribe cannot throw here.
      Iterator<Entry<EventHandler<Object>, Executor>> iterator = this.getSubscribers(event).iterator();

      while(iterator.hasNext()) {
         Entry<EventHandler<Object>, Executor> subscriber = iterator.next();
         subscriber.getValue().execute(EventDelivery.create(subscriber, event));
      }
   }

   // Called from the runnable created by EventDelivery to hand the event to its subscriber
   static void handleEvent(Entry entry, Event event) {
      ((EventHandler) entry.getKey()).handle(event);
   }

   /**
    * Synchronized because the outer HashMap is not thread-safe; returns a live view, not a copy.
    */
   private synchronized Set<Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
      ConcurrentHashMap<EventHandler<Object>, Executor> subscribers = this.subscribersByType.get(event.getType());
      return subscribers == null ? Collections.<Entry<EventHandler<Object>, Executor>>emptySet() : subscribers.entrySet();
   }

   @Override
   public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(executor);
      // The per-type map is created on first subscribe for that type.
      if (!this.subscribersByType.containsKey(type)) {
         this.subscribersByType.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
      }

      ((ConcurrentHashMap)this.subscribersByType.get(type)).put(handler, executor);
   }

   @Override
   public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
      this.subscribe(type, this.defaultExecutor, handler);
   }

   @Override
   public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      if (this.subscribersByType.containsKey(type)) {
         ConcurrentHashMap<EventHandler<Object>, Executor> subscribers = this.subscribersByType.get(type);
         subscribers.remove(handler);
         // Dropping the empty map makes later publishes of this type find no entry and deliver
         // nothing.
         if (subscribers.isEmpty()) {
            this.subscribersByType.remove(type);
         }

      }
   }

   /**
    * Can run only once; later calls find the queue null and do nothing.
    */
   final void dispatchPendingEvents() {
      Queue<Event<?>> pending = null;
      synchronized(this) {
         if (this.pendingEvents != null) {
            pending = this.pendingEvents;
            // Nulled before replay so publish below delivers directly instead of re-queueing.
            this.pendingEvents = null;
         }
      }

      if (pending != null) {
         Iterator<Event<?>> iterator = pending.iterator();

         while(iterator.hasNext()) {
            Event<?> event = iterator.next();
            this.publish(event);
         }
      }

   }
}
