/*
 * Wraps one public color string in a Serializable object for Java object streams.
 */
package com.dorvolio;

import java.io.Serializable;

public class ChooseColor implements Serializable {
    public String color;

    @Override
    public String toString() {
        // A null color shows as color='null'.
        return "ChooseColor{" +
                "color='" + color + '\'' +
                '}';
    }

    public ChooseColor(String color) {
        this.color = color;
    }
}
