// Stand-in for TextDrawable's ColorGenerator (com.amulyakhare.textdrawable.util): a palette; getColor gives the same
// colour for the same key, getRandomColor any of them.
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Picks a colour from a fixed list, by the key's hash (floorMod keeps negative hashes in range) or
 * at random.
 */
public class ColorGenerator {
    public static final ColorGenerator DEFAULT = new ColorGenerator(Arrays.asList(
            0xff1e88e5, 0xff43a047, 0xfffb8c00, 0xff8e24aa, 0xffe53935, 0xff00897b, 0xff6d4c41, 0xff3949ab));
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3, 0xff009688, 0xff4caf50,
            0xffff9800, 0xff795548, 0xff607d8b));

    private final List<Integer> colors;
    private final Random random = new Random();

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getRandomColor() {
        return colors.get(random.nextInt(colors.size()));
    }

    public int getColor(Object key) {
        return colors.get(Math.floorMod(key.hashCode(), colors.size()));
    }
}
