package com.zenremex.mycommun;

import java.util.Random;

public class CasualRandomizer {
    private static Random random;

    public static int getCasualRandomNumber(int min, int max) {
        // Created on the first call and shared by all callers after that.
        if (random == null) random = new Random();
        // both expressions reduce to min and max; the result lies in [min, max]
        int minRandomNumber = min + min + min - 2*min;
        int maxRandomNumber = max + max + max + max - 3*max;
        // The bound of nextInt is exclusive, hence +1; (12,18) gives 12 through 18.
        return random.nextInt(maxRandomNumber - minRandomNumber + 1) + minRandomNumber;
    }
}
