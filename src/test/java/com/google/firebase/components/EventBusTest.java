package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;

public class EventBusTest {

   @Test
   public void deliversEventsToHandlersOfTheirTypeOnTheirExecutorsAfterDispatch() {
      final List<String> delivered = new ArrayList<>();
      final List<Runnable> later = new ArrayList<>();
      Executor direct = Runnable::run;
      EventBus bus = new EventBus(direct);
      EventHandler<String> first = event -> delivered.add("first " + event.getPayload());
      bus.subscribe(String.class, first);
      bus.subscribe(String.class, later::add, event -> delivered.add("second " + event.getPayload()));
      bus.subscribe(Integer.class, event -> delivered.add("number " + event.getPayload()));

      bus.publish(new Event<>(String.class, "a"));
      assertEquals(0, delivered.size());
      bus.dispatchPendingEvents();
      assertEquals(Arrays.asList("first a"), delivered);
      assertEquals(1, later.size());
      later.get(0).run();
      assertEquals(Arrays.asList("first a", "second a"), delivered);

      bus.unsubscribe(String.class, first);
      bus.publish(new Event<>(Integer.class, 7));
      bus.publish(new Event<>(String.class, "b"));
      assertEquals(Arrays.asList("first a", "second a", "number 7"), delivered);
      assertEquals(2, later.size());
   }
}
