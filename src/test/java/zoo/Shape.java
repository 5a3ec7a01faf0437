/*
 * Abstract parent of the fixture Circle that holds a settable name and orders shapes by comparing
 * their areas with Double.compare.
 */
package zoo;

public abstract class Shape implements Comparable<Shape> {
    private String name;

    public Shape(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract double area();

    @Override
    public int compareTo(Shape other) {
        return Double.compare(area(), other.area());
    }
}
