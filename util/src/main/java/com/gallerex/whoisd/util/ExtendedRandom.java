/*
 * Draws integers from one of two ranges, picking the second range with probability p percent. One
 * Random makes that choice and the other draws the value. Each range is half-open: a1 + nextInt(a2
 * - a1) yields a1 through a2-1, and equal bounds return that bound.
 */
package com.gallerex.whoisd.util;

import java.util.Random;

public class ExtendedRandom {
    private Random random1 = new Random();
    private Random random2 = new Random();
    private int a1;
    private int a2;
    private int b1;
    private int b2;
    private double p;
    
    /**
     * All fields stay zero, so nextInt() returns 0 through the shortcut below.
     */
    public ExtendedRandom() {
    }
    
    public ExtendedRandom(int a1, int a2, int b1, int b2, double p) {
        if ((p<0) || (p>100) || (a1<0) || (a2<0) || (b1<0) || (b2<0) || (a1>a2) || (b1>b2)) {
            throw new IllegalArgumentException("Parameters are not accomplish to condition \"a1<0 && a2>=0 && b1>=0 && b2>=0 && a1<=a2 &&  b1 <= b2 && p>=0 && p<=100\"");
        }
        this.a1 = a1;
        this.a2 = a2;
        this.b1 = b1;
        this.b2 = b2;
        this.p = p;
    }
    
    public int nextInt() {
        return nextInt(a1, a2, b1, b2, p);
    }
    
    public int nextInt(int a1, int a2, int b1, int b2, double p) {
        // This shortcut runs before validation.
        if (a1 == a2 && p == 0) return a1;
        if ((p<0) || (p>100) || (a1<0) || (a2<0) || (b1<0) || (b2<0) || (a1>a2) || (b1>b2)) {
            throw new IllegalArgumentException("Parameters are not accomplish to condition \"a1>=0 && a2>=0 && b1>=0 && b2>=0 && a1<=a2 &&  b1 <= b2 && p>=0 && p<=100\"");
        }
        double d = random1.nextDouble();
        // d lies in [0,1), so with p = 25 the b range is taken when d < 0.25, about a quarter of
        // the time.
        if (d >= (p/100)) {
            if (a1 != a2)
                return a1 + random2.nextInt(a2 - a1);
            else
                return a1;
        } else {
            if (b1 != b2)
                return b1 + random2.nextInt(b2 - b1);
            else
                return b1;
        }
    }
    
    /**
     * a1 > a2 is not checked here and gives a negative bound, which Random.nextInt rejects with
     * IllegalArgumentException.
     */
    public int nextInt(int a1, int a2) {
        if (a1 == a2) return a1;
        if ((a1<0) || (a2<0)) {
            throw new IllegalArgumentException("Parameters are not accomplish to condition \"a1<0 && a2>=0 && b1>=0 && b2>=0 && a1<=a2 &&  b1 <= b2 && p>=0 && p<=100\"");
        }
        return a1 + random2.nextInt(a2 - a1);
    }
}
