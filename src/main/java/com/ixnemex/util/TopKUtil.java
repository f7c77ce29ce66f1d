package com.ixnemex.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// counts the values of one field and gives back the k most frequent ones
public class TopKUtil {

    private final int k;

    private final Map<String, Long> frequencies = new HashMap<>();

    public TopKUtil(final int k) {
        this.k = k;
    }

    public void add(final String value) {
        frequencies.merge(value, 1L, Long::sum);
    }

    public List<Item> getTopK() {
        final var items = new ArrayList<Item>(frequencies.size());

        frequencies.forEach((value, frequency) -> items.add(new Item(value, frequency)));

        items.sort(Comparator.comparingLong(Item::getFrequency).reversed());

        return items.size() > k ? items.subList(0, k) : items;
    }

    public static final class Item {

        private final String value;

        private final long frequency;

        private Item(final String value, final long frequency) {
            this.value = value;
            this.frequency = frequency;
        }

        public String getValue() {
            return value;
        }

        public long getFrequency() {
            return frequency;
        }
    }
}
