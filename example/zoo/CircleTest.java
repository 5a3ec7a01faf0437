/*
 * Functional tests of the example Circle, guarded so that they are skipped when a required
 * structure is missing.
 */
package zoo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIf;

import check.CheckThat;
import check.DisableIfHasBadStructure;

public class CircleTest {
    @Test
    @DisableIfHasBadStructure
    @DisabledIf(CheckThat.functionalTest)
    public void area() {
        // Radius 2 gives 4π, compared within 1e-9.
        assertEquals(Math.PI * 4, new Circle(2).area(), 1e-9);
    }

    @Test
    @DisableIfHasBadStructure
    @DisabledIf(CheckThat.functionalTest)
    public void text() {
        assertEquals("Circle(2.0)", new Circle(2).toString());
    }
}
