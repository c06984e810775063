/*
 * A Thread subclass whose only member is a shared, mutable delay that starts at 15.
 */
package app.draw;

public final class Ticker extends Thread {
    public static int delay = 15;
}
