/*
 * Measures wall-clock millisecond intervals: construction or start records the start, and stop
 * records the end and returns the timer so a report can be chained.
 */
package cc.catalysts.eeuro.test;

public class Timer {
    long start;
    long end;

    public Timer() {
        start();
    }

    public void start() {
        start = System.currentTimeMillis();
    }

    public Timer stop() {
        end = System.currentTimeMillis();
        return this;
    }

    public void println(String s) {
        System.out.println(s + ": " + (end - start) + " ms");
    }

    public long getElapsedMs() {
        return end - start;
    }
}
