/*
 * Checks that lookupAndCollect hands each property name with a supplier to the callback, visiting
 * a nested bean's properties before the bean's own property. It also checks that no getter runs
 * while collecting, that a null bean yields no names, and that a self-referencing type is expanded
 * only once.
 */
package com.ly.train.component.abtest.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClassPropertiesCollectorLookupTest {

    public static class Card {
        int reads;
        public int getLevel() { reads++; return 3; }
    }

    public static class User {
        int reads;
        Card card = new Card();
        public Card getCard() { reads++; return card; }
        public String getCity() { reads++; return "Shanghai"; }
    }

    public static class Node {
        public Node getNext() { return null; }
        public int getValue() { return 1; }
    }

    @Test
    public void testVisitsNestedPropertiesFirstAndReadsLazily() {
        User user = new User();
        Map<String, Supplier> visited = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order in which names are handed over.
        ClassPropertiesCollectorLookup.lookupAndCollect(user, (name, val) -> visited.put(name, val) == null ? 0 : 1);
        assertEquals(Arrays.asList("level", "card", "city"), new ArrayList<>(visited.keySet()));
        assertEquals(0, user.reads + user.card.reads);
        assertEquals(3, visited.get("level").get());
        // Reading level once calls getCard once and getLevel once, so user.reads and card.reads
        // each go to 1.
        assertEquals(1, user.reads);
        assertEquals(1, user.card.reads);

        List<String> none = new ArrayList<>();
        ClassPropertiesCollectorLookup.lookupAndCollect(null, (name, val) -> none.add(name) ? 0 : 1);
        assertEquals(0, none.size());

        // A type that holds itself is flattened once, not without end.
        ClassPropertiesCollectorLookup.lookupAndCollect(new Node(), (name, val) -> none.add(name) ? 0 : 1);
        // The inner Node's next and value come first, with that next left unexpanded, then the
        // outer next and value.
        assertEquals(Arrays.asList("next", "value", "next", "value"), none);
    }
}
