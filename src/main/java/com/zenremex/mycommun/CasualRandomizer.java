/*
 * Returns a uniform random int from min to max inclusive; for example, (12,18) yields one of seven
 * values.
 */
package com.zenremex.mycommun;

import java.util.Random;

public class CasualRandomizer {
    private static Random random;

    public static int getCasualRandomNumber(int min, int max) {
        if (random == null) random = new Random();
        return random.nextInt(max - min + 1) + min;
    }
}
