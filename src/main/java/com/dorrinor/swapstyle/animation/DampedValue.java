/*
 * Eases an integer toward a fixed target. start records the starting point, its distance from the
 * target and a velocity. getValue then returns the target plus that distance, which shrinks with
 * the milliseconds elapsed since start. The side of the target is kept in direction, so the stored
 * distance is never negative.
 */
package com.dorrinor.swapstyle.animation;

public class DampedValue {
    private double velocity;
    private double initialDistance;
    private double damping;
    private double lastValue = 0;
    private long startTime;
    private double target;
    private int direction = 1;
    private long lastTime;

    public DampedValue(double damping, int initialValue) {
        this.damping = damping;
        this.target = initialValue;
    }

    public int getValue() {
        long now = System.currentTimeMillis();

        // A second call in the same millisecond returns early.
        if (now == lastTime) {
            return (int) (target + direction * lastValue);
        }

        // Damping is per millisecond. Before any start call startTime is 0, so with a positive
        // damping t is huge, the factor becomes 0 and the target itself comes back.
        double t = now - startTime;

        // the distance to the target decays like a critically damped spring
        double result = initialDistance + (velocity + damping * initialDistance) * t;
        result *= Math.exp(-damping * t);

        lastValue = result;
        lastTime = now;

        return (int) (target + direction * result);
    }

    public void start(int from, float initialVelocity) {
        if (from > target) {
            direction = 1;
        } else {
            direction = -1;
        }

        startTime = System.currentTimeMillis();
        lastTime = startTime;
        initialDistance = Math.abs(from - target);
        lastValue = initialDistance;
        velocity = initialVelocity;
    }
}
