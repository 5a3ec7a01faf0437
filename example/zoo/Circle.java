/*
 * Holds a circle's radius and derives its area as pi times the radius squared, plus a text form.
 */
package zoo;

public class Circle {
    private double r;

    public Circle(double r) {
        this.r = r;
    }

    public double getR() {
        return r;
    }

    public double area() {
        return Math.PI * r * r;
    }

    @Override
    public String toString() {
        return "Circle(" + r + ")";
    }
}
