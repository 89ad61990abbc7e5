package com.melmenex.b2c.nstoreb2c.utils;

import java.util.ArrayList;
import java.util.List;

public class ImageIdRegistry {
    /** An id for each index that pictureIndex reaches (0 to 98); the id at index i is i. */
    public static final List<Integer> imageIds = new ArrayList<>();

    static {
        for (int i = 0; i < 99; i++) {
            imageIds.add(i);
        }
    }
}
