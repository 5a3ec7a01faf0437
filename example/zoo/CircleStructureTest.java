/*
 * Structural checks on the example Circle, each asserting one member's presence, type, visibility
 * or kind through the CheckThat fluent API. Each UsedInFunctionalTests annotation names the
 * functional tests that depend on that check succeeding.
 */
package zoo;

import static check.CheckThat.*;
import static check.CheckThat.Condition.*;

import org.junit.jupiter.api.Test;

import check.UsedInFunctionalTests;

public class CircleStructureTest {
    @Test
    @UsedInFunctionalTests("area")
    public void fieldR() {
        theClass("zoo.Circle").hasField("r: double").thatIs(VISIBLE_TO_NONE, INSTANCE_LEVEL).thatHas(GETTER);
    }

    /**
     * Both the area and text functional tests depend on this constructor.
     */
    @Test
    @UsedInFunctionalTests({"area", "text"})
    public void constructor() {
        theClass("zoo.Circle").hasConstructor(withParams("double")).thatIs(VISIBLE_TO_ALL);
    }

    @Test
    @UsedInFunctionalTests("area")
    public void methodArea() {
        theClass("zoo.Circle").hasMethod("area", withNoParams()).thatIs(VISIBLE_TO_ALL).thatReturns("double");
    }

    @Test
    @UsedInFunctionalTests("text")
    public void textualRepresentation() {
        theClass("zoo.Circle").has(TEXTUAL_REPRESENTATION);
    }
}
