/*
 * Fixture class that CheckThatTest inspects, giving each kind of member a case to check: a public
 * static final constant, private fields with a getter for r only, a public and a private
 * constructor, a static varargs method declaring a checked exception, a generic method, and
 * overrides.
 */
package zoo;

import java.io.IOException;
import java.util.List;

@Marker
public class Circle extends Shape implements Drawable {
    public static final int SIDES = 0;
    private String label;
    private double r;

    public Circle(String name) throws IOException {
        super(name);
    }

    private Circle(String label, double r) {
        super(label);
        this.r = r;
    }

    public double getR() {
        return r;
    }

    @Override
    public double area() {
        return Math.PI * r * r;
    }

    public static int sum(int[] values, String... labels) throws Oops {
        return values.length;
    }

    public <T> void addAll(List<T> items) {
    }

    @Override
    public void draw() {
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object other) {
        return other == this;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
