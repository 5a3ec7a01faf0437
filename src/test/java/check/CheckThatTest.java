/*
 * Exercises the CheckThat fluent checks against the fixture types in package zoo, pairing passing
 * chains with the failure messages that contrary claims produce. Each chain records its current
 * subject in the static it, which later lambdas in the same test reuse, so statement order
 * matters. Failures are matched through fails by message substring.
 */
package check;

import static check.CheckThat.*;
import static check.CheckThat.Condition.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CheckThatTest {

    /**
     * Clears the shared subject and pass flag and restores English, so no test's it lambdas act on
     * what an earlier test left.
     */
    @BeforeEach
    void reset() {
        it = null;
        isAllPreviousTestsOK = true;
        Lang.setLang("en");
    }

    /**
     * Accepts any Throwable and matches only a substring of its message; the actual message
     * becomes the failure text when the substring is absent.
     */
    static void fails(String expected, Executable check) {
        String message = assertThrows(Throwable.class, check).getMessage();
        assertTrue(message.contains(expected), message);
    }

    /**
     * Circle extends Shape and implements Drawable, and Shape implements Comparable. Names are
     * fully qualified as arguments but simple in the chained checks.
     */
    @Test
    void classKindAndParents() throws Exception {
        theClass("zoo.Circle", withParent("zoo.Shape"), withInterface("zoo.Drawable"))
                .thatHasParentClass("Shape").thatImplements("Drawable");
        theClass("zoo.Shape", withInterfaces("java.lang.Comparable"));
        theClassWithParent("zoo.Circle", "zoo.Shape");
    }

    /**
     * zoo.Drawable is an interface and zoo.Oops an exception, so theClass rejects both, as it does
     * a missing class.
     */
    @Test
    void classKindAndParentRules() {
        fails("class zoo.Nowhere does not exist", () -> theClass("zoo.Nowhere"));
        fails("zoo.Drawable is not a class", () -> theClass("zoo.Drawable"));
        fails("Class zoo.Oops is not supposed to be an exception", () -> theClass("zoo.Oops"));
        fails("Class zoo.Shape should have zoo.Drawable as the parent class",
                () -> theClass("zoo.Shape", withInterface("zoo.Drawable")));
        fails("Class Circle is not the parent of class zoo.Shape", () -> theClassWithParent("zoo.Shape", "zoo.Circle"));
        fails("The parent class of zoo.Shape is not Circle", () -> theClass("zoo.Shape").thatHasParentClass("Circle"));
        fails("Class zoo.Circle does not implement interface Comparable",
                () -> theClass("zoo.Circle").thatImplements("Comparable"));
    }

    /**
     * Oops extends Exception and Boom extends RuntimeException, so each fails the opposite check.
     */
    @Test
    void exceptions() {
        theCheckedException("zoo.Oops");
        theUncheckedException("zoo.Boom");
        fails("zoo.Boom is not a checked exception", () -> theCheckedException("zoo.Boom"));
        fails("zoo.Oops is not an unchecked exception", () -> theUncheckedException("zoo.Oops"));
    }

    /**
     * draw is abstract and describe is a default method returning String; after the chain, it is
     * describe, so NOT_IMPLEMENTED then fails.
     */
    @Test
    void interfaces() {
        theInterface("zoo.Drawable").hasMethodWithNoParams("draw").thatIs(NOT_IMPLEMENTED, VISIBLE_TO_ALL)
                .hasMethodWithNoParams("describe").thatIs(FULLY_IMPLEMENTED).thatReturns("String");
        fails("method describe must not be implemented", () -> it.thatIs(NOT_IMPLEMENTED));
        fails("zoo.Circle is not an interface", () -> theInterface("zoo.Circle"));
    }

    /**
     * Color holds RED then GREEN: a single name fails the count, BLUE fails membership, and the
     * swapped order fails order. Its lowercase toString does not matter here, while Mood's
     * lowercase constant fails theEnum alone.
     */
    @Test
    void enums() {
        theEnum("zoo.Color").hasEnumElements("RED", "GREEN");
        fails("The element count of enum zoo.Color is wrong", () -> it.hasEnumElements("RED"));
        fails("enum zoo.Color does not contain element BLUE", () -> it.hasEnumElements("RED", "BLUE"));
        fails("enum zoo.Color contains its elements in the wrong order", () -> it.hasEnumElements("GREEN", "RED"));
        fails("Element 'happy' of enum zoo.Mood is not in all caps", () -> theEnum("zoo.Mood"));
    }

    /**
     * r is private, non-static and non-final, with getR but no setter; SIDES is public static
     * final.
     */
    @Test
    void fields() {
        theClass("zoo.Circle").hasField("r: double").thatIs(VISIBLE_TO_NONE, INSTANCE_LEVEL, MODIFIABLE)
                .thatHas(GETTER).thatHasNo(SETTER)
                .hasField("SIDES: int").thatIs(USABLE_WITHOUT_INSTANCE, NOT_MODIFIABLE, VISIBLE_TO_ALL);
    }

    /**
     * The hasField r: double chain leaves it on field r even though the chain fails, so the next
     * two checks apply to that field. Shape.name has setName, so thatHasNo(SETTER) fails.
     */
    @Test
    void fieldRules() {
        theClass("zoo.Circle");
        fails("The type of field Circle.r is not int", () -> it.hasField("r: int"));
        fails("class zoo.Circle is missing field Circle.q", () -> it.hasField("q: int"));
        fails("Missing method (SETTER) for field in class Circle: field Circle.r",
                () -> it.hasField("r: double").thatHas(SETTER));
        fails("field Circle.r must not be modifiable", () -> it.thatIs(NOT_MODIFIABLE));
        fails("Internal error: Wrong check", () -> it.thatHas(TEXTUAL_REPRESENTATION));
        fails("A SETTER method was found for field in class Shape: field Shape.name",
                () -> theClass("zoo.Shape").hasField("name: String").thatHasNo(SETTER));
    }

    /**
     * The fields label and r give the private (String, double) constructor. Shape's (String)
     * constructor is matched by Circle's public one, which declares IOException. Tester declares
     * no constructor, so its default constructor takes the class's package access.
     */
    @Test
    void constructors() throws Exception {
        theClass("zoo.Circle").hasField("label: String").hasField("r: double")
                .hasConstructor(withArgsSimilarToFields()).thatIs(VISIBLE_TO_NONE)
                .hasConstructor(withArgsAsInParent()).thatIs(VISIBLE_TO_ALL).thatThrows("java.io.IOException")
                .hasConstructor(withArgs("String"));
        theClass("zoo.Tester").hasNoArgConstructor().thatIs(VISIBLE_TO_PACKAGE);
    }

    /**
     * The private (String, double) constructor fails VISIBLE_TO_ALL yet stays the subject, so the
     * static-ness and IOException checks are reported against it.
     */
    @Test
    void constructorRules() {
        theClass("zoo.Circle").hasField("r: double");
        fails("Class zoo.Circle needs a constructor with the parameters (double)",
                () -> it.hasConstructor(withArgsSimilarToFields("r")));
        fails("The visibility of constructor Circle.Circle(String,double) is wrong",
                () -> it.hasConstructor(withParams("String", "double")).thatIs(VISIBLE_TO_ALL));
        fails("Invalid condition: should not be invoked on a constructor", () -> it.thatIs(USABLE_WITHOUT_INSTANCE));
        fails("constructor Circle.Circle(String,double) may not throw exception IOException",
                () -> it.thatThrows("java.io.IOException"));
    }

    /**
     * Parameter types are written as array of and vararg of. sum declares Oops, so thatThrows and
     * thatCanRaise both pass, and area overrides Shape's abstract method.
     */
    @Test
    void methods() {
        theClass("zoo.Circle").hasMethod("sum", withParams("array of int", "vararg of String"))
                .thatIs(USABLE_WITHOUT_INSTANCE, VISIBLE_TO_ALL).thatReturns("int").thatThrows("Oops").thatCanRaise("Oops")
                .withTypeParameter("T").hasMethod("addAll", withParams("List of T")).thatReturnsNothing()
                .hasMethodWithNoParams("area").thatIsInheritedFrom("Shape").thatIs(INSTANCE_LEVEL, FULLY_IMPLEMENTED);
    }

    /**
     * area returns double, is public and non-static, declares no exceptions and overrides Shape,
     * so each contrary claim fails. Asking thatThrows about the unchecked Boom is an internal
     * error.
     */
    @Test
    void methodRules() {
        theClass("zoo.Circle");
        fails("class Circle does not contain method Circle.nope()", () -> it.hasMethodWithNoParams("nope"));
        fails("Unknown type: Nowhere", () -> it.hasMethod("sum", withParams("Nowhere")));
        it.hasMethodWithNoParams("area");
        fails("zoo.Circle has wrong return type", () -> it.thatReturns("int"));
        fails("must not have a return value", () -> it.thatReturnsNothing());
        fails("method area needs to be usable without an instance", () -> it.thatIs(USABLE_WITHOUT_INSTANCE));
        fails("The visibility of method Circle.area() is wrong", () -> it.thatIs(VISIBLE_TO_NONE));
        fails("method Circle.area() has to be able to raise exception Oops", () -> it.thatCanRaise("Oops"));
        fails("method Circle.area() may not throw exception Oops", () -> it.thatThrows("Oops"));
        fails("Internal error: Checking for unchecked exception", () -> it.thatThrows("Boom"));
        fails("method Circle.area() needs to be inherited from class Drawable", () -> it.thatIsInheritedFrom("Drawable"));
    }

    /**
     * Circle overrides toString, equals and hashCode but has neither its own compareTo nor a
     * no-arg constructor. Marker has runtime retention, which reflection needs in order to see it,
     * and Shape is abstract.
     */
    @Test
    void classWideRequirements() {
        theClass("zoo.Circle").has(TEXTUAL_REPRESENTATION, EQUALITY_CHECK).hasNo(NATURAL_ORDERING, DEFAULT_CONSTRUCTOR)
                .thatIs(VISIBLE_TO_ALL, FULLY_IMPLEMENTED).thatHasAnnotation("Marker");
        theClass("zoo.Shape").has(NATURAL_ORDERING).hasNo(TEXTUAL_REPRESENTATION).thatIs(NOT_IMPLEMENTED);
        theClass("zoo.Tester").has(DEFAULT_CONSTRUCTOR).thatIs(DEFAULT_CONSTRUCTOR, VISIBLE_TO_PACKAGE);
    }

    /**
     * The second lambda sets it to Circle for the rest of the test; thatIs and has report a
     * missing default constructor alike.
     */
    @Test
    void classWideRules() {
        fails("class Shape must be implemented", () -> theClass("zoo.Shape").thatIs(FULLY_IMPLEMENTED));
        fails("class Circle must not be implemented", () -> theClass("zoo.Circle").thatIs(NOT_IMPLEMENTED));
        fails("class Circle needs to be usable without an instance", () -> it.thatIs(USABLE_WITHOUT_INSTANCE));
        fails("The visibility of class Circle is wrong", () -> it.thatIs(VISIBLE_TO_NONE));
        fails("zoo.Circle does not have a default constructor", () -> it.thatIs(DEFAULT_CONSTRUCTOR));
        fails("Missing method (NATURAL_ORDERING) for class Circle", () -> it.has(NATURAL_ORDERING));
        fails("zoo.Circle does not have a default constructor", () -> it.has(DEFAULT_CONSTRUCTOR));
        fails("A TEXTUAL_REPRESENTATION method was found", () -> it.hasNo(TEXTUAL_REPRESENTATION));
        fails("The class Circle has no annotation Deprecated", () -> it.thatHasAnnotation("Deprecated"));
        fails("String is not an annotation", () -> it.thatHasAnnotation("String"));
    }

    @Test
    void testClassChecks() {
        theClass("zoo.Tester").hasNoArgTestMethods("testArea").hasTestMethodWithParams("testScale", "double");
        fails("Class Tester is missing tester method testSize", () -> it.hasNoArgTestMethods("testSize"));
        fails("Class Tester is missing tester method testVolume", () -> it.hasNoArgTestMethods("testVolume"));
    }

    /**
     * getFormat returns the raw Hungarian pattern, whose %s takes the class name as in the first
     * assertion.
     */
    @Test
    void hungarianMessages() {
        Lang.setLang("hu");
        fails("A zoo.Nowhere osztály nem létezik", () -> theClass("zoo.Nowhere"));
        fails("A Circle osztály osztályszintű kellene, hogy legyen",
                () -> theClass("zoo.Circle").thatIs(USABLE_WITHOUT_INSTANCE));
        fails("A zoo.Circle osztály nem implementálja a Comparable interfészt", () -> it.thatImplements("Comparable"));
        assertEquals("A %s osztály nem létezik", Msg.MISSING_CLASS.getFormat("hu"));
    }

    /**
     * shortenFailMsg rethrows a single assertAll failure as ToThePointEq with no JUnit frames,
     * several as ToThePoints keeping each one, and any other throwable as ToThePoint with a
     * type-prefixed message and no cause. NoClassFoundException turns zoo/Gone into zoo.Gone and
     * carries an empty trace.
     */
    @Test
    void shortFailures() {
        var one = assertThrows(ToThePointEq.class, () -> shortenFailMsg(() -> assertAll(() -> fail("one"))));
        assertEquals("one", one.getMessage());
        assertTrue(Arrays.stream(one.getStackTrace()).noneMatch(f -> f.getClassName().startsWith("org.junit.")));
        var many = assertThrows(ToThePoints.class,
                () -> shortenFailMsg(() -> assertAll(() -> fail("a"), () -> fail("b"))));
        assertEquals(2, many.getFailures().size());
        var other = assertThrows(ToThePoint.class, () -> shortenFailMsg(() -> { throw new StackOverflowError("deep"); }));
        assertEquals("StackOverflowError: deep", other.getMessage());
        assertNull(other.getCause());
        var missing = new NoClassFoundException(new NoClassDefFoundError("zoo/Gone"));
        assertEquals("class zoo.Gone does not exist", missing.toString());
        assertEquals(0, missing.getStackTrace().length);
    }

    /**
     * With verboseStackTrace on, the error passes through unwrapped; the finally block resets the
     * static flag for later tests.
     */
    @Test
    void verboseMode() {
        verboseStackTrace = true;
        try {
            assertThrows(StackOverflowError.class, () -> shortenFailMsg(() -> { throw new StackOverflowError(); }));
        } finally {
            verboseStackTrace = false;
        }
    }

    /**
     * The platform parent loader cannot see the test class path, so CheckThat is loaded and
     * initialized afresh from its own, JUnit API and opentest4j locations. The setting
     * lang-hu_and_verbose must turn on verbose traces and Hungarian. Clearing the property keeps
     * other tests unaffected.
     */
    @Test
    void verboseAndLanguageFromChecksProperty() throws Exception {
        System.setProperty("checks", "lang-hu_and_verbose");
        URL[] jars = {location(CheckThat.class), location(Test.class), location(org.opentest4j.ValueWrapper.class)};
        try (var loader = new URLClassLoader(jars, ClassLoader.getPlatformClassLoader())) {
            Class<?> fresh = Class.forName(CheckThat.class.getName(), true, loader);
            assertTrue(fresh.getField("verboseStackTrace").getBoolean(null));
            assertEquals("HU", fresh.getField("usedLang").get(null).toString());
        } finally {
            System.clearProperty("checks");
        }
    }

    /**
     * Jar or directory the class was loaded from, used as a class path entry.
     */
    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
