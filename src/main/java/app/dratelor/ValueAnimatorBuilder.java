/*
 * Collects keyframe tracks for one Cell and turns them into an ObjectAnimator. The float tracks
 * set the "progress" property and the int tracks set "alpha". The animator finds the matching
 * setter on the Cell for each property name. Add the tracks, the duration and the interpolator
 * first; build() then reads all of them at once.
 */
package app.dratelor;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Cell's animator from keyframes: float values drive its progress, int values its alpha.
 */
class ValueAnimatorBuilder {
    private final Cell cell;
    /**
     * Each add call appends one track, so calling the same add method twice gives two tracks for
     * one property.
     */
    private final List<PropertyValuesHolder> tracks = new ArrayList<>();
    private long duration;
    private Interpolator interpolator;

    ValueAnimatorBuilder(Cell cell) {
        this.cell = cell;
    }

    ValueAnimatorBuilder addFloatValues(float[] fractions, Float[] values) {
        // The fractions and values are paired by index, so fractions needs at least as many
        // entries as values; e.g. fractions {0, 1} with values {0f, 1f} go from 0 to 1.
        Keyframe[] frames = new Keyframe[values.length];
        for (int i = 0; i < values.length; i++) {
            frames[i] = Keyframe.ofFloat(fractions[i], values[i]);
        }
        tracks.add(PropertyValuesHolder.ofKeyframe("progress", frames));
        return this;
    }

    ValueAnimatorBuilder addIntValues(float[] fractions, Integer[] values) {
        Keyframe[] frames = new Keyframe[values.length];
        for (int i = 0; i < values.length; i++) {
            frames[i] = Keyframe.ofInt(fractions[i], values[i]);
        }
        tracks.add(PropertyValuesHolder.ofKeyframe("alpha", frames));
        return this;
    }

    ValueAnimatorBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    ValueAnimatorBuilder setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    ValueAnimator build() {
        // The animator runs every track collected so far; no track is removed after build, so a
        // second build gets the same tracks again.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(cell, tracks.toArray(new PropertyValuesHolder[0]));
        // A duration that was never set stays 0.
        animator.setDuration(duration);
        // A null interpolator gives linear timing in ValueAnimator.
        animator.setInterpolator(interpolator);
        return animator;
    }
}
