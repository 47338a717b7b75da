package com.byazt.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class with codes. */
@Retention(RetentionPolicy.CLASS)
public @interface Marker {
    int[] codes();
}
