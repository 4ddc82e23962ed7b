package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map.Entry;

/**
 * The runnable that hands one event to one subscriber through EventBus.handleEvent, on the
 * subscriber's executor.
 */
final class EventDelivery implements Runnable {
   private final Entry entry;
   private final Event event;

   private EventDelivery(Entry entry, Event event) {
      this.entry = entry;
      this.event = event;
   }

   static Runnable create(Entry entry, Event event) {
      return new EventDelivery(entry, event);
   }

   @Override
   public final void run() {
      EventBus.handleEvent(this.entry, this.event);
   }
}
