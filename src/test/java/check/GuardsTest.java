/*
 * Verifies the guards that skip functional tests by running nested sample classes through the
 * Jupiter engine test kit and comparing each test's outcome by display name. The sample structure
 * tests fail on purpose and name, through UsedInFunctionalTests, the tests that depend on them.
 * The sample tests carry each guard: DisableIfHasBadStructure, DisabledIf conditions from
 * CheckThat, and RequiresField.
 */
package check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectMethod;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIf;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineTestKit;

import check.CheckThat.RequiresField;

class GuardsTest {
    /**
     * Outcome that run records for tests skipped with CheckThat's shared disabled reason.
     */
    static final String SKIPPED = "skipped: " + CheckThat.onlyRunsWhenAllStructuralTestsSucceed;

    // Samples run only through the engine below: surefire leaves nested classes out.
    static class SampleStructureTest {
        @Test
        @UsedInFunctionalTests("guarded")
        void fields() {
            CheckThat.theClass("zoo.Circle").hasField("q: int");
        }

        @Test
        @UsedInFunctionalTests({"guarded", "guardedOnce"})
        void kind() {
            CheckThat.theInterface("zoo.Circle");
        }
    }

    static class SampleTest {
        @Test
        @DisableIfHasBadStructure
        void guarded() { }

        @Test
        @DisableIfHasBadStructure
        void guardedOnce() { }

        @Test
        @DisabledIf(value = CheckThat.functionalTest, disabledReason = CheckThat.onlyRunsWhenAllStructuralTestsSucceed)
        void functional() { }

        @Test
        @DisabledIf(value = CheckThat.structuralTestsFailed, disabledReason = CheckThat.onlyRunsWhenAllStructuralTestsSucceed)
        void structural() { }

        @Test
        @DisabledIf(value = CheckThat.notApplicable, disabledReason = "no class")
        void applicable() { }

        @Test
        @RequiresField("r: double")
        void withR() { }

        @Test
        @RequiresField("q: int")
        void withQ() { }
    }

    /**
     * Also clears the record of failed structures kept in UsedInFunctionalTests, so each engine
     * run starts with nothing failed.
     */
    @BeforeEach
    void reset() {
        CheckThat.it = null;
        CheckThat.isAllPreviousTestsOK = true;
        CheckThat.Lang.setLang("en");
        UsedInFunctionalTests.classToFailedStructures.clear();
    }

    /**
     * Ordering by class name runs GuardsTest$SampleStructureTest before GuardsTest$SampleTest,
     * since S sorts before T, so failures are recorded before the guards are evaluated. Skip
     * events carry their reason as a String payload, and finish events carry a
     * TestExecutionResult.
     */
    static Map<String, String> run(DiscoverySelector... selectors) {
        Map<String, String> outcomes = new TreeMap<>();
        EngineTestKit.engine("junit-jupiter")
                .configurationParameter("junit.jupiter.testclass.order.default",
                        "org.junit.jupiter.api.ClassOrderer$ClassName")
                .selectors(selectors).execute().testEvents().stream().forEach(e -> {
                    String name = e.getTestDescriptor().getDisplayName();
                    e.getPayload(String.class).ifPresent(reason -> outcomes.put(name, "skipped: " + reason));
                    e.getPayload(TestExecutionResult.class).ifPresent(r -> outcomes.put(name, r.getStatus().name()));
                });
        return outcomes;
    }

    /**
     * fields fails because Circle lacks q, and kind fails because Circle is not an interface.
     * guarded lists both of its failed structures, guardedOnce lists only kind, and withQ is
     * skipped because Circle has no q: int.
     */
    @Test
    void functionalTestsAreSkippedAfterBadStructure() {
        assertEquals(Map.of(
                "fields()", "FAILED",
                "kind()", "FAILED",
                "guarded()", "skipped: Required structures are not OK: fields, kind",
                "guardedOnce()", "skipped: Required structure is not OK: kind",
                "functional()", SKIPPED,
                "structural()", SKIPPED,
                "applicable()", "SUCCESSFUL",
                "withR()", "SUCCESSFUL",
                "withQ()", "skipped: Field q of type int is unknown"
        ), run(selectClass(SampleStructureTest.class), selectClass(SampleTest.class)));
    }

    /**
     * No structure test is selected here, so nothing has failed and guarded and functional run.
     */
    @Test
    void functionalTestsRunWithoutFailures() {
        assertEquals(Map.of(
                "guarded()", "SUCCESSFUL",
                "functional()", "SUCCESSFUL",
                "applicable()", "skipped: no class"
        ), run(selectMethod(SampleTest.class, "guarded"), selectMethod(SampleTest.class, "functional"),
                selectMethod(SampleTest.class, "applicable")));
    }
}
