/*
 * Small zoo types that serve as positive and negative cases for CheckThatTest: an interface with
 * abstract and default methods, two enums, checked and unchecked exceptions, a runtime annotation,
 * and a test class.
 */
package zoo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.jupiter.api.Test;

interface Drawable {
    void draw();

    default String describe() {
        return "drawable";
    }
}

enum Color {
    RED, GREEN;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

enum Mood { happy }

class Oops extends Exception { }

class Boom extends RuntimeException { }

@Retention(RetentionPolicy.RUNTIME)
@interface Marker { }

abstract class Tester {
    @Test
    void testArea() { }

    @Test
    void testScale(double factor) { }

    void testSize() { }
}
