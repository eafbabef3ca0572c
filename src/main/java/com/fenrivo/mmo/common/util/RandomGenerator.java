/*
 * Static helpers for uniform and weighted random picks. Each call that needs a Random creates a
 * new one, and the weighted methods use Math.random. The two weighted methods share one algorithm
 * and differ only in key type.
 */
package com.fenrivo.mmo.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomGenerator {

    public static boolean nextBoolean() {
        Random random = new Random();
        return random.nextBoolean();
    }

    public static int nextInt(int max){
        Random random = new Random();
        return random.nextInt(max);
    }

    /**
     * The weights are summed, r is drawn in [0,total), and entries are walked while their weights
     * accumulate; the first entry whose running sum reaches r wins. For {a:1,b:3}, total is 4;
     * r=2.5 passes a (1) and picks b (4). A null or empty map returns null. If all weights are
     * zero, r is 0 and the first entry is returned.
     */
    public static String getRandomString(HashMap<String, Integer> sounds){

        if(sounds != null) {
            double completeWeight = 0.0;

            for (Integer weight : sounds.values()) {
                completeWeight += weight.intValue();
            }

            double r = Math.random() * completeWeight;
            double countWeight = 0.0D;

            for (Map.Entry<String, Integer> pair : sounds.entrySet()) {
                countWeight += pair.getValue().intValue();
                if (countWeight >= r) {
                    return pair.getKey();
                }
            }
        }

        return null;
    }


    public static String getRandomString(List<String> strings){
        // An empty list makes nextInt(0) throw IllegalArgumentException.
        return strings.get(RandomGenerator.nextInt(strings.size()));
    }
    public static String getRandomString(Set<String> strings){
        Random randomGenerator = new Random();
        // An empty set throws here. Otherwise the iterator is advanced index times, so a pick
        // costs up to the size of the set.
        int index = randomGenerator.nextInt(strings.size());

        Iterator<String> iter = strings.iterator();
        for (int i = 0; i < index; i++) {
            iter.next();
        }

        return iter.next();
    }

    /**
     * This uses the same cumulative-weight walk as the String version, keyed by Integer.
     */
    public static Integer getRandomItem(HashMap<Integer, Integer> items){

        if(items != null) {
            double completeWeight = 0.0;

            for (Integer weight : items.values()) {
                completeWeight += weight.intValue();
            }

            double r = Math.random() * completeWeight;
            double countWeight = 0.0D;

            for (Map.Entry<Integer, Integer> pair : items.entrySet()) {
                countWeight += pair.getValue().intValue();
                if (countWeight >= r) {
                    return pair.getKey();
                }
            }
        }

        return null;
    }
}
